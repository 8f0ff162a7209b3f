/*
 * Shows the thumbnail files found by the scanner service and lets the user delete a chosen subset.
 * The list is read as JSON from AppPaths.thumbnailListFile into a StorageItemAdapter, which also
 * keeps the selection. Deletion runs on a worker thread that posts each step to the UI thread
 * while a non-cancelable progress dialog shows it. The dialog's finish button deletes the stored
 * list file and closes the screen.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;

public class ThumbnailScanResultActivity extends AppCompatActivity {
    /**
     * Stays null when loading fails; initialize checks for null before any view is bound.
     */
    private StorageItemAdapter resultAdapter;
    private TextView emptyIndicator;
    private ImageButton selectAllButton;
    private ImageButton deleteButton;
    private ListView resultList;
    /**
     * Holds whichever dialog is showing: first the confirmation, then the progress dialog that
     * replaces it. onDestroy dismisses it.
     */
    private AlertDialog progressDialog;
    private ThemeAttributeResolver themeResolver;
    /**
     * Dialog style matching the theme chosen in onCreate, used by both dialogs.
     */
    private int themeStyle;

    private void initialize() {
        // Must run first, because bindViews installs listeners that use the adapter and
        // showResults attaches it to the list.
        loadResults();
        // A result that cannot be read closes the screen, saying that no result is available.
        if (resultAdapter == null) {
            Toast.makeText(this, R.string.scan_res_unavailable_str, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bindViews();
        showResults();
    }

    private void loadResults() {
        try {
            themeResolver = new ThemeAttributeResolver(this);
            // Reads the whole result file into memory. Lenient mode lets Gson accept JSON that
            // strict parsing would reject.
            JsonReader reader = new JsonReader(new StringReader(FileUtils.readFileText(AppPaths.thumbnailListFile)));
            reader.setLenient(true);
            ThumbnailListHolder itemHolder = new Gson().fromJson(reader, new TypeToken<ThumbnailListHolder>(){}.getType());
            // Any exception from reading or parsing, or a null holder from fromJson, reaches the
            // catch and leaves resultAdapter null.
            resultAdapter = new StorageItemAdapter(this, R.layout.thumbnail_node, itemHolder.items);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The stack trace is appended to the shared error log, one frame per line, under a
            // header naming this class.
            StackTraceElement[] stack = e.getStackTrace();
            StringBuilder error = new StringBuilder(0);
            error.append("\n\n\nLogging " + stack.length + " items:\n from class " + ThumbnailScanResultActivity.class.getSimpleName());
            for (int i = 0; i < stack.length; i++) {
                error.append(stack[i].toString());
                error.append("\n");
            }
            FileUtils.appendText(AppPaths.errorLogFile, error.toString());
        }
    }

    private void bindViews() {
        resultList = findViewById(R.id.result_items_list);
        emptyIndicator = findViewById(R.id.empty_indicator);
        selectAllButton = findViewById(R.id.sel_desel_all);
        deleteButton = findViewById(R.id.delete);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling a row re-tints the select-all button: green when every item is
                // selected, otherwise the theme's accent color.
                resultAdapter.toggleSelection(position);
                selectAllButton.setColorFilter(resultAdapter.isAllSelected() ? Color.parseColor("#0EA77F") :  themeResolver.resolveAttribute(R.attr.color_accent_ref));
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty list there is nothing to select, so only a toast is shown.
                if (resultAdapter.getCount() > 0) {
                    // Works as a toggle: if all are selected it clears the selection, otherwise it
                    // selects everything.
                    if (resultAdapter.isAllSelected()) {
                        resultAdapter.clearSelection();
                    }
                    else resultAdapter.selectAll();
                    selectAllButton.setColorFilter(resultAdapter.isAllSelected() ? Color.parseColor("#0EA77F") :  themeResolver.resolveAttribute(R.attr.color_accent_ref));
                }
                else Toast.makeText(ThumbnailScanResultActivity.this, getString(R.string.nothing_to_select_str), Toast.LENGTH_SHORT).show();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog opens only when at least one item is selected.
                if (resultAdapter.getSelectedCount() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ThumbnailScanResultActivity.this, themeStyle);
                    builder.setMessage(R.string.deletion_prompt);
                    builder.setPositiveButton(R.string.yes_str, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On confirmation a second dialog is built for progress, and it
                            // replaces the confirmation in progressDialog.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(ThumbnailScanResultActivity.this, themeStyle);
                            final View progressLayout = getLayoutInflater().inflate(R.layout.progress_layout, null);
                            final ProgressBar progressBar = progressLayout.findViewById(R.id.progress);
                            final TextView fileNameView = progressLayout.findViewById(R.id.file_name);
                            final TextView progressCountView = progressLayout.findViewById(R.id.progress_count);
                            final TextView finishButton = progressLayout.findViewById(R.id.finish_btn);
                            finishButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removing the stored list means the same result cannot be
                                    // opened again after deletion.
                                    if (AppPaths.thumbnailListFile.exists()) AppPaths.thumbnailListFile.delete();
                                    progressDialog.dismiss();
                                    finish();
                                }
                            });
                            builder.setView(progressLayout);
                            // Deletion runs off the UI thread. Every view change is posted back
                            // with runOnUiThread, and those runnables run in the order they are
                            // posted.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fileNameView.setText(getString(R.string.preparing_str) + getString(R.string.dots_str));
                                        }
                                    });
                                    // One-element arrays act as mutable counters that the
                                    // anonymous runnables can capture. progress is changed only on
                                    // the UI thread, while success and failed are changed only on
                                    // this worker.
                                    final int[] progress = {0};
                                    final int[] success = {0};
                                    final int[] failed = {0};
                                    // The total is fixed before the loop, so the bar's maximum
                                    // matches the selection at the start.
                                    final int[] total = {resultAdapter.getSelectedCount()};
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setMax(total[0]);
                                        }
                                    });
                                    DocumentFile entry;
                                    int count = resultAdapter.getCount();
                                    // Walks every row and acts only on selected ones. Deleted
                                    // items are not removed from the adapter.
                                    for (int i = 0; i < count; i++) {
                                        if (resultAdapter.isSelected(i)) {
                                            try {
                                                // Items flagged isTreeUri are opened from their URI,
                                                // and the others from their filesystem path.
                                                final FileItem item = resultAdapter.getItem(i);
                                                if (item.isTreeUri()) {
                                                    entry = DocumentFile.fromSingleUri(ThumbnailScanResultActivity.this, Uri.parse(item.getUri()));
                                                }
                                                else {
                                                    entry = DocumentFile.fromFile(new File(item.getPath()));
                                                }
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fileNameView.setText(getString(R.string.deleting_str) + ": " + item.getName());
                                                        // This is posted after every earlier item's
                                                        // increment and before this item's own, so
                                                        // progress[0] counts finished items here. For
                                                        // example, the third selected item shows 3/total.
                                                        progressCountView.setText((progress[0] + 1) + "/" + total[0]);
                                                    }
                                                });
                                                // A null entry, a delete that returns false, or any
                                                // exception each counts as one failure.
                                                if (entry != null && entry.delete()) success[0]++;
                                                else failed[0]++;
                                            }
                                            catch (Exception e) {
                                                failed[0]++;
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Advanced once per selected item whether its
                                                    // deletion worked or not, so the bar reaches its
                                                    // maximum at the end.
                                                    progressBar.setProgress(++progress[0]);
                                                }
                                            });
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The word is plural unless exactly one file was
                                            // deleted: 0 gives "files", 1 gives "file".
                                            fileNameView.setText(getString(R.string.deleted_str) + " " + success[0] + " " + getString((success[0] > 1) ? R.string.files_str : R.string.file_str) + " [" + getString(R.string.failed_str) + ": " + failed[0] + "]");
                                            progressCountView.setText(null);
                                            // The finish button is shown only after every selected
                                            // item has been tried.
                                            finishButton.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }).start();
                            // Not cancelable, so the finish button is the way out of the progress
                            // dialog.
                            builder.setCancelable(false);
                            progressDialog = builder.show();
                        }
                    });
                    // Cancel has no listener, so the dialog just closes.
                    builder.setNegativeButton(R.string.cancel_str, null);
                    progressDialog = builder.show();
                }
                else Toast.makeText(ThumbnailScanResultActivity.this, getString(R.string.select_to_dlt_prompt), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showResults() {
        resultList.setAdapter(resultAdapter);
        // The empty indicator shows text only when the loaded list has no items.
        emptyIndicator.setText(resultAdapter.getCount() > 0 ? "" : getString(R.string.empty_str));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated layout uses it. themeMode 1
        // gives the dark styles.
        if (AppPaths.themeMode != 1) {
            setTheme(R.style.AppThemeNoActionBar);
            themeStyle = R.style.AppThemeNoActionBar_DialogStyle;
        }
        else {
            setTheme(R.style.DarkAppThemeNoActionBar);
            themeStyle = R.style.DarkAppThemeNoActionBar_DialogStyle;
        }
        setContentView(R.layout.activity_thumbnail_scan_result);
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a showing dialog from outliving the activity's window.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }
}
