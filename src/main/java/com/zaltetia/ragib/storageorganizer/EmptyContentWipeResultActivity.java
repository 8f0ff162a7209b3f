/*
 * Shows the saved result of an empty-content scan in two tabs, lets the user select entries, and
 * deletes the selected ones. onCreate picks the theme, then initialize reads the result file with
 * Gson into two selectable adapters. If that fails the screen closes; otherwise the views are
 * wired and the first tab is shown. Tab changes, list taps and select-all presses act on the
 * adapter of the selected tab. The delete flow works on the selections of both adapters on a
 * background thread, posting every view update through runOnUiThread.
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

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;

public class EmptyContentWipeResultActivity extends AppCompatActivity {

    /**
     * Dialog style matching the activity theme, chosen in onCreate and passed to both
     * AlertDialog.Builder calls here.
     */
    private int themeResId;
    private TabLayout tabLayout;
    private ListView listView;
    private TextView emptyIndicator;
    private ImageButton selectAllButton, deleteButton;
    /**
     * Holds the confirmation dialog first, then the progress dialog that replaces it. onDestroy
     * and the finish button dismiss whichever one it holds at that moment.
     */
    private AlertDialog dialog;
    /**
     * Tab 0 shows folderAdapter and tab 1 shows fileAdapter. folderAdapter stays null if the
     * result cannot be read.
     */
    private SelectableFolderAdapter folderAdapter, fileAdapter;
    private ThemeAttributeResolver themeHelper;

    /**
     * Order matters: views are wired only after the adapters exist, because every listener and
     * showResults dereferences them.
     */
    private void initialize() {
        loadResults();
        // A result that cannot be read closes the screen, saying that no result is available.
        if (folderAdapter == null) {
            Toast.makeText(this, R.string.scan_res_unavailable_str, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
        showResults();
    }

    private void loadResults() {
        try {
            themeHelper = new ThemeAttributeResolver(this);
            // The whole result file is read into memory, and lenient mode lets the reader accept
            // looser JSON syntax than strict parsing would.
            JsonReader reader = new JsonReader(new StringReader(FileUtils.readFileText(AppPaths.emptyContentResultFile)));
            reader.setLenient(true);

            // Any exception thrown while reading, parsing or building the adapters goes to the
            // catch below.
            FileListPair resultList = new Gson().fromJson(reader, new TypeToken<FileListPair>() {} .getType());
            fileAdapter = new SelectableFolderAdapter(this,
                    R.layout.empty_content_result_node,
                    resultList.folders,
                    false);
            // folderAdapter is assigned last, so it is non-null only when every step above
            // succeeded, which is exactly what initialize tests.
            folderAdapter = new SelectableFolderAdapter(this,
                    R.layout.empty_content_result_node,
                    resultList.files,
                    true);
        }
        catch (Exception e) {
            // The failure is printed and also appended to the app's error log. The adapters are
            // left unassigned, which tells initialize to close the screen.
            e.printStackTrace();
            StackTraceElement[] errors = e.getStackTrace();
            StringBuilder errorMsg = new StringBuilder(0);
            // The header records how many stack frames follow and which class logged them. Each
            // frame then goes on its own line.
            errorMsg.append("\n\n" + "\n" + "Logging " + errors.length + " items:" + "\n" + " from class " + EmptyContentWipeResultActivity.class.getSimpleName());
            for (int i = 0; i < errors.length; i++)
            {
                errorMsg.append(errors [i].toString());
                errorMsg.append("\n");
            }
            FileUtils.appendText(AppPaths.errorLogFile, errorMsg.toString());
        }
    }

    private void setupViews() {
        tabLayout = findViewById(R.id.result_tab);
        listView = findViewById(R.id.result_items_list);
        emptyIndicator = findViewById(R.id.empty_indicator);
        selectAllButton = findViewById(R.id.sel_desel_all);
        deleteButton = findViewById(R.id.delete);

        // Switching tabs swaps the list's adapter and refreshes the empty text and the select-all
        // tint for the list now shown. Reselecting or unselecting a tab needs no work.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tabLayout.getSelectedTabPosition()) {
                    case 0:
                        listView.setAdapter(folderAdapter);
                        emptyIndicator.setText(folderAdapter.getCount() <= 0 ? getString(R.string.empty_str) : "");
                        // Tint rule: green when every item of the shown list is selected,
                        // otherwise the theme's accent colour. The same rule recurs in the click
                        // handlers below.
                        selectAllButton.setColorFilter(!folderAdapter.isAllSelected() ? themeHelper.resolveAttribute(R.attr.color_accent_ref) : Color.parseColor("#0EA77F"));
                        break;
                    case 1:
                        listView.setAdapter(fileAdapter);
                        emptyIndicator.setText(fileAdapter.getCount() <= 0 ? getString(R.string.empty_str) : "");
                        selectAllButton.setColorFilter(!fileAdapter.isAllSelected() ? themeHelper.resolveAttribute(R.attr.color_accent_ref) : Color.parseColor("#0EA77F"));
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });

        // A tap toggles that row in the current tab's adapter and re-evaluates the tint, since the
        // tap may complete or break a full selection.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (tabLayout.getSelectedTabPosition()) {
                    case 0:
                        folderAdapter.toggleSelection(position);
                        selectAllButton.setColorFilter(!folderAdapter.isAllSelected() ? themeHelper.resolveAttribute(R.attr.color_accent_ref) : Color.parseColor("#0EA77F"));
                        break;
                    case 1:
                        fileAdapter.toggleSelection(position);
                        selectAllButton.setColorFilter(!fileAdapter.isAllSelected() ? themeHelper.resolveAttribute(R.attr.color_accent_ref) : Color.parseColor("#0EA77F"));
                        break;
                }
            }
        });

        // Toggles between select-all and clear-all for the current tab. An empty list falls
        // through the switch to the nothing-to-select toast, while a tab position other than 0 or
        // 1 returns silently.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (tabLayout.getSelectedTabPosition()) {
                    case 0:
                        if (folderAdapter.getCount() > 0) {
                            if (!folderAdapter.isAllSelected()) {
                                folderAdapter.selectAll();
                                selectAllButton.setColorFilter(Color.parseColor("#0EA77F"));
                            }
                            else {
                                folderAdapter.clearSelection();
                                selectAllButton.setColorFilter(themeHelper.resolveAttribute(R.attr.color_accent_ref));
                            }
                            return;
                        }
                        break;
                    case 1:
                        if (fileAdapter.getCount() > 0) {
                            if (!fileAdapter.isAllSelected()) {
                                fileAdapter.selectAll();
                                selectAllButton.setColorFilter(Color.parseColor("#0EA77F"));
                            }
                            else {
                                fileAdapter.clearSelection();
                                selectAllButton.setColorFilter(themeHelper.resolveAttribute(R.attr.color_accent_ref));
                            }
                            return;
                        }
                        break;
                    default:
                        return;
                }
                Toast.makeText(EmptyContentWipeResultActivity.this, getString(R.string.nothing_to_select_str), Toast.LENGTH_SHORT).show();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion covers selections in both tabs, so the prompt appears only when neither
                // adapter has any selected item.
                if (fileAdapter.getSelectedCount() <= 0 && folderAdapter.getSelectedCount() <= 0) {
                    Toast.makeText(EmptyContentWipeResultActivity.this, getString(R.string.select_to_dlt_prompt), Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(EmptyContentWipeResultActivity.this, themeResId);
                builder.setMessage(R.string.deletion_prompt);
                // On confirming, a progress dialog is built and shown while a worker thread
                // deletes. Its finish button becomes visible only after the worker posts its
                // summary.
                builder.setPositiveButton(R.string.yes_str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(EmptyContentWipeResultActivity.this, themeResId);
                        final View layout = getLayoutInflater().inflate(R.layout.progress_layout, null);
                        final ProgressBar progressBar = layout.findViewById(R.id.progress);
                        final TextView fileNPathText = layout.findViewById(R.id.file_name);
                        final TextView progInfoText = layout.findViewById(R.id.progress_count);
                        final TextView finishBtn = layout.findViewById(R.id.finish_btn);
                        finishBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Finishing removes the saved scan result file before dismissing
                                // the dialog and closing the screen.
                                if (AppPaths.emptyContentResultFile.exists())
                                    AppPaths.emptyContentResultFile.delete();
                                dialog.dismiss();
                                finish();
                            }
                        });
                        builder.setView(layout);

                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The worker never touches views directly; each update is posted
                                // to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fileNPathText.setText(getString(R.string.preparing_str) + getString(R.string.dots_str));
                                    }
                                });

                                // Single-element arrays so the UI runnables can read and update the counters
                                final int[] progCount = { 0 };
                                final int[] deletedFolderCount = { 0 };
                                final int[] deletedFileCount = { 0 };
                                final int[] dltFailed = { 0 };
                                // The total is fixed before deleting starts, from the selections
                                // of both adapters. For example, 2 selected files plus 3 selected
                                // folders give a progress maximum of 5.
                                final int[] totalCount = { folderAdapter.getSelectedCount() + fileAdapter.getSelectedCount() };
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setMax(totalCount[0]);
                                    }
                                });

                                DocumentFile dFile = null;
                                FileItem dfItem;
                                // Selected entries of fileAdapter are deleted first, then those of
                                // folderAdapter. Each selected entry advances the progress bar by
                                // one, whether it succeeds or fails.
                                for (int i = 0; i < fileAdapter.getCount(); i++) {
                                    if (fileAdapter.isSelected(i)) {
                                        try {
                                            dfItem = fileAdapter.getItem(i);
                                            // Entries flagged as tree URIs are opened from their
                                            // content URI; all others are wrapped from their plain
                                            // file path.
                                            if (dfItem.isTreeUri())
                                                dFile = DocumentFile.fromSingleUri(EmptyContentWipeResultActivity.this, Uri.parse(dfItem.getUri()));
                                            else
                                                dFile = DocumentFile.fromFile(new File(dfItem.getPath()));

                                            final FileItem item = dfItem;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    fileNPathText.setText(getString(R.string.deleting_str) + ": " + item.getName());
                                                    // progCount changes only on the UI thread, so this
                                                    // shows the 1-based number of the entry about to go.
                                                    // For example, after two increments have run it
                                                    // reads 3/5.
                                                    progInfoText.setText((progCount[0] + 1) + "/" + totalCount[0]);
                                                }
                                            });

                                            // A null DocumentFile, a false result from delete, or
                                            // an exception each count as one failure. Every
                                            // selected entry therefore adds one to either a
                                            // success count or dltFailed.
                                            if (dFile != null && dFile.delete())
                                                deletedFileCount[0] += 1;
                                            else
                                                dltFailed[0] += 1;
                                        }
                                        catch (Exception e) {
                                            dltFailed[0] += 1;
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setProgress(++progCount[0]);
                                            }
                                        });
                                    }
                                }

                                // Same steps as the loop above, with successes counted as folders
                                // instead of files.
                                for (int i = 0; i < folderAdapter.getCount(); i++) {
                                    if (folderAdapter.isSelected(i)) {
                                        try {
                                            dfItem = folderAdapter.getItem(i);
                                            if (dfItem.isTreeUri())
                                                dFile = DocumentFile.fromSingleUri(EmptyContentWipeResultActivity.this, Uri.parse(dfItem.getUri()));
                                            else
                                                dFile = DocumentFile.fromFile(new File(dfItem.getPath()));

                                            final FileItem item = dfItem;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    fileNPathText.setText(getString(R.string.deleting_str) + ": " + item.getName());
                                                    progInfoText.setText((progCount[0] + 1) + "/" + totalCount[0]);
                                                }
                                            });

                                            if (dFile != null && dFile.delete())
                                                deletedFolderCount[0] += 1;
                                            else
                                                dltFailed[0] += 1;
                                        }
                                        catch (Exception e) {
                                            dltFailed[0] += 1;
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setProgress(++progCount[0]);
                                            }
                                        });
                                    }
                                }

                                // The plural string is used only when a count is above 1, so 0 and
                                // 1 both take the singular. For example, 3 folders and 1 file pick
                                // the folders string and the singular file string.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fileNPathText.setText(getString(R.string.deleted_str) + " " + deletedFolderCount[0] + " " +
                                                getString(deletedFolderCount[0] > 1 ? R.string.folders_str : R.string.folder_str) + " & " +
                                                deletedFileCount[0] + " " + getString(deletedFileCount[0] > 1 ? R.string.files_str : R.string.file_str) +
                                                " [" + getString(R.string.failed_str) + ": " + dltFailed[0] + "]");
                                        // Clears the n/total text and reveals the finish button,
                                        // which is the only way out since the dialog cannot be
                                        // cancelled.
                                        progInfoText.setText(null);
                                        finishBtn.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        })).start();

                        // Not cancelable, so back presses and outside taps cannot close the dialog
                        // while the worker is still running.
                        builder.setCancelable(false);
                        dialog = builder.show();
                    }
                });
                builder.setNegativeButton(R.string.cancel_str, null);
                dialog = builder.show();
            }
        });
    }

    private void showResults() {
        // Tab labels carry item counts; for example, four entries put " (4)" after the label text.
        tabLayout.getTabAt(0).setText(getString(R.string.folder_str) + " (" + folderAdapter.getCount() + ")");
        tabLayout.getTabAt(1).setText(getString(R.string.file_str) + " (" + fileAdapter.getCount() + ")");

        // Opens on tab 0's adapter. The select-all tint is not set here; it is first applied on a
        // tab change or a tap.
        listView.setAdapter(folderAdapter);
        emptyIndicator.setText(folderAdapter.getCount() > 0 ? "" : getString(R.string.empty_str));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // themeMode 1 selects the dark theme and any other value the light one. setTheme must run
        // before setContentView so the layout inflates with that theme.
        if (AppPaths.themeMode != 1) {
            setTheme(R.style.AppThemeNoActionBar);
            themeResId = R.style.AppThemeNoActionBar_DialogStyle;
        } else {
            setTheme(R.style.DarkAppThemeNoActionBar);
            themeResId = R.style.DarkAppThemeNoActionBar_DialogStyle;
        }

        setContentView(R.layout.activity_empty_content_scan_result);
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Dismisses whichever dialog is held, so it does not outlive the activity's window.
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }
}
