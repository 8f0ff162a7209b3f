/*
 * Lets the user edit a list of storage folders, picked through the Storage Access Framework, and
 * saves it either as the default scan locations or as the exception locations, chosen by
 * storageSelection.count (10 or 20). onCreate applies the theme, then initialize loads the passed
 * ChooserData, rebuilds the list from stored tree URIs that still resolve, binds the views and
 * sets the adapter. The add button opens the tree picker, and onActivityResult takes persistent
 * permission and appends the new folder if its resolved path is not already listed. Save drops
 * folders nested inside other listed folders and writes their URIs one per line.
 */
package com.zaltetia.ragib.storageorganizer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds its data in the adapter only, so a list built here is lost if the activity is recreated
 * before Save.
 */
public class DefaultDirChooserActivity extends AppCompatActivity {

    private ChooserData    storageSelection;
    private DirectoryAdapter  dirAdapter;

    private TextView    titleView;
    private ImageButton addDirButton;
    private ImageButton saveButton;
    private ListView    dirListView;

    /**
     * Pairwise O(n^2) check that keeps only the shorter of any two paths where one lies inside the
     * other. Two identical paths keep the first one.
     */
    private List<String> filterNestedPaths(final DirectoryAdapter adapter) { // removes subdirectories of selected directories

        final List<FileItem>   allItems = new ArrayList<FileItem>(0);

        for(int itemIndex = 0, size = adapter.getCount(); itemIndex < size; ++itemIndex)
        {
            allItems.add(adapter.getItem(itemIndex));
        }

        // When item i is the longer path it is nulled and the inner loop stops, since i is no
        // longer a candidate; otherwise j is nulled and the scan of i continues.
        for(int i = 0, size = allItems.size(); i < size - 1; ++i)
        {
            if(allItems.get(i) != null)
            {
                for(int j = i + 1; j < size; ++j)
                {
                    if(allItems.get(j) != null)
                    {
                        final String    thisPath  = allItems.get(i).getPath();
                        final String  anotherPath = allItems.get(j).getPath();

                        // Example: /storage/x and /storage/x/y keep only /storage/x; /a/bc is not
                        // inside /a/b.
                        if((thisPath + File.separator).startsWith(anotherPath + File.separator) || (anotherPath + File.separator).startsWith(thisPath + File.separator))
                        {
                            if(thisPath.length() > anotherPath.length())
                            {
                                allItems.set(i, null);
                                break;
                            }
                            else
                            {
                                allItems.set(j, null);
                            }
                        }
                    }
                }
            }
        }

        final List<String>         allPaths    = new ArrayList<String>(0);

        for(int i = 0, size = allItems.size(); i < size; ++i)
        {
            if(allItems.get(i) != null)
            {
                // The persisted tree URI is written, since buildDirectoryList reopens entries with
                // DocumentFile.fromTreeUri on the next visit.
                allPaths.add(allItems.get(i).getUri()); // the uri is saved, not the path
            }
        }

        return allPaths;
    }

    /**
     * Reopens each stored entry as a tree URI; folders that no longer exist, or whose path cannot
     * be resolved, are dropped without notice.
     */
    private List<FileItem> buildDirectoryList() {

        final List<FileItem> fileList       = new ArrayList<FileItem>(0);
        final List<FileItem> fileItemList   = storageSelection.entries;

        for(int itemIndex = 0; itemIndex < fileItemList.size(); ++itemIndex)
        {
            final DocumentFile dir = DocumentFile.fromTreeUri(this, Uri.parse(fileItemList.get(itemIndex).getUri()));

            if((dir != null) && dir.exists())
            {
                String path = null;

                try {
                    path = PathResolver.resolvePath(this, dir.getUri(), true);
                }
                catch (final Exception e)
                {

                }

                if(path != null)
                {
                    fileList.add(new FileItem(dir, path, true));
                }
            }
        }

        return fileList;
    }

    /**
     * loadSelection must run first, because bindViews reads storageSelection.count and bindAdapter
     * needs dirAdapter.
     */
    private void initialize() {

        loadSelection();
        bindViews();
        bindAdapter();
    }

    private void loadSelection() {

        storageSelection = (ChooserData)getIntent().getSerializableExtra("passed_data");

        // builds the adapter from the passed directories that can still be resolved

        dirAdapter  = new DirectoryAdapter(this, R.layout.directory_node, buildDirectoryList());
    }

    private void bindViews() {

        titleView   = findViewById(R.id.title);
        addDirButton   = findViewById(R.id.add_dir);
        saveButton  = findViewById(R.id.save_data);
        dirListView   = findViewById(R.id.dir_list);

        // The count field acts as a mode: 10 means scan folders and 20 means exception folders;
        // any other value leaves the title from the layout.
        switch (storageSelection.count)
        {
            case 10:
                titleView.setText(getString(R.string.choose_init_scan_dirs_str));
                break;

            case 20:
                titleView.setText(getString(R.string.choose_init_exception_dirs_str));
                break;
        }

        addDirButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) {

                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                // Request code 103 is the one onActivityResult checks.
                startActivityForResult(intent, 103);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                final StringBuilder    list = new StringBuilder();

                final List<String> paths = filterNestedPaths(dirAdapter);

                for(int pathIndex = 0; pathIndex < paths.size(); ++pathIndex)
                {
                    list.append(paths.get(pathIndex) + "\n");
                }

                // For a count other than 10 or 20 nothing is written, yet the activity still
                // returns RESULT_OK.
                switch (storageSelection.count)
                {
                    case 10:
                        FileUtils.writeFileText(AppPaths.defaultLocationsFile,  list.toString());
                        break;

                    case 20:
                        FileUtils.writeFileText(AppPaths.exceptionLocationsFile, list.toString());
                        break;
                }

                setResult(RESULT_OK);
                finish();
            }
        });
    }
    private void bindAdapter() {

        dirListView.setAdapter(dirAdapter);
    }

    /**
     * Duplicates are detected by resolved path, so the same folder picked through two different
     * URIs is still refused.
     */
    private boolean isDirAdded(final String path) { // to ensure that no directory is added more than once

        for(int itemIndex = 0; itemIndex < dirAdapter.getCount(); ++itemIndex)
        {
            final FileItem  item = dirAdapter.getItem(itemIndex);

            if((item != null) && path.equals(item.getPath()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        if((requestCode == 103)
                && (resultCode == Activity.RESULT_OK))
        {
            String   alert   = null;

            if (resultData != null)
            {
                Uri rootUri = resultData.getData();

                if(rootUri != null)
                {
                    // Persisting the grant keeps the URI readable after a restart, which
                    // buildDirectoryList and the scan service rely on.
                    getContentResolver().takePersistableUriPermission(rootUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    DocumentFile   dir  = DocumentFile.fromTreeUri(this, rootUri);
                    String  path = null;

                    // A folder is accepted only if it exists and is both readable and writable;
                    // any failure leaves path null and shows the invalid-directory toast.
                    if((dir != null) && dir.exists() && dir.canRead() && dir.canWrite())
                    {
                        try {
                            path = PathResolver.resolvePath(this, dir.getUri(), true);
                        }
                        catch (final Exception e)
                        {

                        }
                    }
                    else
                    {
                        alert     = getString(R.string.directory_not_valid_str);
                    }

                    if(path == null)
                    {
                        alert     = getString(R.string.directory_not_valid_str);
                    }
                    else
                    if(!isDirAdded(path))
                    {
                        dirAdapter.add(new FileItem(dir, path, true));
                    }
                    else
                    {
                        alert     = getString(R.string.folder_already_added_toast);
                    }
                }
                else
                {
                    alert     = getString(R.string.directory_not_valid_str);
                }
            }
            else
            {
                alert     = getString(R.string.directory_not_valid_str);
            }

            // At most one toast is shown; the last assigned message wins.
            if(alert != null)
            {
                Toast.makeText(this, alert, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so that the inflated layout uses it; themeMode 1
        // picks the dark theme.
        setTheme((AppPaths.themeMode == 1) ? R.style.DarkAppThemeNoActionBar : R.style.AppThemeNoActionBar);
        setContentView(R.layout.activity_default_dir_chooser);

        initialize();
    }
}
