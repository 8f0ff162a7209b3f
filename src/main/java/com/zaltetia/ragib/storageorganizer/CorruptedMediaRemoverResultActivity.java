/*
 * Shows the saved result of a corrupted-media scan and lets the user delete chosen files. onCreate
 * picks the light or dark theme, then setUp reads the JSON result file into a
 * SelectableItemAdapter, closes the screen if that fails, and wires the list and buttons. Tapping
 * rows or the select-all button changes the adapter's selection; the delete button asks for
 * confirmation, then a worker thread deletes each selected file while posting progress to a
 * non-cancelable dialog. The dialog field holds whichever dialog is showing, so the finish button
 * and onDestroy can dismiss it.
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

public class CorruptedMediaRemoverResultActivity extends AppCompatActivity {

    private int mediaTypeId, themeResId;
    private ListView resultList;
    private TextView emptyView;
    private ImageButton selectAllButton, deleteButton;
    private SelectableItemAdapter adapter;
    private AlertDialog dialog;
    private ThemeAttributeResolver themeResolver;

    private void setUp(){
        loadResults();
        // A result that cannot be read closes the screen, saying that no result is available.
        if (adapter==null){
            Toast.makeText(this, R.string.scan_res_unavailable_str, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bindViews();
        showResults();
    }

    /**
     * Any exception while reading or parsing the result leaves adapter null, which setUp treats as
     * no result; the stack trace is then appended to the error log file.
     */
    @SuppressWarnings("unchecked")
    private void loadResults(){
        try{
            themeResolver=new ThemeAttributeResolver(this);
            // mediaTypeId stays 0 when the extra is missing or not a number, since parseInt then
            // throws and the catch below swallows it.
            mediaTypeId=0;
            try{
                mediaTypeId=Integer.parseInt(getIntent().getStringExtra("media_type_id"));
            } catch (Exception e){
                e.printStackTrace();
            }

            JsonReader reader=new JsonReader(new StringReader(FileUtils.readFileText(AppPaths.corruptedMediaResultFile)));
            // Lenient mode lets Gson accept JSON that is not strictly well formed, such as
            // unquoted names.
            reader.setLenient(true);

            Gson gson=new Gson();
            ItemListHolder listHolder=gson.fromJson(reader, new TypeToken<ItemListHolder>(){}.getType());
            // The value handed to the adapter is the holder's count field, which replaces whatever
            // the intent supplied.
            mediaTypeId=listHolder.count;

            adapter=new SelectableItemAdapter(CorruptedMediaRemoverResultActivity.this, R.layout.corrupted_media_node, listHolder.items, mediaTypeId);
        } catch (Exception e){
            e.printStackTrace();
            StackTraceElement[] arr= e.getStackTrace();
            StringBuilder report=new StringBuilder(0);
            // The report is a header giving the element count and this class name, followed by
            // each stack trace element and a newline.
            report.append("\n\n\nLogging ").append(arr.length).append(" items:\n from class ")
                    .append(CorruptedMediaRemoverResultActivity.class.getSimpleName());
            for (int i= 0; i<arr.length; i++){
                report.append(arr[i].toString());
                report.append("\n");
            }
            FileUtils.appendText(AppPaths.errorLogFile, report.toString());
        }
    }

    private void bindViews(){
        resultList=findViewById(R.id.result_items_list);
        emptyView=findViewById(R.id.empty_indicator);
        selectAllButton=findViewById(R.id.sel_desel_all);
        deleteButton=findViewById(R.id.delete);
        ////////////////////////////////////////////////////////////////////////////////////////////BIND BUTTONS WITH LISTENERS
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){
                // The select-all button turns a fixed green once every row is selected and returns
                // to the theme's accent colour otherwise.
                adapter.toggleSelection(i);
                selectAllButton.setColorFilter(adapter.isAllSelected() ? Color.parseColor("#0EA77F")
                        : themeResolver.resolveAttribute(R.attr.color_accent_ref));
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // With items, the button toggles between all and none; on an empty list it only
                // shows a toast.
                if (adapter.getCount()>0){
                    if (adapter.isAllSelected()) adapter.clearSelection();
                    else adapter.selectAll();
                    selectAllButton.setColorFilter(adapter.isAllSelected() ? Color.parseColor("#0EA77F")
                            : themeResolver.resolveAttribute(R.attr.color_accent_ref));
                } else Toast.makeText(CorruptedMediaRemoverResultActivity.this, getString(R.string.nothing_to_select_str), Toast.LENGTH_SHORT).show();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Deletion runs through two dialogs: a confirmation, then on Yes a progress dialog
                // whose worker thread deletes the selected files.
                if (adapter.getSelectedCount()>0){
                    AlertDialog.Builder builder=new AlertDialog.Builder(CorruptedMediaRemoverResultActivity.this, themeResId);
                    builder.setTitle(R.string.warning_str);
                    builder.setMessage(R.string.deletion_prompt);
                    builder.setPositiveButton(R.string.yes_str, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which){
                            AlertDialog.Builder builder=new AlertDialog.Builder(CorruptedMediaRemoverResultActivity.this, themeResId);
                            // The progress layout's views are captured as finals so the worker's
                            // UI runnables can update them.
                            View progressLayout=getLayoutInflater().inflate(R.layout.progress_layout, null);
                            final ProgressBar progressBar=progressLayout.findViewById(R.id.progress);
                            final TextView fileNameView=progressLayout.findViewById(R.id.file_name);
                            final TextView progressCountView=progressLayout.findViewById(R.id.progress_count);
                            final TextView finishButton=progressLayout.findViewById(R.id.finish_btn);
                            finishButton.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    // Removing the saved result file stops the now stale result
                                    // from being read again; then the progress dialog and the
                                    // screen close.
                                    if (AppPaths.corruptedMediaResultFile.exists()) AppPaths.corruptedMediaResultFile.delete();
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            builder.setView(progressLayout);

                            Thread thread=new Thread(new Runnable(){
                                @Override
                                public void run(){
                                    runOnUiThread(new Runnable(){
                                        @Override
                                        public void run(){
                                            fileNameView.setText(getString(R.string.preparing_str) + getString(R.string.dots_str));
                                        }
                                    });

                                    // The counters are one-element arrays because the anonymous
                                    // Runnables can only capture effectively final locals, and the
                                    // arrays let them change the values.
                                    final int[] progress={0}, deletedCount={0}, failedCount={0},
                                            totalCount={adapter.getSelectedCount()};

                                    runOnUiThread(new Runnable(){
                                        @Override
                                        public void run(){
                                            // The bar's maximum is the selected count, so it fills
                                            // as each selected row is handled, whether its
                                            // deletion succeeds, fails or throws.
                                            progressBar.setMax(totalCount[0]);
                                        }
                                    });

                                    // Walks every row and acts only on selected ones; an exception
                                    // for one row is logged and the loop moves on.
                                    for (int i=0; i<adapter.getCount(); ++i){
                                        if (adapter.isSelected(i)){
                                            try{
                                                final FileItem item=adapter.getItem(i);
                                                DocumentFile file=null;
                                                // Rows flagged isTreeUri are opened from their URI
                                                // string, and the rest from their filesystem path.
                                                if (item.isTreeUri()) file=DocumentFile.fromSingleUri(CorruptedMediaRemoverResultActivity.this,
                                                        Uri.parse(item.getUri()));
                                                else file=DocumentFile.fromFile(new File(item.getPath()));

                                                runOnUiThread(new Runnable(){
                                                    @Override
                                                    public void run(){
                                                        fileNameView.setText(getString(R.string.deleting_str) + ": " + item.getName());
                                                        progressCountView.setText((progress[0] + 1) + "/" + totalCount[0]);
                                                    }
                                                });

                                                // A false return from delete counts as failed, while
                                                // a row whose lookup or delete throws is counted as
                                                // neither deleted nor failed.
                                                if (file.delete()) ++deletedCount[0];
                                                else ++failedCount[0];
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }

                                            runOnUiThread(new Runnable(){
                                                @Override
                                                public void run(){
                                                    // Updates posted in order run in order on the UI
                                                    // thread, so a row's count text, e.g. 2/3, shows
                                                    // before its own increment moves the bar to 2.
                                                    progressBar.setProgress(++progress[0]);
                                                }
                                            });
                                        }
                                    }

                                    runOnUiThread(new Runnable(){
                                        @Override
                                        public void run(){
                                            // Example: 3 selected, 2 deleted and 1 failed gives
                                            // the deleted text, 2, the plural files string and a
                                            // failed count of 1; a count of 0 or 1 uses the
                                            // singular string.
                                            fileNameView.setText(getString(R.string.deleted_str) + " " + deletedCount[0] + " " + getString((deletedCount[0] > 1) ? R.string.files_str : R.string.file_str)
                                                    + " [" + getString(R.string.failed_str) + ": " + failedCount[0] + "]");
                                            progressCountView.setText(null);
                                            // The finish button appears only now, so the dialog
                                            // cannot be left before the worker ends.
                                            finishButton.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            });
                            // The worker starts before the dialog is shown, but its posted UI
                            // updates run only after this click handler returns, by which point
                            // the dialog is showing.
                            thread.start();

                            // The progress dialog cannot be dismissed by back or an outside tap,
                            // so the finish button is the only way out.
                            builder.setCancelable(false);
                            dialog=builder.show();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_str, null);
                    // Cancel has no listener, so it just closes the confirmation.
                    dialog=builder.show();
                } else Toast.makeText(CorruptedMediaRemoverResultActivity.this, getString(R.string.select_to_dlt_prompt), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showResults(){
        resultList.setAdapter(adapter);
        // The indicator is blank when there are items and shows the empty text when the list has
        // none.
        emptyView.setText(adapter.getCount() > 0 ? "" : getString(R.string.empty_str));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Dialogs built later use themeResId so they match the activity's light or dark theme.
        if (AppPaths.themeMode != 1){
            setTheme(R.style.AppThemeNoActionBar);
            themeResId=R.style.AppThemeNoActionBar_DialogStyle;
        } else {
            setTheme(R.style.DarkAppThemeNoActionBar);
            themeResId=R.style.DarkAppThemeNoActionBar_DialogStyle;
        }
        setContentView(R.layout.activity_corrupted_media_remover_result);

        setUp();
    }

    @Override
    protected void onDestroy(){
        // Dismissing the showing dialog before the activity goes away avoids leaking its window.
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }

}
