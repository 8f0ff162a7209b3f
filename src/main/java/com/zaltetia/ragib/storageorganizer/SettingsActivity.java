/*
 * Shows the app's settings as a fixed list of eleven rows and acts on each tap by its list
 * position. onCreate picks light or dark styles from AppPaths.themeMode, then initAll reads the
 * saved folder lists, builds the rows and binds them to the ListView. Scan preferences are stored
 * as "0" or "1" text through FileUtils and written as soon as a popup choice is made. The two
 * folder rows open DefaultDirChooserActivity and are refreshed in onActivityResult. Row positions
 * in the click handler must match the order in which buildSettingsItems adds the rows.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
  
  /**
   * Saved default scan-folder URIs. Only their count is used here, to label row 0, and the list is
   * reread from storage after the chooser returns.
   */
  private ArrayList<String> defaultFolders;
  /**
   * Saved exception-folder URIs, used the same way for row 1's label.
   */
  private ArrayList<String> exceptionFolders;
  private ListView settingsList;
  private SettingNodeAdapter settingsAdapter;
  /**
   * Latest dialog shown, the reset confirmation, kept so onDestroy can dismiss it before the
   * activity's window goes away.
   */
  private AlertDialog dialog;
  /**
   * Style resources chosen in onCreate to match the theme and applied later to the dialogs and
   * popup menus built by the click handler.
   */
  private int dialogStyle;
  private int popupMenuStyle;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // themeMode 1 selects the dark styles and any other value selects the light ones. setTheme
    // runs before setContentView so the layout inflates with the chosen theme.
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
    setContentView(R.layout.activity_settings);
    initAll();
  }
  
  @Override
  protected void onDestroy() {
  
    // Null until the reset dialog has been shown at least once.
    if (dialog != null) {
      dialog.dismiss();
    }
    super.onDestroy();
  
  }
  
  /**
   * Builds the list handed to DefaultDirChooserActivity. exceptions true reads the exception
   * folders and false reads the default scan folders. A saved URI is left out if its tree no longer
   * exists or its full path can't be resolved (null or an exception), so the result can be shorter
   * than the stored list.
   */
  private List<FileItem> getFolders(boolean exceptions) {
  
    List<FileItem> mlist = new ArrayList<>(0);
    List<String> uriList;
    if (exceptions) {
      uriList = FileUtils.readExceptionLocations();
    }
    else {
      uriList = FileUtils.readDefaultLocations();
    }
    // Entries are checked one by one, so a single bad URI drops only that folder and does not stop
    // the loop.
    for (int i = 0; i < uriList.size(); i++) {
      DocumentFile folder = DocumentFile.fromTreeUri(this, Uri.parse(uriList.get(i)));
      if (folder != null && folder.exists()) {
        String path = null;
        try {
          // The flag true is passed to PathResolver unchanged. Any exception leaves path null, and
          // the folder is then skipped.
          path = PathResolver.resolvePath(this, folder.getUri(), true);
        }
        catch (Exception exp) {
        }
        if (path != null) {
          // Every entry wraps the tree DocumentFile with flag true.
          // StorageDeviceChooserActivity.loadFolders differs: it switches to a plain File when one
          // can be read and written.
          mlist.add(new FileItem(folder, path, true));
        }
      }
    }
    return mlist;
  }
  
  /**
   * Builds the eleven rows in the exact order the click handler's positions expect. Row values
   * come from the two folder list sizes and the three preference files. Rows 5 to 10 have empty
   * values, and the last two also have empty descriptions.
   */
  private List<SettingItem> buildSettingsItems() {
    
    String scanMode;
    // Any content other than "1" or "0" is shown as fast scan and "0" is written back, so the file
    // holds a valid value after this screen has opened once.
    switch (FileUtils.readFileText(AppPaths.duplicateScanModeFile)) {
      
      case "1":
        scanMode = getString(R.string.deep_scan_str);
        break;
      
      case "0":
        scanMode = getString(R.string.fast_scan_str);
        break;
        
      default:
        scanMode = getString(R.string.fast_scan_str);
        FileUtils.writeFileText(AppPaths.duplicateScanModeFile, "0");
        break;
      
    }
  
    String scanAndroidData;
    String scanHiddenData;
  
    // Only an exact "0" means don't scan. Any other content displays as scan, and unlike the
    // scan-mode case the file is not rewritten.
    if (FileUtils.readFileText(AppPaths.scanAndroidPref).equals("0")) {
      scanAndroidData = getString(R.string.dont_scan_str);
    }
    else {
      scanAndroidData = getString(R.string.scan_str);
    }
  
    if (FileUtils.readFileText(AppPaths.scanHiddenPref).equals("0")) {
      scanHiddenData = getString(R.string.dont_scan_str);
    }
    else {
      scanHiddenData = getString(R.string.scan_str);
    }
    
    List<SettingItem> mlist = new ArrayList<>(0);
    // folders_str is used only when the size is above one. A size of 0 or 1 gets folder_str, while
    // 3 gives "3 " followed by folders_str. onActivityResult rebuilds this label with the same
    // rule.
    mlist.add(
        new SettingItem(
            getString(R.string.settings_title_1),
            defaultFolders.size() + " " + (defaultFolders.size() > 1 ? getString(R.string.folders_str) : getString(R.string.folder_str)),
            getString(R.string.setting_description_1)
        )
    );
    mlist.add(
        new SettingItem(
            getString(R.string.settings_title_2),
            exceptionFolders.size() + " " + (exceptionFolders.size() > 1 ? getString(R.string.folders_str) : getString(R.string.folder_str)),
            getString(R.string.setting_description_2)
        )
    );
    mlist.add(
        new SettingItem(
            getString(R.string.settings_title_3),
            scanMode,
            getString(R.string.setting_description_3)
        )
    );
    mlist.add(
        new SettingItem(
            getString(R.string.settings_title_4),
            scanAndroidData,
            getString(R.string.setting_description_4)
        )
    );
    mlist.add(
        new SettingItem(
            getString(R.string.settings_title_5),
            scanHiddenData,
            getString(R.string.setting_description_5)
        )
    );
    
    // From here on rows carry no value text. They only open a dialog, a link or another screen.
    mlist.add(
        new SettingItem(
            getString(R.string.settings_title_6),
            "",
            getString(R.string.setting_description_6)
        )
    );
  
    mlist.add(
        new SettingItem(
            getString(R.string.settings_title_7),
            "",
            getString(R.string.setting_description_7)
        )
    );
  
    mlist.add(
        new SettingItem(
            getString(R.string.settings_title_8),
            "",
            getString(R.string.setting_description_8)
        )
    );
    
    mlist.add(
        new SettingItem(
            getString(R.string.settings_title_9),
            "",
            getString(R.string.setting_description_9)
        )
    );
    
    mlist.add(
        new SettingItem(
            getString(R.string.share_this_app),
            "",
            ""
        )
    );
  
    mlist.add(
        new SettingItem(
            getString(R.string.about_storage_organizer_str),
            "",
            ""
        )
    );
    
    return mlist;
    
  }
  
  /**
   * The order matters: initData creates the adapter, setupListeners looks up settingsList, and
   * setupAdapter then binds that adapter to that list.
   */
  private void initAll() {
    
    //Initialize Variables
    initData();
    //Create listeners
    setupListeners();
    //Setup Adapters
    setupAdapter();
    
  }
  
  private void initData() {
    
    defaultFolders = FileUtils.readDefaultLocations();
    exceptionFolders = FileUtils.readExceptionLocations();
  
    // defaultFolders and exceptionFolders must be set first, because buildSettingsItems reads
    // their sizes.
    settingsAdapter = new SettingNodeAdapter(this, R.layout.setting_node_layout, buildSettingsItems());
    
  }
  
  private void setupListeners() {
  
    settingsList = findViewById(R.id.settings_list);
    
    settingsList.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
  
            // Positions index the list from buildSettingsItems. 0 and 1 are the folder choosers
            // and 2 to 4 the stored scan options. 5 is reset, 6 feedback mail, 7 translation, 8
            // rating, 9 share and 10 about.
            switch (position) {
              
              case 0:
                Intent defaultFoldersIntent = new Intent(SettingsActivity.this, DefaultDirChooserActivity.class);
                // The folder list is rebuilt from storage on each tap and passed with the number
                // 10 in ChooserData. Request code 104 tells onActivityResult to refresh row 0.
                defaultFoldersIntent.putExtra("passed_data", new ChooserData(getFolders(false), 10));
                startActivityForResult(defaultFoldersIntent, 104);
                break;
              
              case 1:
                Intent exceptionFoldersIntent = new Intent(SettingsActivity.this, DefaultDirChooserActivity.class);
                // Same as row 0, but with the exception list, the number 20 and request code 105,
                // which refreshes row 1.
                exceptionFoldersIntent.putExtra("passed_data", new ChooserData(getFolders(true), 20));
                startActivityForResult(exceptionFoldersIntent, 105);
                break;
              
              case 2:
                // Wrapping the context applies popupMenuStyle to the popup, which is anchored to
                // the tapped row's view.
                PopupMenu scanModeMenu = new PopupMenu(new ContextThemeWrapper(SettingsActivity.this, popupMenuStyle), view);
                scanModeMenu.inflate(R.menu.duplicate_scan_mode_menu);
                scanModeMenu.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                      @Override
                      public boolean onMenuItemClick(MenuItem item) {
  
                        switch (item.getItemId()) {
                          
                          case R.id.deep_scan:
                            // The choice is saved to the file at once and the row's value is
                            // changed in place. notifyDataSetChanged below then redraws the row.
                            // position is the final parameter captured by this listener.
                            FileUtils.writeFileText(AppPaths.duplicateScanModeFile, "1");
                            settingsAdapter.getItem(position).value = getString(R.string.deep_scan_str);
                            break;
  
                          case R.id.fast_scan:
                            FileUtils.writeFileText(AppPaths.duplicateScanModeFile, "0");
                            settingsAdapter.getItem(position).value = getString(R.string.fast_scan_str);
                            break;
  
                        }
                        settingsAdapter.notifyDataSetChanged();
                        return true;
                      }
                    }
                );
                scanModeMenu.show();
                break;
  
              case 3:
                PopupMenu scanAndroidMenu = new PopupMenu(new ContextThemeWrapper(SettingsActivity.this, popupMenuStyle), view);
                // Rows 3 and 4 use the same scan_or_not_menu and differ only in the preference
                // file they write.
                scanAndroidMenu.inflate(R.menu.scan_or_not_menu);
                scanAndroidMenu.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                      @Override
                      public boolean onMenuItemClick(MenuItem item) {
  
                        switch (item.getItemId()) {
                          
                          case R.id.id_scan:
                            FileUtils.writeFileText(AppPaths.scanAndroidPref, "1");
                            settingsAdapter.getItem(position).value = getString(R.string.scan_str);
                            break;
  
                          case R.id.id_do_not_scan:
                            FileUtils.writeFileText(AppPaths.scanAndroidPref, "0");
                            settingsAdapter.getItem(position).value = getString(R.string.dont_scan_str);
                            break;
  
                        }
                        settingsAdapter.notifyDataSetChanged();
                        return true;
                      }
                    }
                );
                scanAndroidMenu.show();
                break;
  
              case 4:
                PopupMenu scanHiddenMenu = new PopupMenu(new ContextThemeWrapper(SettingsActivity.this, popupMenuStyle), view);
                scanHiddenMenu.inflate(R.menu.scan_or_not_menu);
                scanHiddenMenu.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                      @Override
                      public boolean onMenuItemClick(MenuItem item) {
  
                        switch (item.getItemId()) {
                        
                          case R.id.id_scan:
                            FileUtils.writeFileText(AppPaths.scanHiddenPref, "1");
                            settingsAdapter.getItem(position).value = getString(R.string.scan_str);
                            break;
  
                          case R.id.id_do_not_scan:
                            FileUtils.writeFileText(AppPaths.scanHiddenPref, "0");
                            settingsAdapter.getItem(position).value = getString(R.string.dont_scan_str);
                            break;
    
                        }
                        settingsAdapter.notifyDataSetChanged();
                        return true;
                      }
                    }
                );
                scanHiddenMenu.show();
                break;
              
              case 5:
                
                AlertDialog.Builder resetDialog = new AlertDialog.Builder(SettingsActivity.this, dialogStyle);
                resetDialog.setTitle(R.string.warning_str);
                
                // The row's own description is reused as the dialog body, followed by a bold
                // prompt. Html.fromHtml turns the markup into styled text.
                String message = getString(R.string.setting_description_6) + "<br><br><b>" + getString(R.string.sure_ton_continue_prompt) + "</b>";
                
                resetDialog.setMessage(Html.fromHtml(message));
                resetDialog.setPositiveButton(R.string.reset_str, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Wipes the app's cache and files directories. finishAffinity then closes this
                    // activity and those below it in the task, and LauncherActivity starts again
                    // with a fade transition.
                    FileUtils.deleteRecursively(getCacheDir());
                    FileUtils.deleteRecursively(getFilesDir());
                    finishAffinity();
                    startActivity(new Intent(SettingsActivity.this, LauncherActivity.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                  }
                });
                resetDialog.setNegativeButton(R.string.cancel_str, null);
                // Stored so onDestroy can dismiss it if the activity is destroyed while the dialog
                // is still showing.
                dialog = resetDialog.show();
                break;
              
              case 6:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A mailto URI with a fixed subject, an empty body and the contact address from
                // resources. The chooser lets the user pick a mail app.
                intent.setData(Uri.parse("mailto:?subject=Feedback for Storage Organizer&body=&to="
                    + getString(R.string.contact_email)));
                startActivity(Intent.createChooser(intent, getString(R.string.send_feed_str)));
                break;
  
              case 7:
                startActivity(new Intent(SettingsActivity.this, TranslationServiceActivity.class));
                break;
                
              case 8:
                Intent appRatingIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the app's store listing page, built from its own package name.
                appRatingIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(appRatingIntent);
                break;
              
              case 9:
                Intent appSharingIntent = new Intent(Intent.ACTION_SEND);
                appSharingIntent.setType("text/plain");
                appSharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check_it_out));
                // Shares the same store link as plain text, with a subject line, through a
                // chooser.
                appSharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+getPackageName());
                startActivity(Intent.createChooser(appSharingIntent, getString(R.string.share_using_)));
                break;
              
              case 10:
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
                break;
              
            }
          }
        }
    );
    
  }
  
  private void setupAdapter() {
    
    settingsList.setAdapter(settingsAdapter);
    
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Only RESULT_OK updates the screen, so a cancelled chooser leaves the row as it was. The
    // returned Intent is never read, and counts come from storage again.
    if (resultCode == RESULT_OK) {
      
      switch (requestCode) {
        
        case 104:
          defaultFolders = FileUtils.readDefaultLocations();
          // Row 0's label is rebuilt with the same plural rule as buildSettingsItems, and the list
          // redraws.
          settingsAdapter.getItem(0).value = defaultFolders.size() + " " + (defaultFolders.size() > 1 ? getString(R.string.folders_str) : getString(R.string.folder_str));
          settingsAdapter.notifyDataSetChanged();
          break;
        
        case 105:
          exceptionFolders = FileUtils.readExceptionLocations();
          // The same refresh for row 1 with the exception folders.
          settingsAdapter.getItem(1).value = exceptionFolders.size() + " " + (exceptionFolders.size() > 1 ? getString(R.string.folders_str) : getString(R.string.folder_str));
          settingsAdapter.notifyDataSetChanged();
          break;
        
      }
    }
  }
}
