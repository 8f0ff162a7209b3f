/*
 * Runs the app's main screen: it gets storage permissions, builds a list of scan features plus
 * four corrupted-media cards, and turns the user's choice into a background scan service. Setup
 * starts from onCreate and waits for the permission result, then calls bindViewsAndListeners
 * before populateFeatureCards, which fills the views the first one looked up. A full scan goes
 * through startScan, which checks each storage volume against the saved device list file, lets the
 * user grant missing access, rewrites that file and starts the matching service. onActivityResult
 * finishes access grants for the volume selected in the chooser sheet, and static running flags in
 * AppPaths block a second launch of a scan already under way.
 */
package com.zaltetia.ragib.storageorganizer;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the permission result callback, so the answer to the request made in
 * requestPermissionsIfNeeded arrives in onRequestPermissionsResult, which then runs the same setup
 * as an already-granted start.
 */
public class MainActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Inflated once in bindViewsAndListeners and attached as a list footer in
     * populateFeatureCards; the four media cards and the last-result button are looked up inside
     * it.
     */
    private View damagedMediaView;
    private ListView featureList;
    private LinearLayout photoCard, audioCard, videoCard, apkCard;
    private ImageButton settingsButton, themeButton;
    /**
     * Created each time the device chooser sheet is shown, then read again by onActivityResult, so
     * access-grant results for codes 107 to 109 depend on that sheet having been shown first in
     * this activity instance.
     */
    private VolumeAccessAdapter deviceAdapter;

    /**
     * Holds only the most recent AlertDialog shown, so onDestroy can dismiss it; bottom sheets are
     * never stored here.
     */
    private AlertDialog activeDialog;
    /**
     * Dialog style matching the theme chosen in onCreate; every AlertDialog.Builder in this class
     * is given it so dialogs follow light or dark mode.
     */
    private int dialogThemeRes;

    /**
     * Check whether list of permissions are granted or not. If not then request permission for them.
     */
    private void requestPermissionsIfNeeded()
    {
        // at first check the permissions that we need and request them if not granted already
        String[] permissions =
                {
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

        // Request code 0 is used; whatever the user answers is delivered to
        // onRequestPermissionsResult, which binds views and fills the cards only if every
        // permission was granted.
        if (hasUngrantedPermission(permissions))
            ActivityCompat.requestPermissions(this, permissions, 0);
        else
        {
            // else user has already granted required permissions
            bindViewsAndListeners();
            // Must follow bindViewsAndListeners, because it reads themeButton, featureList,
            // damagedMediaView and the card fields that the bind step assigns; in the reverse
            // order those fields would still be null.
            populateFeatureCards();
        }
    }

    /**
     * Called once from onCreate on the UI thread; it simply hands over to the permission check,
     * which leads to setup either directly or through the permission result.
     */
    private void checkPermissionsAndSetup()
    {
        requestPermissionsIfNeeded();
    }

    /**
     * Runs a full scan for opMode 1 to 7: 1 duplicates, 2 empty content, 3 thumbnails, 4 to 7
     * corrupted media of one kind each. The click handlers pass only these values, and only these
     * build a service intent in the switch below.
     */
    private void startScan(final int opMode)
    {
        // The volume list is then matched against the saved device file, which loadSavedDeviceMap
        // turns into a map from each volume path to the URI it was last granted through.
        final List<StorageVolumeEntry> volumes = PathResolver.getStorageVolumes(this);

        final Map<String, String> savedMap = loadSavedDeviceMap();

        // A while loop with a manual index, because removing an entry shifts the rest down. With
        // volumes [A, B, C] and A's saved location gone, A is removed, B moves to index 0, and the
        // continue leaves i at 0 so B is checked next.
        int i = 0;
        while(i < volumes.size())
        {
            // A volume with no saved line is left in the list exactly as PathResolver returned it,
            // so it still shows in the chooser for the user to grant.
            String fullUri = savedMap.get(volumes.get(i).getPath());
            if(fullUri != null)
            {
                // file: URIs are checked through java.io.File and content: URIs through the
                // Storage Access Framework. A saved value with neither prefix leaves the volume in
                // the list untouched.
                if(fullUri.startsWith("file:"))
                {
                    File tmpFile = null;
                    try
                    {
                        // new File(URI) throws for a URI it cannot map to a local file; the catch
                        // leaves tmpFile null, and the check below then drops the volume.
                        tmpFile = new File(new URI(fullUri));
                    }
                    catch (Exception e) {}

                    // A saved location that no longer exists removes the volume from the chooser
                    // altogether; continue skips the i++ so the entry shifted into this index is
                    // not missed.
                    if(tmpFile == null || !tmpFile.exists())
                    {
                        volumes.remove(i);
                        continue;
                    }
                    // Only full read and write access marks the volume ready with its saved URI; a
                    // volume that exists but lacks either right stays listed and needs a fresh
                    // grant.
                    if(tmpFile.canRead() && tmpFile.canWrite())
                    {
                        volumes.get(i).setAccessible(true);
                        volumes.get(i).setUri(fullUri);
                    }
                }
                else if(fullUri.startsWith("content:"))
                {
                    DocumentFile docFile = null;

                    try
                    {
                        // fromTreeUri builds a tree view over the persisted grant; exists, canRead
                        // and canWrite then query through that grant rather than the file system.
                        docFile = DocumentFile.fromTreeUri(this, Uri.parse(fullUri));
                    }
                    catch (Exception e) {}

                    // Same rule as the file branch: a tree that cannot be built or no longer
                    // exists drops the volume, without advancing i.
                    if(docFile == null || !docFile.exists())
                    {
                        volumes.remove(i);
                        continue;
                    }
                    if(docFile.canRead() && docFile.canWrite())
                    {
                        volumes.get(i).setAccessible(true);
                        volumes.get(i).setUri(fullUri);
                    }
                }
            }
            i++;
        }

        // show dialog to choose accessible paths and then run the service
        final BottomSheetDialog dlg = new BottomSheetDialog(MainActivity.this);


        // The chooser layout supplies the device list, the save button, the include-exceptions
        // checkbox and the helper text field used for the access error below.
        dlg.setContentView(R.layout.initial_storage_device_chooser_dialog_layout);


        // Views are looked up in onShow, once the sheet's content has been created and attached.
        dlg.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(final DialogInterface di)
            {
                final BottomSheetDialog dialog = (BottomSheetDialog) di;

                ListView deviceList = dialog.findViewById(R.id.device_list);

                // The adapter is built over the volumes list filtered above and kept in the field,
                // so onActivityResult can update the selected row after the user grants access to
                // it.
                deviceAdapter = new VolumeAccessAdapter(MainActivity.this, R.layout.device_node, volumes);
                deviceList.setAdapter(deviceAdapter);

                // need to listen for button clicks
                Button saveButton = dialog.findViewById(R.id.save_devices);
                // Save checks every listed volume, merges in saved lines, rewrites the device file
                // and starts the service. If any volume lacks access it only shows an error and
                // the sheet stays open.
                saveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        CheckBox includeExceptionsCheckbox = dialog.findViewById(R.id.include_exceptions_checkbox);
                        boolean includeExceptions = includeExceptionsCheckbox.isChecked();

                        Map<String, String> devicesDataMap = new HashMap<String, String>(0);

                        boolean allAccessible = true;

                        // Stops at the first volume without access; then nothing is written and no
                        // service starts. The user has to grant access from the list, which ends
                        // in onActivityResult, and press save again.
                        for(int i = 0; i < deviceAdapter.getCount(); i++)
                        {
                            StorageVolumeEntry entry = deviceAdapter.getItem(i);

                            if(entry == null || !entry.isAccessible())
                            {
                                allAccessible = false;
                                break;
                            }
                            String deviceLine = entry.getUri() + "><:/:><" + entry.getPath();

                            // Keyed by path, so each volume keeps one line.
                            devicesDataMap.put(entry.getPath(), deviceLine);
                        }

                        if(allAccessible)
                        {
                            // append saved devices list, if any
                            for(Map.Entry<String, String> entry : savedMap.entrySet())
                            {
                                // savedMap holds path -> uri, so the line is rebuilt URI first to
                                // match the lines built above. A saved line for a volume shown in
                                // this run gives way to this run's line, whose URI is current.
                                String deviceLine = entry.getValue() + "><:/:><" + entry.getKey();

                                if(!devicesDataMap.containsKey(entry.getKey()))
                                    devicesDataMap.put(entry.getKey(), deviceLine);
                            }

                            // write changes into file
                            StringBuilder results = new StringBuilder(0);

                            // Lines come out in HashMap order, so line order in the file is not
                            // fixed; loadSavedDeviceMap rebuilds a map from it and does not depend
                            // on that order.
                            for(Map.Entry<String, String> entry : devicesDataMap.entrySet())
                                results.append(entry.getValue() + "\n");

                            // The file is rewritten with this run's volumes and the saved lines of
                            // the others. Entries for volumes not shown this time are kept.
                            FileUtils.writeFileText(AppPaths.deviceListFile, results.toString());

                            // get accessible paths
                            List<FileItem> accessiblePaths = new ArrayList<FileItem>(0);

                            // Scan roots come from this run's volumes, not from the merged file,
                            // so saved lines for volumes absent this time are kept on disk but not
                            // scanned.
                            for(int i = 0; i < volumes.size(); i++)
                            {
                                StorageVolumeEntry entry = volumes.get(i);
                                // A file URI becomes a plain file wrapper over the volume path;
                                // any other URI becomes a tree over the granted URI. The third
                                // argument is true only for content URIs, the same flag
                                // loadGrantedExceptions sets for tree-backed folders.
                                accessiblePaths.add(new FileItem(
                                        entry.getUri().startsWith("file") ? DocumentFile.fromFile(new File(entry.getPath())) : DocumentFile.fromTreeUri(MainActivity.this, Uri.parse(entry.getUri())),
                                        entry.getPath(),
                                        entry.getUri().startsWith("content")
                                ));
                            }

                            Intent serviceIntent = null;

                            // Each mode also sets its AppPaths running flag before the service
                            // starts; the click handlers check that flag to refuse a second run of
                            // the same feature.
                            switch(opMode)
                            {
                                case 1: serviceIntent = new Intent(MainActivity.this, DuplicateContentExtractorService.class);
                                    AppPaths.duplicateExtractorRunning = true;
                                    break;
                                case 2: serviceIntent = new Intent(MainActivity.this, EmptyContentWiperService.class);
                                    AppPaths.emptyContentWiperRunning = true;
                                    break;
                                case 3: serviceIntent = new Intent(MainActivity.this, ThumbnailScannerService.class);
                                    AppPaths.thumbnailScannerRunning = true;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                // Modes 4 to 7 share one service and pass the mode as a string
                                // extra, so the audio card's mode 5 arrives as "5" under
                                // media_type_id.
                                case 7: serviceIntent = new Intent(MainActivity.this, CorruptedMediaRemoverService.class)
                                        .putExtra("media_type_id", Integer.toString(opMode));
                                    AppPaths.corruptedMediaRemoverRunning = true;
                                    break;
                                default: break;
                            }

                            // folders from the exception list, if included
                            List<FileItem> exceptionalPaths = includeExceptions ?
                                    loadGrantedExceptions() :
                                    new ArrayList<FileItem>(0);

                            // Roots and exceptions travel as two ChooserData objects, each
                            // carrying the mode; an unchecked box sends an empty exception list
                            // rather than none.
                            serviceIntent.putExtra("StorageChooserData", new ChooserData(accessiblePaths, opMode))
                                    .putExtra("ExceptionChooserData", new ChooserData(exceptionalPaths, opMode));

                            // From Android O onward the service is started with
                            // startForegroundService, and the platform then expects the service to
                            // call startForeground shortly after it starts.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                startService(serviceIntent);
                            else
                                startForegroundService(serviceIntent);
                            Toast.makeText(MainActivity.this, "Scan has started. See notification for details.", Toast.LENGTH_LONG).show();

                            // The sheet is dismissed only on this success path; the error path
                            // below leaves it open for further grants.
                            dialog.dismiss();
                        }
                        else
                        {
                            ((TextView) dialog.findViewById(R.id.grant_access_to_storage_devices_helper_field)).setText(
                                    Html.fromHtml("<font color='#AA0000'><b>"
                                            + getString(R.string.need_to_grant_access_to_all_devices_str)
                                            + "</b></font>"));
                        }
                    }
                });
            }
        });

        dlg.show();
    }

    /**
     * Fills the views looked up in bindViewsAndListeners, so it must run after it. It is called
     * once per setup; a second call would add the header and footers to the list again.
     */
    private void populateFeatureCards()
    {
        // set theme icon according to theme
        themeButton.setImageDrawable(getDrawable(AppPaths.themeMode == 0 ? R.drawable.night_icon : R.drawable.day_icon));

        // populate main menu
        View dummyView = getLayoutInflater().inflate(R.layout.dummy_list_header_footer, null, false);

        // set header and footer
        featureList.addHeaderView(dummyView);
        // The header takes position 0, so the three menu items land at positions 1 to 3, the
        // values the item click switch handles; the media card host and the second footer fall
        // after them.
        featureList.addFooterView(damagedMediaView);
        featureList.addFooterView(dummyView);

        // The menu entries come from buildMainMenu, whose order must match the click switch
        // positions.
        featureList.setAdapter(new MainMenuAdapter(this, R.layout.main_node, buildMainMenu()));

        // set card icons
        ((ImageView) photoCard.findViewById(R.id.item_icon)).setImageDrawable(getDrawable(R.drawable.broken_image));
        ((ImageView) audioCard.findViewById(R.id.item_icon)).setImageDrawable(getDrawable(R.drawable.audio_black));
        ((ImageView) videoCard.findViewById(R.id.item_icon)).setImageDrawable(getDrawable(R.drawable.video_black));
        ((ImageView) apkCard.findViewById(R.id.item_icon)).setImageDrawable(getDrawable(R.drawable.android_black));

        // set card headings
        ((TextView) photoCard.findViewById(R.id.item_title)).setText(R.string.image_files);
        ((TextView) audioCard.findViewById(R.id.item_title)).setText(R.string.audio_files);
        ((TextView) videoCard.findViewById(R.id.item_title)).setText(R.string.video_files);
        ((TextView) apkCard.findViewById(R.id.item_title)).setText(R.string.apk_files);

        // set card descriptions
        ((TextView) photoCard.findViewById(R.id.item_desc)).setText(getString(R.string.main_menu_description2));
        ((TextView) audioCard.findViewById(R.id.item_desc)).setText(getString(R.string.main_menu_description3));
        ((TextView) videoCard.findViewById(R.id.item_desc)).setText(getString(R.string.main_menu_description4));
        ((TextView) apkCard.findViewById(R.id.item_desc)).setText(getString(R.string.main_menu_description5));
    }

    /**
     * Looks up the main views, inflates the media card host and wires every click handler; it sets
     * no list content, which populateFeatureCards adds afterwards.
     */
    private void bindViewsAndListeners()
    {
        themeButton = findViewById(R.id.theme_changer);

        settingsButton = findViewById(R.id.settings_link);

        featureList = findViewById(R.id.feature_list);

        // Inflated without a parent, so it is not yet on screen; populateFeatureCards attaches it
        // as a footer of featureList.
        damagedMediaView = getLayoutInflater().inflate(R.layout.corrupted_media_snanner_feature_host, null, false);

        // Toggles themeMode between 0 (light) and 1 (dark), stores the new value in the theme
        // file, swaps the icon and restarts this activity so onCreate applies the matching style.
        themeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(AppPaths.themeMode != 1)
                {
                    AppPaths.themeMode = 1;
                    // let system know about changing theme
                    AppPaths.themeChanged = true;

                    themeButton.setImageDrawable(getDrawable(R.drawable.day_icon));
                    FileUtils.writeFileText(AppPaths.themeFile, "1"); // enable dark theme
                }
                else
                {
                    AppPaths.themeMode = 0;
                    // let system know about changing theme
                    AppPaths.themeChanged = true;

                    themeButton.setImageDrawable(getDrawable(R.drawable.night_icon));
                    FileUtils.writeFileText(AppPaths.themeFile, "0"); // enable light theme
                }
                // now recreate the activity by restarting
                finish();
                // finish and then a fresh start rebuild the screen, since onCreate reads themeMode
                // before setContentView; the fade replaces the default transition.
                startActivity(new Intent(MainActivity.this, MainActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Request code 106 is handled in onActivityResult, which restarts this screen if
                // themeChanged is set when settings returns.
                startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 106);
            }
        });

        // Position i counts the header as 0, so 1 is duplicates, 2 empty content and 3 thumbnails;
        // the header and the footers reach default and return without a dialog.
        featureList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l)
            {
                // at first check whether this feature is already running. If not then start it.
                BottomSheetDialog dialog = null;
                DialogInterface.OnShowListener showListener = null;

                switch(i)
                {
                    case 1:
                        // The flag is the one startScan sets for mode 1; while it is true the
                        // feature is not started again and only a toast is shown.
                        if(AppPaths.duplicateExtractorRunning)
                        {
                            Toast.makeText(MainActivity.this, getString(R.string.process_already_running_str), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        dialog = new BottomSheetDialog(MainActivity.this);
                        // scan_type_layout offers a full scan and a custom scan button, which are
                        // wired in onShow after the sheet is created.
                        dialog.setContentView(R.layout.scan_type_layout);

                        showListener = new DialogInterface.OnShowListener()
                        {
                            @Override
                            public void onShow(final DialogInterface dialogInterface)
                            {
                                BottomSheetDialog dlg = (BottomSheetDialog) dialogInterface;
                                View fullScanBtn = dlg.findViewById(R.id.full_scan);

                                fullScanBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        dialogInterface.dismiss();
                                        // Full scan dismisses this sheet first and then opens the
                                        // device chooser sheet built in startScan.
                                        startScan(1);
                                    }
                                });

                                dlg.findViewById(R.id.custom_scan).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        dialogInterface.dismiss();

                                        // Custom scan hands the mode to
                                        // StorageDeviceChooserActivity under the op_mode extra,
                                        // started with request code 101.
                                        startActivityForResult(new Intent(MainActivity.this, StorageDeviceChooserActivity.class).putExtra("op_mode", 1), 101);
                                    }
                                });
                            }
                        };
                        break;
                    // Same flow as case 1, with mode 2 and the empty content flag.
                    case 2:
                        if(AppPaths.emptyContentWiperRunning)
                        {
                            Toast.makeText(MainActivity.this, getString(R.string.process_already_running_str), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialog = new BottomSheetDialog(MainActivity.this);
                        dialog.setContentView(R.layout.scan_type_layout);

                        showListener = new DialogInterface.OnShowListener()
                        {
                            @Override
                            public void onShow(final DialogInterface dialogInterface)
                            {
                                BottomSheetDialog dlg = (BottomSheetDialog) dialogInterface;
                                View fullScanBtn = dlg.findViewById(R.id.full_scan);

                                fullScanBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        dialogInterface.dismiss();
                                        startScan(2);
                                    }
                                });

                                dlg.findViewById(R.id.custom_scan).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        dialogInterface.dismiss();

                                        startActivityForResult(new Intent(MainActivity.this, StorageDeviceChooserActivity.class).putExtra("op_mode", 2), 101);
                                    }
                                });
                            }
                        };
                        break;
                    // Same flow as case 1, with mode 3 and the thumbnail scanner flag.
                    case 3:
                        if(AppPaths.thumbnailScannerRunning)
                        {
                            Toast.makeText(MainActivity.this, getString(R.string.process_already_running_str), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        dialog = new BottomSheetDialog(MainActivity.this);
                        dialog.setContentView(R.layout.scan_type_layout);

                        showListener = new DialogInterface.OnShowListener()
                        {
                            @Override
                            public void onShow(final DialogInterface dialogInterface)
                            {
                                BottomSheetDialog dlg = (BottomSheetDialog) dialogInterface;
                                View fullScanBtn = dlg.findViewById(R.id.full_scan);

                                fullScanBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        dialogInterface.dismiss();
                                        startScan(3);
                                    }
                                });

                                dlg.findViewById(R.id.custom_scan).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        dialogInterface.dismiss();

                                        startActivityForResult(new Intent(MainActivity.this, StorageDeviceChooserActivity.class).putExtra("op_mode", 3), 101);
                                    }
                                });
                            }
                        };
                        break;
                    default:
                        return;
                }

                // Only cases 1 to 3 get here, since the running checks and default return early,
                // so dialog and showListener are always set at this point.
                dialog.setOnShowListener(showListener);
                dialog.show();
            }
        });

        // handle events for corrupted media finding operations

        photoCard = damagedMediaView.findViewById(R.id.id_scan_damaged_photo);
        audioCard = damagedMediaView.findViewById(R.id.id_scan_damaged_audio);
        videoCard = damagedMediaView.findViewById(R.id.id_scan_damaged_video);
        apkCard = damagedMediaView.findViewById(R.id.id_scan_damaged_apk);

        // All four media cards check the single corruptedMediaRemoverRunning flag, so while one
        // kind is being scanned none of the cards starts another.
        photoCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(AppPaths.corruptedMediaRemoverRunning)
                {
                    Toast.makeText(MainActivity.this, getString(R.string.process_already_running_str), Toast.LENGTH_SHORT).show();
                    return;
                }

                BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this);
                dialog.setContentView(R.layout.scan_type_layout);
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(final DialogInterface dialogInterface)
                    {
                        BottomSheetDialog dlg = (BottomSheetDialog) dialogInterface;

                        dlg.findViewById(R.id.full_scan).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                dialogInterface.dismiss();
                                // The photo card maps to mode 4; audio, video and apk cards below
                                // use 5, 6 and 7.
                                startScan(4);
                            }
                        });

                        dlg.findViewById(R.id.custom_scan).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                dialogInterface.dismiss();
                                startActivityForResult(new Intent(MainActivity.this, StorageDeviceChooserActivity.class)
                                        .putExtra("op_mode", 4), 101);
                            }
                        });
                    }
                });
                dialog.show();
            }
        });

        audioCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(AppPaths.corruptedMediaRemoverRunning)
                {
                    Toast.makeText(MainActivity.this, getString(R.string.process_already_running_str), Toast.LENGTH_SHORT).show();
                    return;
                }
                BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this);
                dialog.setContentView(R.layout.scan_type_layout);
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(final DialogInterface dialogInterface)
                    {
                        BottomSheetDialog dlg = (BottomSheetDialog) dialogInterface;

                        dlg.findViewById(R.id.full_scan).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                dialogInterface.dismiss();
                                // Audio card full scan, mode 5.
                                startScan(5);
                            }
                        });

                        dlg.findViewById(R.id.custom_scan).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                dialogInterface.dismiss();
                                startActivityForResult(new Intent(MainActivity.this, StorageDeviceChooserActivity.class)
                                        .putExtra("op_mode", 5), 101);
                            }
                        });
                    }
                });
                dialog.show();
            }
        });

        videoCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(AppPaths.corruptedMediaRemoverRunning)
                {
                    Toast.makeText(MainActivity.this, getString(R.string.process_already_running_str), Toast.LENGTH_SHORT).show();
                    return;
                }
                BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this);
                dialog.setContentView(R.layout.scan_type_layout);
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(final DialogInterface dialogInterface)
                    {
                        BottomSheetDialog dlg = (BottomSheetDialog) dialogInterface;

                        dlg.findViewById(R.id.full_scan).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                dialogInterface.dismiss();
                                // Video card full scan, mode 6.
                                startScan(6);
                            }
                        });

                        dlg.findViewById(R.id.custom_scan).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                dialogInterface.dismiss();
                                startActivityForResult(new Intent(MainActivity.this, StorageDeviceChooserActivity.class)
                                        .putExtra("op_mode", 6), 101);
                            }
                        });
                    }
                });
                dialog.show();
            }
        });

        apkCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(AppPaths.corruptedMediaRemoverRunning)
                {
                    Toast.makeText(MainActivity.this, getString(R.string.process_already_running_str), Toast.LENGTH_SHORT).show();
                    return;
                }
                BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this);
                dialog.setContentView(R.layout.scan_type_layout);
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(final DialogInterface dialogInterface)
                    {
                        BottomSheetDialog dlg = (BottomSheetDialog) dialogInterface;

                        dlg.findViewById(R.id.full_scan).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                dialogInterface.dismiss();
                                // Apk card full scan, mode 7.
                                startScan(7);
                            }
                        });

                        dlg.findViewById(R.id.custom_scan).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                dialogInterface.dismiss();
                                startActivityForResult(new Intent(MainActivity.this, StorageDeviceChooserActivity.class)
                                        .putExtra("op_mode", 7), 101);
                            }
                        });
                    }
                });
                dialog.show();
            }
        });

        // Opens the result screen only when the result file from an earlier corrupted-media scan
        // exists; otherwise a toast says no result is available.
        damagedMediaView.findViewById(R.id.last_scan_result).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(AppPaths.corruptedMediaResultFile.exists())
                    startActivity(new Intent(MainActivity.this, CorruptedMediaRemoverResultActivity.class));
                else
                    Toast.makeText(MainActivity.this, R.string.scan_res_unavailable_str, Toast.LENGTH_SHORT).show();
            }
        });

        // The info button toggles the card's description between GONE and VISIBLE; the arrow
        // points up while the text is shown and down while hidden.
        photoCard.findViewById(R.id.id_feature_info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ImageButton thisButton = (ImageButton) view;
                TextView tv = photoCard.findViewById(R.id.item_desc);

                if(tv.getVisibility() == View.GONE)
                {
                    tv.setVisibility(View.VISIBLE);
                    thisButton.setImageDrawable(getDrawable(R.drawable.arrow_up_icon));
                }
                else
                {
                    tv.setVisibility(View.GONE);
                    thisButton.setImageDrawable(getDrawable(R.drawable.arrow_down_icon));
                }
            }
        });

        // Same toggle for the audio card's description.
        audioCard.findViewById(R.id.id_feature_info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ImageButton thisButton = (ImageButton) view;
                TextView tv = audioCard.findViewById(R.id.item_desc);

                if(tv.getVisibility() == View.GONE)
                {
                    tv.setVisibility(View.VISIBLE);
                    thisButton.setImageDrawable(getDrawable(R.drawable.arrow_up_icon));
                }
                else
                {
                    tv.setVisibility(View.GONE);
                    thisButton.setImageDrawable(getDrawable(R.drawable.arrow_down_icon));
                }

            }
        });

        // Same toggle for the video card's description.
        videoCard.findViewById(R.id.id_feature_info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ImageButton thisButton = (ImageButton) view;
                TextView tv = videoCard.findViewById(R.id.item_desc);

                if(tv.getVisibility() == View.GONE)
                {
                    tv.setVisibility(View.VISIBLE);
                    thisButton.setImageDrawable(getDrawable(R.drawable.arrow_up_icon));
                }
                else
                {
                    tv.setVisibility(View.GONE);
                    thisButton.setImageDrawable(getDrawable(R.drawable.arrow_down_icon));
                }
            }
        });

        // Same toggle for the apk card's description.
        apkCard.findViewById(R.id.id_feature_info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ImageButton thisButton = (ImageButton) view;
                TextView tv = apkCard.findViewById(R.id.item_desc);

                if(tv.getVisibility() == View.GONE)
                {
                    tv.setVisibility(View.VISIBLE);
                    thisButton.setImageDrawable(getDrawable(R.drawable.arrow_up_icon));
                }
                else
                {
                    tv.setVisibility(View.GONE);
                    thisButton.setImageDrawable(getDrawable(R.drawable.arrow_down_icon));
                }
            }
        });
    }

    /**
     * Below Android M permissions are granted at install time, so nothing counts as ungranted.
     * Otherwise it returns true at the first permission not granted; an empty array returns false.
     */
    private boolean hasUngrantedPermission(String[] permissions)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        for(String perm : permissions)
        {
            if(ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    /**
     * Each item's last value is both its click mode and its list position after the header:
     * duplicates 1, empty content 2, thumbnails 3.
     */
    private List<MainMenuItem> buildMainMenu()
    {
        List<MainMenuItem> items = new ArrayList<MainMenuItem>(0);
        items.add(new MainMenuItem(
                                        getString(R.string.main_menu_str0),
                                        getString(R.string.main_menu_description0),
                                        R.drawable.duplicate,
                                        1
        ));

        items.add(new MainMenuItem(
                                        getString(R.string.main_menu_str1),
                                        getString(R.string.main_menu_description1),
                                        R.drawable.empty_box,
                                        2
        ));

        items.add(new MainMenuItem(
                                        getString(R.string.main_menu_str6),
                                        getString(R.string.main_menu_description6),
                                        R.drawable.thumbnail_icon_black,
                                        3
        ));
        return items;
    }

    /**
     * Turns saved exception folder URIs into FileItems for the scan services, skipping any folder
     * that no longer exists or whose absolute path cannot be resolved.
     */
    private List<FileItem> loadGrantedExceptions()
    {
        List<FileItem> exceptionalPaths = new ArrayList<FileItem>(0);
        List<String> exceptionUris = FileUtils.readExceptionLocations();

        // now check which folders are accessible and which are not
        for(int i = 0; i < exceptionUris.size(); i++)
        {
            DocumentFile dirObject = DocumentFile.fromTreeUri(this, Uri.parse(exceptionUris.get(i)));

            if(dirObject == null || !dirObject.exists())
                continue;

            String absolutePath = null;

            try
            {
                // resolvePath maps the tree URI to an absolute path; an exception is caught and
                // treated like a null result, so that folder is skipped.
                absolutePath = PathResolver.resolvePath(this, dirObject.getUri(), true);
            }
            catch (Exception e) {}

            if(absolutePath == null)
                continue;

            File tempFile = new File(absolutePath);

            // If the resolved path has full access through java.io.File, a plain file wrapper is
            // used and the flag is false; otherwise the tree wrapper is kept and the flag is true.
            if(tempFile.exists() && tempFile.canRead() && tempFile.canWrite())
            {
                exceptionalPaths.add(new FileItem(DocumentFile.fromFile(tempFile), absolutePath, false));
            }
            else exceptionalPaths.add(new FileItem(dirObject, absolutePath, true));
        }
        // The scan services look exceptions up by binary search, so they are handed on in path
        // order.
        Collections.sort(exceptionalPaths, new Comparator<FileItem>()
        {
            @Override
            public int compare(FileItem item0, FileItem item1)
            {
                return item0.getPath().compareTo(item1.getPath());
            }
        });
        return exceptionalPaths;
    }

    /**
     * Reads the device list file into a map from volume path to URI; when the file does not exist
     * the map is empty, so startScan treats every volume as never granted.
     */
    Map<String, String> loadSavedDeviceMap()
    {
        Map<String, String> devicesDataMap = new HashMap<String, String>(0);

        if(AppPaths.deviceListFile.exists())
        {
            // FileUtils.writeFileText is given a "\n" after every line. String.split drops
            // trailing empty strings, so the final newline yields no empty entry.
            String[] storageDeviceEntries = FileUtils.readFileText(AppPaths.deviceListFile).split("\n");

            for (int i = 0; storageDeviceEntries != null && i < storageDeviceEntries.length; i++)
            {
                String[] pathAndUri = storageDeviceEntries[i].split("><:/:><");

                devicesDataMap.put(pathAndUri[1], pathAndUri[0]);
            }
        }
        return devicesDataMap;
    }

    /**
     * Handles returns from the access-grant picker (107 to 109) and from settings (106); any other
     * code does nothing beyond the superclass call.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);

        switch(reqCode)
        {
            case 107:
            case 108:
            case 109:
                // called for granting permission to a particular storage device
                if(resultCode != RESULT_OK || data == null)
                    break;

                Uri uri = data.getData();

                if(uri == null) break;

                // The grant is made persistable so it survives restarts, which lets a later
                // startScan find the saved tree URI still readable and writable.
                ContentResolver resolver = getContentResolver();

                // Take access permission to the selected device
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // the device tree uri i.e. root of the selected device
                DocumentFile docFile = null;

                try
                {
                    docFile = DocumentFile.fromTreeUri(this, uri);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                if(docFile == null)
                {
                    Toast.makeText(this, R.string.something_wrong_retry_str, Toast.LENGTH_SHORT).show();
                    break;
                }

                String storageRootPath = null;
                // Resolving the tree root to an absolute path allows a direct comparison with the
                // volume path held by the chooser row the user selected.
                try{storageRootPath = PathResolver.resolvePath(this, docFile.getUri(), true);}
                catch (Exception e){e.printStackTrace();}

                if(storageRootPath == null)
                {
                    Toast.makeText(this, R.string.something_wrong_retry_str, Toast.LENGTH_SHORT).show();
                    break;
                }

                // check that expected storage device was selected or not
                if(!storageRootPath.equals(deviceAdapter.getSelectedPath())) // need to select a device, not any of its subfolder
                {
                    AlertDialog.Builder builder;
                    // Example: with /storage/ABCD selected, a pick resolving to /storage/ABCD/DCIM
                    // starts with it and gets the subfolder message; a pick of /storage/WXYZ gets
                    // the wrong-device message. Either way the row stays without access.
                    if(storageRootPath.startsWith(deviceAdapter.getSelectedPath()))
                    {
                        builder = new AlertDialog.Builder(MainActivity.this, dialogThemeRes);
                        builder.setTitle("Error");
                        builder.setMessage(R.string.expected_device_s_subfolder_selected);
                    }
                    else
                    {
                        builder = new AlertDialog.Builder(MainActivity.this, dialogThemeRes);
                        builder.setTitle("Error");
                        builder.setMessage(R.string.expected_device_not_selected_str);
                    }
                    builder.setPositiveButton(R.string.close_str, null);
                    activeDialog = builder.show();
                    break;
                }

                // must need to set permission to this directory
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                // Only a tree with read and write access marks the selected row ready;
                // notifyDataSetChanged redraws the list so the next save press sees it as
                // accessible.
                if(docFile != null && docFile.canRead() && docFile.canWrite())
                {
                    // The row at the adapter's selected position takes the tree URI, which the
                    // save handler then writes to the device list file.
                    deviceAdapter.getItem(deviceAdapter.getSelectedPosition()).setUri(data.getData().toString());
                    deviceAdapter.getItem(deviceAdapter.getSelectedPosition()).setAccessible(true);
                    deviceAdapter.notifyDataSetChanged();
                }
                break;
            // When themeChanged is set on return from settings, the screen restarts so onCreate
            // applies the new style, and the flag is cleared so a later return does not restart it
            // again.
            case 106:
                // appearance changed, restart application
                if(AppPaths.themeChanged)
                {
                    finish();
                    startActivity(new Intent(this, MainActivity.class));
                    AppPaths.themeChanged = false;
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Until the rated flag file exists, back shows a rating prompt instead of leaving. Either
        // button creates the file, so once a button has been pressed back behaves normally.
        if(!AppPaths.ratedFlagFile.exists())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, dialogThemeRes);

            // use custom view for app rating prompt
            builder.setView(getLayoutInflater().inflate(R.layout.ratings_dlg, null));

            builder.setNegativeButton(getString(R.string.close_str), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // no rating will be given, just to assume it is already rated
                    try
                    {
                        AppPaths.ratedFlagFile.createNewFile();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            builder.setPositiveButton(R.string.rate_str, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // to signify ratings is given
                    try
                    {
                        AppPaths.ratedFlagFile.createNewFile();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    // User will be redirected to application play store page

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the Google Play listing for this app's own package id through an
                    // ACTION_VIEW intent.
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    startActivity(intent);
                }
            });
            // Not cancelable, so the prompt can only be left through one of its two buttons, both
            // of which create the flag file.
            builder.setCancelable(false);
            activeDialog = builder.show();
        }
        else super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // fullscreen on older devices
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setTheme must run before setContentView to affect the inflated views; the dialog style
        // is chosen alongside so later AlertDialogs match the same mode.
        if(AppPaths.themeMode != 1)
        {
            setTheme(R.style.AppThemeNoActionBar);
            dialogThemeRes = R.style.AppThemeNoActionBar_DialogStyle;
        }
        else
        {
            setTheme(R.style.DarkAppThemeNoActionBar);
            dialogThemeRes = R.style.DarkAppThemeNoActionBar_DialogStyle;
        }

        setContentView(R.layout.activity_main);

        // The worker thread only posts setup back to the UI thread, so checkPermissionsAndSetup
        // runs after onCreate has returned, with the layout already set.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // run main code in UI thread
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkPermissionsAndSetup();
                    }
                });
            }
        }).start();
    }


    @Override
    protected void onDestroy()
    {
        // Dismisses the last tracked AlertDialog so its window is not left attached to an activity
        // that is being destroyed.
        if(activeDialog != null)
            activeDialog.dismiss();
        super.onDestroy();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Starts false for an empty result, which the platform delivers when the request is
        // interrupted, so that case counts as a refusal.
        boolean allPermissionsGranted = grantResults.length > 0;

        // Example: results [GRANTED, DENIED, GRANTED] turn the value false at the second entry,
        // and it stays false.
        for(int i = 0; i < grantResults.length; i++)
            allPermissionsGranted = allPermissionsGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED;

        if(allPermissionsGranted)
        {
            bindViewsAndListeners();
            populateFeatureCards();
        }
        else
        {
            // The refusal dialog cannot be cancelled: closing finishes the activity, and retrying
            // calls requestPermissionsIfNeeded, which asks again or sets up directly if access was
            // granted meanwhile.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, dialogThemeRes);
            builder.setMessage(R.string.permission_request_str);
            builder.setNegativeButton(R.string.close_app_str, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // close the app
                    finish();
                }
            });
            builder.setPositiveButton(R.string.request_permission_str, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // request for permission again
                    requestPermissionsIfNeeded();
                }
            });
            builder.setCancelable(false);
            activeDialog = builder.show();
        }
    }
}
