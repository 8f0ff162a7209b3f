/*
 * Shows the exception folders, pre-filled from the stored exception locations, and lets the user
 * add more through the system folder picker. On confirmation it starts the scan service chosen by
 * storageChooserData.count. onCreate sets the theme, then setupUi loads the intent data and
 * adapter before binding the listeners that use them. onActivityResult turns each picked tree URI
 * into a File-backed item when its resolved path is directly readable and writable, and into a
 * tree-URI item otherwise. Before any service starts, removeNestedDirectories prunes and sorts the
 * list handed on as ExceptionChooserData.
 */
package com.zaltetia.ragib.storageorganizer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExceptionChooserActivity extends AppCompatActivity {

    private ChooserData storageChooserData;
    private ListView dirListView;
    private DirectoryAdapter directoryAdapter;
    private ImageButton addButton;
    /**
     * Keeps only the outermost folder when one path lies inside another, e.g. "/s/A" and "/s/A/B"
     * keep "/s/A". Equal paths keep the first. Adapter order is kept, and null marks a dropped
     * entry until the final copy.
     */
    private List<FileItem> removeNestedDirectories (DirectoryAdapter directoryAdapter) {
        // Works on a copy of the adapter's items, so marking entries null never changes what the
        // list view shows.
        List <FileItem> entries = new ArrayList<>(0);
        for (int i = 0; i < directoryAdapter.getCount(); i++) entries.add (directoryAdapter.getItem(i));
        for (int i = 0; i < entries.size()-1; i++) {
            if (entries.get(i) == null) continue;
            String p = entries.get(i).getPath();
            for (int j = i+1; j < entries.size(); j++) {
                if (entries.get(j) == null) continue;
                String q = entries.get(j).getPath();
                // Appending the separator to both paths turns this into a folder-boundary test:
                // /s/A and /s/AB are not nested because "/s/AB/" does not start with "/s/A/",
                // while "/s/A/B/" does; equal paths match too.
                if ((p + File.separator).startsWith(q + File.separator) || (q + File.separator).startsWith(p + File.separator)) {
                    // A longer p lies inside q, so entry i is dropped and the inner loop stops
                    // because i has nothing left to compare; otherwise q lies inside p or equals
                    // it, and entry j is dropped.
                    if (p.length() > q.length()) {
                        entries.set(i, null);
                        break;
                    } else entries.set(j, null);
                }
            }
        }
        List <FileItem> keptEntries = new ArrayList<>(0);
        for (int i = 0; i < entries.size(); i++) if (entries.get(i) != null) keptEntries.add(entries.get(i));
        // The scan services look exceptions up by binary search, so they are handed on in path order.
        Collections.sort(keptEntries, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem item0, FileItem item1) {
                return item0.getPath().compareTo(item1.getPath());
            }
        });
        return keptEntries;
    }
    private Button continueButton;
    private AlertDialog dialog;


    /**
     * Rebuilds saved exceptions from FileUtils.readExceptionLocations(), one URI string per entry.
     * Entries failing exists() or with no resolvable path are dropped.
     */
    private List <FileItem> loadStoredDirectories () {
        // Each stored string is parsed as a tree URI; exists() fails for a folder that is gone,
        // and those entries are dropped.
        List<FileItem> excludeDirectories = new ArrayList<>(0);
        List <String> entries = FileUtils.readExceptionLocations ();
        for (int i = 0; i < entries.size(); i++) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(this, Uri.parse(entries.get(i)));
            if (documentFile != null && documentFile.exists()) {
                String absolutePath = null;
                try {
                    absolutePath = PathResolver.resolvePath(this, documentFile.getUri(), true);
                } catch (Exception e) {}
                if (absolutePath == null) continue;
                File file = new File (absolutePath);
                // Uses the same choice as onActivityResult: a File-backed item flagged false when
                // the resolved path can be read and written directly, otherwise the tree-URI
                // document flagged true.
                if (file.exists() && file.canRead() && file.canWrite()) {
                    excludeDirectories.add(new FileItem(DocumentFile.fromFile(file), absolutePath, false));
                } else excludeDirectories.add(new FileItem(documentFile, absolutePath, true));
            }
        }
        return excludeDirectories;
    }

    private void setupUi () {
        loadIntentDataAndAdapter();
        bindViewsAndListeners();
        attachAdapter();
    }

    private void loadIntentDataAndAdapter () {
        //retrieve storage chooser data
        storageChooserData = (ChooserData) getIntent().getSerializableExtra("StorageChooserData");
        // storageChooserData must arrive as the "StorageChooserData" extra, because the Yes
        // handler switches on its count.
        directoryAdapter = new DirectoryAdapter(this, R.layout.directory_node, loadStoredDirectories());
    }

    private ImageButton helpButton;
    private int dialogTheme;
    private void bindViewsAndListeners () {
        helpButton = findViewById(R.id.exception_chooser_help);
        addButton = findViewById(R.id.exception_chooser_add_icon);
        continueButton = findViewById(R.id.exception_chooser_continue);
        dirListView = findViewById(R.id.exception_chooser_dir_list);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ExceptionChooserActivity.this, dialogTheme);
                builder.setTitle(R.string.help_str);
                builder.setMessage(R.string.exception_chooser_help_str);
                builder.setPositiveButton(R.string.close_str, null);
                // Kept in the dialog field so onDestroy can dismiss it; a dialog opened later
                // replaces the reference.
                dialog = builder.show();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Requests read, write and persistable grants so onActivityResult can take a
                // persistable permission on the returned tree URI; request code 103 routes the
                // result there.
                pickerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(pickerIntent, 103);
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ExceptionChooserActivity.this, dialogTheme);
                builder.setTitle(R.string.warning_str);
                builder.setMessage(R.string.can_confirmation_warning_str);
                builder.setPositiveButton(R.string.yes_str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // count picks the job: 1 the duplicate extractor, 2 the empty-content
                        // wiper, 3 the thumbnail scanner, 4 to 7 the corrupted-media remover; any
                        // other value returns without starting a service or closing the screen.
                        switch (storageChooserData.count) {
                            case 1:
                                Toast.makeText(ExceptionChooserActivity.this, getString(R.string.duplicate_content_extractor_toast), Toast.LENGTH_LONG).show();
                                // Exceptions are pruned and sorted when Yes is tapped, so folders
                                // added after the screen opened are included; the variable
                                // declared here is in scope for the later cases, and each of them
                                // assigns it before use.
                                ChooserData exceptionChooserData = new ChooserData(removeNestedDirectories(directoryAdapter), storageChooserData.count);
                                Intent serviceIntent = new Intent (ExceptionChooserActivity.this, DuplicateContentExtractorService.class);
                                serviceIntent.putExtra("StorageChooserData", storageChooserData);
                                serviceIntent.putExtra("ExceptionChooserData", exceptionChooserData);
                                // startForegroundService exists only from API O on and obliges the
                                // service to call startForeground soon after; older versions use
                                // startService.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(serviceIntent);
                                else startForegroundService(serviceIntent);
                                AppPaths.duplicateExtractorRunning = true;
                                break;
                            case 2:
                                Toast.makeText(ExceptionChooserActivity.this, getString(R.string.empty_content_remover_toast_msg), Toast.LENGTH_LONG).show();
                                exceptionChooserData = new ChooserData(removeNestedDirectories(directoryAdapter), storageChooserData.count);
                                serviceIntent = new Intent (ExceptionChooserActivity.this, EmptyContentWiperService.class);
                                serviceIntent.putExtra("StorageChooserData", storageChooserData);
                                serviceIntent.putExtra("ExceptionChooserData", exceptionChooserData);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(serviceIntent);
                                else startForegroundService(serviceIntent);
                                // Each job sets its own AppPaths flag; emptyContentWiperRunning is
                                // cleared by EmptyContentWiperService when its scan ends.
                                AppPaths.emptyContentWiperRunning = true;
                                break;
                            case 3:
                                Toast.makeText(ExceptionChooserActivity.this, getString(R.string.thumbnail_remover_toast_msg), Toast.LENGTH_LONG).show();
                                exceptionChooserData = new ChooserData(removeNestedDirectories(directoryAdapter), storageChooserData.count);
                                serviceIntent = new Intent (ExceptionChooserActivity.this, ThumbnailScannerService.class);
                                serviceIntent.putExtra("StorageChooserData", storageChooserData);
                                serviceIntent.putExtra("ExceptionChooserData", exceptionChooserData);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(serviceIntent);
                                else startForegroundService(serviceIntent);
                                AppPaths.thumbnailScannerRunning = true;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            exceptionChooserData = new ChooserData(removeNestedDirectories(directoryAdapter), storageChooserData.count);
                            serviceIntent = new Intent (ExceptionChooserActivity.this, CorruptedMediaRemoverService.class);
                            serviceIntent.putExtra("StorageChooserData", storageChooserData);
                            serviceIntent.putExtra("ExceptionChooserData", exceptionChooserData);
                                // The count is sent as text, e.g. count 5 becomes "5".
                                serviceIntent.putExtra("media_type_id", Integer.toString(storageChooserData.count));
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(serviceIntent);
                            else startForegroundService(serviceIntent);
                            AppPaths.corruptedMediaRemoverRunning = true;
                            break;
                            default: return;
                        }
                        // RESULT_OK is returned only after a service was started, since the
                        // default case returns before reaching this.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.no_str, null);
                // Not cancelable, so only Yes or No closes the warning.
                builder.setCancelable(false);
                dialog = builder.show();
            }
        });
    }

    private void attachAdapter () {
        dirListView.setAdapter(directoryAdapter);
    }

    /**
     * Compares full resolved paths only; a folder inside an already added one is accepted here and
     * removed later by removeNestedDirectories.
     */
    private boolean isDirectoryAdded(String newDirectoryAbsolutePath) {
        for (int i = 0; i < directoryAdapter.getCount(); i++) {
            FileItem entry = directoryAdapter.getItem(i);
            if (entry != null) {
                if (newDirectoryAbsolutePath.equals(entry.getPath())) return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A 102 result with RESULT_OK closes this screen with RESULT_OK too; any other result
            // code leaves it open.
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            case 103:
                String message = null;
                // A cancelled or failed picker returns quietly without a toast.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri dataUri = data.getData();
                        if (dataUri != null) {
                            // Persisting the grant keeps the tree URI usable after the app
                            // restarts, not just for this session.
                            getContentResolver().takePersistableUriPermission(dataUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            DocumentFile selectedDocumentFile = DocumentFile.fromTreeUri(this, dataUri);
                            // The picked folder must exist and be readable and writable through
                            // its tree URI; each failed check along this chain ends in the same
                            // not-valid toast.
                            if (selectedDocumentFile != null && selectedDocumentFile.exists() && selectedDocumentFile.canRead() && selectedDocumentFile.canWrite()) {
                                String absolutePath = null;
                                try {
                                    absolutePath = PathResolver.resolvePath(this, selectedDocumentFile.getUri(), true);
                                } catch (Exception e) {}
                                if (absolutePath != null) {
                                    if (!isDirectoryAdded (absolutePath)) {
                                        File file = new File(absolutePath);
                                        // Direct File access is preferred when the resolved path
                                        // allows reading and writing; otherwise the picked
                                        // tree-URI document is stored with the flag set to true.
                                        if (file.exists() && file.canRead() && file.canWrite()) {
                                            DocumentFile documentFile = DocumentFile.fromFile(file);
                                            directoryAdapter.add(new FileItem(documentFile, absolutePath, false));
                                        } else {
                                            directoryAdapter.add(new FileItem(selectedDocumentFile, absolutePath, true));
                                        }
                                    } else {
                                        message = getString(R.string.folder_already_added_toast);
                                    }
                                } else message = getString(R.string.directory_not_valid_str);
                            } else message = getString(R.string.directory_not_valid_str);
                        } else message = getString(R.string.directory_not_valid_str);
                    } else message = getString(R.string.directory_not_valid_str);
                } else return;
                if (message != null) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView to style the inflated layout; themeMode 1
        // picks the dark pair, and dialogTheme keeps the matching style for the help and warning
        // dialogs.
        if (AppPaths.themeMode != 1) {
            setTheme(R.style.AppThemeNoActionBar);
            dialogTheme = R.style.AppThemeNoActionBar_DialogStyle;
        } else {
            setTheme(R.style.DarkAppThemeNoActionBar);
            dialogTheme = R.style.DarkAppThemeNoActionBar_DialogStyle;
        }
        setContentView(R.layout.activity_exception_chooser);
        setupUi();
    }

    @Override
    protected void onDestroy () {
        // Dismisses a dialog still showing so its window is not leaked when the activity is
        // destroyed.
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }
}
