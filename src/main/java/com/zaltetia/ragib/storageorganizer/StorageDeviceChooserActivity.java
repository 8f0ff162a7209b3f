/*
 * Lets the user build a list of storage folders to work on and passes it to
 * ExceptionChooserActivity. The list starts from the saved default scan folders. The add button
 * opens the system folder picker, and the picked folder is resolved to a path and added unless
 * that path is already listed. Continue collapses nested folders with dedupeFolders and sends the
 * result along with the op_mode value. When the next screen returns RESULT_OK, this one also
 * returns RESULT_OK and finishes.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.Intent;
import android.net.Uri;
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
import java.util.List;

public class StorageDeviceChooserActivity extends AppCompatActivity {
  
  /**
   * Read from the op_mode extra, defaulting to 0, and passed through unchanged in ChooserData.
   */
  private int opMode;
  private Button continueButton;
  private ImageButton addFolderButton, helpButton;
  private ListView dirListView;
  private DirectoryAdapter dirAdapter;
  /**
   * Latest help dialog, dismissed in onDestroy if one has been shown.
   */
  private AlertDialog dialog;
  private int dialogStyle;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (AppPaths.themeMode != 1) {
      setTheme(R.style.AppThemeNoActionBar);
      dialogStyle = R.style.AppThemeNoActionBar_DialogStyle;
    }
    else {
      setTheme(R.style.DarkAppThemeNoActionBar);
      dialogStyle = R.style.DarkAppThemeNoActionBar_DialogStyle;
    }
    setContentView(R.layout.activity_storage_device_chooser);
    initAll();
    
  }
  
  @Override
  protected void onDestroy() {
  
    if (dialog != null) {
      dialog.dismiss();
    }
    super.onDestroy();
  
  }
  
  /**
   * Copies the adapter's items and drops any folder whose path lies inside another listed path,
   * keeping the shorter one. For example, "/storage/emulated/0" and "/storage/emulated/0/DCIM"
   * leave only the first. With equal paths the earlier entry stays. Surviving folders keep their
   * original order.
   */
  private List<FileItem> dedupeFolders(DirectoryAdapter adp) {
  
    List<FileItem> mlist = new ArrayList<>(0);
    // Counted once. Both loops and the final copy index up to this count, and mlist keeps that
    // length because entries are set to null rather than removed.
    int listCount = adp.getCount();
    for (int i = 0; i < listCount; i++) {
      mlist.add(adp.getItem(i));
    }
  
    String firstFolder;
    String secondFolder;
  
    //Clearing repetition
    for (int i = 0; i < listCount - 1; i++) {
      
      // A null here is an entry an earlier pass has already dropped.
      if (mlist.get(i) == null) {
        continue;
      }
      
      firstFolder = mlist.get(i).getPath();
  
      for (int j = i + 1; j < listCount; j++) {
        
        if (mlist.get(j) == null) {
          continue;
        }
        
        secondFolder = mlist.get(j).getPath();
        
        // A separator is added to both sides so that only whole path segments match. "/a/b" counts
        // as inside "/a", but "/a/bc" does not count as inside "/a/b".
        if ((firstFolder + File.separator).startsWith(secondFolder + File.separator) || (secondFolder + File.separator).startsWith(firstFolder + File.separator)) {
          // If entry i is the longer one it is dropped, and its inner loop stops because it no
          // longer needs comparing. Otherwise entry j is dropped, which also covers equal paths
          // and keeps the earlier entry.
          if (firstFolder.length() > secondFolder.length()) {
            mlist.set(i, null);
            break;
          }
          else {
            mlist.set(j, null);
          }
        }
      }
    }
  
    // Only the non-null survivors are collected, in their original order.
    List<FileItem> keptFolders = new ArrayList<>(0);
    for (int i = 0; i < listCount; i++) {
      if (mlist.get(i) != null) {
        keptFolders.add(mlist.get(i));
      }
    }
    
    return keptFolders;
    
  }
  
  /**
   * Reopens the saved scan-folder URIs. If the resolved path is readable and writable as a plain
   * File, that File is wrapped with flag false. Otherwise the tree DocumentFile is kept with flag
   * true. Missing or unresolvable folders are skipped.
   */
  private List<FileItem> loadFolders() {
  
    List<FileItem> mlist = new ArrayList<>(0);
    List<String> uriList;
    uriList = FileUtils.readDefaultLocations();
    
    for (int i = 0; i < uriList.size(); i++) {
      DocumentFile folder = DocumentFile.fromTreeUri(this, Uri.parse(uriList.get(i)));
      if (folder != null && folder.exists()) {
        
        String path = null;
        try {
          path = PathResolver.resolvePath(this, folder.getUri(), true);
        }
        catch (Exception exp) {
        }
        
        if (path != null) {
          
          File file = new File(path);
          // A path usable through java.io.File is stored as a file-backed DocumentFile with flag
          // false. The same test is used in onActivityResult when a picked folder is added.
          if (file.exists() && file.canRead() && file.canWrite()) {
            mlist.add(new FileItem(DocumentFile.fromFile(file), path, false));
          }
          else {
            mlist.add(new FileItem(folder, path, true));
          }
        }
      }
    }
    
    return mlist;
    
  }
  
  private void initAll() {
    
    //Initialize Variables
    initData();
    //Create listeners
    setupListeners();
    //Setup Adapters
    setupAdapter();
    
  }
  
  private void initData() {
    
    // The op_mode extra defaults to 0 when the launching Intent does not carry it.
    opMode = getIntent().getIntExtra("op_mode", 0);
  
    dirAdapter = new DirectoryAdapter(this, R.layout.directory_node, loadFolders());
    
  }
  
  private void setupListeners() {
    
    helpButton = findViewById(R.id.directory_chooser_help);
    addFolderButton = findViewById(R.id.directory_chooser_add_icon);
    continueButton = findViewById(R.id.directory_chooser_continue);
    dirListView = findViewById(R.id.directory_chooser_dir_list);
  
    helpButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
  
            AlertDialog.Builder helpDialog = new AlertDialog.Builder(StorageDeviceChooserActivity.this, dialogStyle);
            helpDialog.setTitle(R.string.help_str);
            helpDialog.setMessage(R.string.directory_chooser_help_str);
            
            helpDialog.setPositiveButton(
                R.string.close_str,
                null
            );
            
            dialog = helpDialog.show();
            
          }
        }
    );
    
    addFolderButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent callFolderChooser = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Read, write and persistable grants are requested so that onActivityResult can
            // persist access to the picked tree. Request code 103 routes the result there.
            callFolderChooser.setFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(callFolderChooser, 103);
          }
        }
    );
    
    continueButton.setOnClickListener(
        new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            
            // An empty list only shows a toast and starts nothing.
            if (dirAdapter.getCount() > 0) {
              
              ChooserData data = new ChooserData(
                  dedupeFolders(dirAdapter),
                  opMode
              );
  
              Intent callExceptionChooser = new Intent(
                  StorageDeviceChooserActivity.this,
                  ExceptionChooserActivity.class
              );
              callExceptionChooser.putExtra("StorageChooserData", data);
              // Request code 102 lets onActivityResult pass a successful result back to this
              // activity's own caller.
              startActivityForResult(callExceptionChooser, 102);
     
            }
            else {
              Toast.makeText(
                  StorageDeviceChooserActivity.this,
                  getString(R.string.select_at_least_one_folder_str),
                  Toast.LENGTH_SHORT
              ).show();
            }
          }
          
        }
    );
    
    
  }
  
  private void setupAdapter() {
    
    dirListView.setAdapter(dirAdapter);
    
  }
  
  /**
   * An exact string match against the listed paths. A parent or child of a listed folder is still
   * accepted here and only collapsed later by dedupeFolders.
   */
  private boolean containsFolder(String path) {
    
    for (int i = 0; i < dirAdapter.getCount(); i++) {
      FileItem thisFileItem = dirAdapter.getItem(i);
      if (thisFileItem == null) {
        continue;
      }else if (path.equals(thisFileItem.getPath())) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      
      // On success the result is passed back to this activity's caller and this screen closes. Any
      // other result keeps the user here to adjust the list.
      case 102:
        if (resultCode == RESULT_OK) {
          setResult(RESULT_OK);
          finish();
        }
        break;
        
      case 103:
        // A cancelled picker returns quietly without a toast.
        if (resultCode != RESULT_OK) {
          return;
        }
  
        String toastPrompt = null;
        Uri treeUri = null;
        if (data != null) {
          treeUri = data.getData();
        }
  
        if (treeUri == null) {
          toastPrompt = getString(R.string.directory_not_valid_str);
        }
        else {
  
          // Persisting the grant keeps the tree URI usable across restarts, which loadFolders
          // relies on when it reopens saved URIs.
          getContentResolver().takePersistableUriPermission(
              treeUri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
          );
          
          DocumentFile folder = DocumentFile.fromTreeUri(this, treeUri);
          String path;
          
          // Only a folder that exists and can be read and written through its tree is accepted.
          // Each rejection sets the same not-valid message.
          if (folder != null && folder.exists() && folder.canRead() && folder.canWrite()) {
  
            path = null;
            try {
              path = PathResolver.resolvePath(this, folder.getUri(), true);
            }
            catch (Exception exp) {
            }
            
            if (path != null) {
              // A path that is already listed gets its own toast instead of a second entry.
              if (!containsFolder(path)) {
                File file = new File(path);
                // The same File-or-tree choice as loadFolders, so added and loaded folders are
                // stored alike.
                if (file.exists() && file.canRead() && file.canWrite()) {
                  dirAdapter.add(new FileItem(DocumentFile.fromFile(file), path, false));
                }
                else {
                  dirAdapter.add(new FileItem(folder, path, true));
                }
              }
              else {
                toastPrompt = getString(R.string.folder_already_added_toast);
              }
            }
            else {
              toastPrompt = getString(R.string.directory_not_valid_str);
            }
          }
          else {
            toastPrompt = getString(R.string.directory_not_valid_str);
          }
        }
  
        // At most one toast is shown, and none when a folder was added.
        if (toastPrompt != null) {
          Toast.makeText(this, toastPrompt, Toast.LENGTH_SHORT).show();
        }
  
    }
  }
}
