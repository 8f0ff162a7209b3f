/*
 * Loads the duplicate groups saved as JSON and builds one FileThumbnailAdapter per group. The
 * groups are shown one at a time in a list, with next and previous buttons that wrap around.
 * position picks the shown group; item clicks and the selection button change which of its items
 * are selected, and the button's tint shows whether all of them are. onCreate picks the theme
 * together with dialogStyle and popupMenuStyle. The overflow button hands the activity to
 * OverflowMenuClickListener, whose listener chain later reads groups, summary and dialog.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows duplicate groups one at a time, loaded from the JSON in AppPaths.duplicateResultFile. groups, summary
 * and position are shared with the delete listeners, which read them from other classes.
 */
public class DuplicateContentExtractorResultActivity extends AppCompatActivity {
    /**
     * Style resources chosen in onCreate to match the activity theme. dialogStyle is read when the
     * progress dialog is built.
     */
    int dialogStyle, popupMenuStyle;
    /**
     * Holds whichever dialog is current, so onDestroy and the finish listeners can dismiss it.
     */
    AlertDialog dialog;
    ImageButton optionIconButton;
    /**
     * Null when loading fails before the totals are computed; init treats that as no result.
     */
    DuplicateSummary summary;
    List<FileThumbnailAdapter> groups;
    private TextView descriptionView;
    private TextView adapterPointerView;
    private TextView fileSizeView;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ListView fileListView;
    private ImageButton selectionButton;
    private ImageButton previewButton;
    private ThemeAttributeResolver themeHelper;
    /**
     * Index into groups of the group now in the list. The navigation buttons keep it between 0 and
     * groupCount-1.
     */
    private int position = 0;

    private void init() {
        loadDuplicateGroups();
        // A result that cannot be read closes the screen, saying that no result is available.
        if (summary == null) {
            Toast.makeText(this, R.string.scan_res_unavailable_str, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Views are bound only after a successful load, so updateView can rely on summary being
        // set.
        bindViews();
        updateView();
    }

    private void loadDuplicateGroups() {
        try {
            themeHelper = new ThemeAttributeResolver(this);
            // Created before the JSON is read, so a parse failure still leaves an empty list.
            groups = new ArrayList<>(0);

            final JsonReader gsonReader = new JsonReader(new StringReader(FileUtils.readFileText(AppPaths.duplicateResultFile)));
            // Lenient mode lets Gson accept JSON that strict parsing would reject, such as
            // unquoted names.
            gsonReader.setLenient(true);
            final List<List<FileItem>> fileGroups = ((FileGroupsHolder)new Gson()
                    .fromJson( gsonReader, new TypeToken<FileGroupsHolder>(){}.getType()))
                            .groups;

            long fileSize=0;
            int fileCount = 0;

            // Example: one group of 2 files of 10 bytes each and one of 3 files of 4 bytes each
            // gives 2 groups, fileCount 5 and fileSize 32.
            for (int i = 0; i<fileGroups.size(); i++) {
                List<FileItem> group = fileGroups.get(i);
                for (int j = 0; j<group.size(); j++) {
                    fileSize+=group.get(j).getSize();
                }
                fileCount+=group.size();
            }

            summary = new DuplicateSummary(fileGroups.size(), fileCount, fileSize);

            for (int i = 0; i<fileGroups.size(); i++) {
                // Adapters are added in the same order as the lists, so groups.get(k) matches the
                // k-th group of the JSON.
                groups.add(new FileThumbnailAdapter(this, R.layout.duplicate_content_result_node, fileGroups.get(i)));
            }

        } catch (Exception e) {
            // The failure is printed and its stack frames are appended to the error log file
            // instead of being thrown, which leaves init to decide from summary.
            e.printStackTrace();
            StackTraceElement[] elements=e.getStackTrace();
            StringBuilder logText=new StringBuilder(0);

            logText.append("\n\n\nLogging "+elements.length+
                    " items:\n from class "+DuplicateContentExtractorResultActivity.class.getSimpleName());

            for(int i=0;i<elements.length;i++){
                logText.append(elements[i].toString());
                logText.append("\n");
            }

            FileUtils.appendText(AppPaths.errorLogFile, logText.toString());
        }
    }

    private void bindViews() {
        descriptionView = findViewById(R.id.toolbar_description);
        optionIconButton = findViewById(R.id.toolbar_option_icon);
        adapterPointerView = findViewById(R.id.adapter_pointer);
        fileSizeView = findViewById(R.id.file_size);
        nextButton = findViewById(R.id.next_btn);
        prevButton = findViewById(R.id.prev_btn);
        fileListView = findViewById(R.id.file_list);
        selectionButton = findViewById(R.id.list_selection_icon);
        previewButton = findViewById(R.id.preview);

        // The overflow listener receives the activity itself, which is how the delete flow reaches
        // groups, summary and dialog.
        optionIconButton.setOnClickListener(new OverflowMenuClickListener(this));

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (summary.groupCount>0) {
                    // Wraps to the first group: with groupCount 3, position 2 becomes 0.
                    position = (position + 1) >= summary.groupCount? 0: (position + 1);
                    adapterPointerView.setText((position+1)+" / "+summary.groupCount);

                    FileThumbnailAdapter group = groups.get(position);

                    // The tint takes the fixed color when every item of the new group is selected,
                    // and the theme accent otherwise.
                    if(group.isAllSelected()){
                        selectionButton.setColorFilter(
                                Color.parseColor("#0EA77F"));
                    }
                    else{
                        selectionButton.setColorFilter(
                                themeHelper.resolveAttribute(R.attr.color_accent_ref));
                    }

                    // The label is count X size = total, using the first item's size: 3 items of 2
                    // MB give a total of 6 MB. getItem(0) needs the group to hold at least one
                    // item.
                    fileSizeView.setText(group.getCount()
                            + " X "+ FileUtils.formatFileSize(
                            group.getItem(0).getSize())
                            + " = "+FileUtils.formatFileSize(group.getItem(0).getSize()
                            * group.getCount()));
                    fileListView.setAdapter(groups.get(position));
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (summary.groupCount>0) {
                    // wraps around to the last group when moving back from the first
                    position = (position-1)<0? summary.groupCount: position;
                    // Example with groupCount 3: position 0 is first set to 3, then lowered to 2,
                    // the last group. Position 2 is left as is and becomes 1.
                    position = position-1;
                    adapterPointerView.setText((position+1)+" / "+summary.groupCount);
                    FileThumbnailAdapter group = groups.get(position);

                    if(group.isAllSelected()){
                        selectionButton.setColorFilter(
                                Color.parseColor("#0EA77F"));
                    }
                    else{
                        selectionButton.setColorFilter(
                                themeHelper.resolveAttribute(R.attr.color_accent_ref));
                    }

                    fileSizeView.setText(group.getCount()
                            + " X "+ FileUtils.formatFileSize(
                            group.getItem(0).getSize())
                            + " = "+FileUtils.formatFileSize(group.getItem(0).getSize()
                            * group.getCount()));
                    fileListView.setAdapter(groups.get(position));
                }
            }
        });

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView,
                    View view,
                    int idx,
                    long id
            ) {
                // Deselecting always breaks the all-selected state, so the tint goes back to the
                // accent without a check.
                if(groups.get(position).isSelected(idx)){
                    groups.get(position).deselectItem(idx);
                    selectionButton.setColorFilter(
                            themeHelper.resolveAttribute(R.attr.color_accent_ref));
                }
                else{
                    groups.get(position).selectItem(idx);
                    // Selecting may complete the group, so the tint changes only when every item
                    // is now selected.
                    if(groups.get(position).isAllSelected()){
                        selectionButton.setColorFilter(
                                Color.parseColor("#0EA77F"));
                    }
                }
            }
        });
        selectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the whole group: if all items are selected the selection is cleared,
                // otherwise every item is selected.
                if(groups.get(position).isAllSelected()){
                    groups.get(position).clearSelection();
                    selectionButton.setColorFilter(null);
                    selectionButton.setColorFilter(
                            themeHelper.resolveAttribute(R.attr.color_accent_ref));
                }
                else{
                    groups.get(position).selectAll();
                    selectionButton.setColorFilter(
                            Color.parseColor("#0EA77F"));
                }

            }
        });
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Uri uri;
                    // When isTreeUri() is true the item already carries a URI string. Otherwise its
                    // plain path is turned into a content URI through FileProvider.
                    if(groups.get(position).getItem(0).isTreeUri()){
                        uri= Uri.parse(groups.get(
                                position).getItem(0).getUri());
                    }
                    else {
                         uri = FileProvider.getUriForFile(
                                DuplicateContentExtractorResultActivity.this,
                                getString(R.string.provider_name),
                                new File(groups.get(
                                        position).getItem(0).getPath()
                                ));
                    }

                    // The preview always opens the first item of the current group.
                    String mimeType=groups.get(
                            position).getItem(0).getMimeType();

                    if(mimeType==null){
                        // A missing MIME type falls back to the wildcard so the chooser still
                        // offers apps.
                        mimeType="*/*";
                    }

                    Log.d("XXX", mimeType+" - "+uri);
                    // The read-URI grant lets the chosen app open the content URI without access
                    // of its own.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) , null));
                }
                catch(Exception e) {
                    // Any failure while building the URI or starting the chooser ends in the
                    // unsupported-type toast instead of a crash.
                    e.printStackTrace();
                    Toast.makeText(DuplicateContentExtractorResultActivity.this,
                            getString(R.string.unsupported_type_str), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void updateView() {
        // With no groups, the labels and the list keep their layout defaults.
        if (summary.groupCount>0) {
            descriptionView.setText(getString(R.string.found_str)+" "+
                    summary.fileCount+" "+
                    getString(R.string.duplicates_str)+" ("+
                    FileUtils.formatFileSize(summary.totalSize)+")");
            // The pointer starts at 1 because position is 0 when the view is first filled.
            adapterPointerView.setText("1 / "+summary.groupCount);
            FileThumbnailAdapter group =groups.get(position);
            fileSizeView.setText(group.getCount()
                    + " X "+FileUtils.formatFileSize(
                            group.getItem(0).getSize())
                    + " = "+FileUtils.formatFileSize(group.getItem(0).getSize()
                    * group.getCount()));
            fileListView.setAdapter(groups.get(position));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // themeMode 1 selects the dark styles and any other value the light ones. setTheme comes
        // before setContentView so the inflated layout uses the chosen theme.
        if (AppPaths.themeMode != 1) {
            setTheme(R.style.AppThemeNoActionBar);
            dialogStyle = R.style.AppThemeNoActionBar_DialogStyle;
            popupMenuStyle = R.style.AppThemeNoActionBar_popup_menu_style;
        }
        else {
            setTheme(R.style.DarkAppThemeNoActionBar);
            dialogStyle = R.style.DarkAppThemeNoActionBar_DialogStyle;
            popupMenuStyle = R.style.DarkAppThemeNoActionBar_popup_menu_style;
        }
        setContentView(R.layout.activity_duplicate_content_extractor_result);
        // init may finish the activity at once when no result can be loaded.
        init();
    }

    @Override
    protected void onDestroy() {
        // dialog is null when no dialog was ever built. Dismissing it here keeps a shown dialog
        // from outliving the activity's window.
        if(dialog!=null){
           dialog.dismiss();
        }
        super.onDestroy();
    }

}
