package com.zaltetia.ragib.storageorganizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.externalstorage.StorageDocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher does, plays the host's part (permissions, the system picker, the
 * storage documents provider, starting the services that the app started) and waits for the work
 * that the app hands to threads.
 */
class AppTestSupport {

    /** Runs the main looper until the condition holds; the app's threads post back to it. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts LauncherActivity in a fresh process (AppPaths' flags cleared) and waits until its
     * licence check has answered with a dialog.
     */
    static ActivityController<LauncherActivity> startLauncher() {
        AppPaths.duplicateExtractorRunning = AppPaths.emptyContentWiperRunning = AppPaths.thumbnailScannerRunning = AppPaths.corruptedMediaRemoverRunning = AppPaths.themeChanged = false;
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return launcher;
    }

    /**
     * Goes behind the licence check through LauncherActivity's own allow path (its licence
     * callback's b, reached by reflection), which prepares the app's files and starts MainActivity.
     * Returns the intent that the launcher started.
     */
    static Intent passLicence(LauncherActivity launcher) throws Exception {
        Field callbackField = LauncherActivity.class.getDeclaredField("licenseCallback");
        callbackField.setAccessible(true);
        Object callback = callbackField.get(launcher);
        Method allowed = callback.getClass().getDeclaredMethod("b", int.class);
        allowed.setAccessible(true);
        allowed.invoke(callback, 0);
        waitFor(launcher::isFinishing);
        return shadowOf(launcher).getNextStartedActivity();
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The launcher, passed, with MainActivity built from the intent it started, the permissions
     * granted, and waited for until its feature list shows.
     */
    static ActivityController<MainActivity> startMain() throws Exception {
        grantPermissions();
        Intent intent = passLicence(startLauncher().get());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> ((ListView) main.get().findViewById(R.id.feature_list)).getAdapter() != null);
        return main;
    }

    /** Registers the storage documents provider stand-in, as the device has it. */
    static StorageDocumentsProvider documentsProvider() {
        return Robolectric.setupContentProvider(StorageDocumentsProvider.class, StorageDocumentsProvider.AUTHORITY);
    }

    /** The tree URI that the system picker returns for a folder, e.g. "primary:DCIM". */
    static Uri treeUri(String documentId) {
        return DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, documentId);
    }

    /** Answers the activity's last started intent (the system picker) with the picked tree. */
    static void pick(Activity activity, Uri tree) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertNotNull(request);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, tree == null ? null : new Intent().setData(tree));
        idle();
    }

    /** Starts the service that the app last asked to start, with the intent that it sent. */
    static <T extends Service> ServiceController<T> startedService(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Adds a storage volume to the device: "primary" is the external storage directory; any other
     * id is a removable card at /storage/<id>, whose files only the documents provider reaches.
     */
    static StorageVolume addVolume(String id) {
        boolean primary = id.equals("primary");
        StorageVolumeBuilder builder = new StorageVolumeBuilder(id, primary ? Environment.getExternalStorageDirectory() : new File("/storage/" + id),
                primary ? "Internal storage" : "SD card " + id, Process.myUserHandle(), Environment.MEDIA_MOUNTED);
        StorageVolume volume = (primary ? builder.setIsPrimary(true) : builder.setIsRemovable(true).setFsUuid(id)).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(volume);
        return volume;
    }

    /**
     * Opens the scan-type sheet of a feature row (opMode 1 to 3) or damaged-media card (4 to 7) on
     * the main screen, as a tap does.
     */
    static void openScanSheet(MainActivity main, int opMode) {
        if (opMode <= 3) {
            ListView list = main.findViewById(R.id.feature_list);
            list.performItemClick(list.getAdapter().getView(opMode, null, list), opMode, opMode);
        }
        else {
            int[] cards = {R.id.id_scan_damaged_photo, R.id.id_scan_damaged_audio, R.id.id_scan_damaged_video, R.id.id_scan_damaged_apk};
            main.findViewById(cards[opMode - 4]).performClick();
        }
        idle();
    }

    /** Opens the storage-device sheet of a full scan: the scan-type sheet's "full scan". */
    static Dialog deviceSheet(MainActivity main, int opMode) {
        openScanSheet(main, opMode);
        latestDialog().findViewById(R.id.full_scan).performClick();
        idle();
        return latestDialog();
    }

    static void tapGrant(Dialog sheet, int position) {
        ListView list = sheet.findViewById(R.id.device_list);
        list.getAdapter().getView(position, null, list).findViewById(R.id.grant_access_to_device).performClick();
    }

    static void fullScan(MainActivity main, int opMode) {
        fullScan(main, opMode, false);
    }

    /**
     * Runs a full scan of the device's volumes (the primary one when none was added) from the main
     * screen: the scan-type sheet's "full scan", then Save on the storage-device sheet, with
     * "include exceptions" ticked or not.
     */
    static void fullScan(MainActivity main, int opMode, boolean includeExceptions) {
        if (((StorageManager) main.getSystemService(StorageManager.class)).getStorageVolumes().isEmpty())
            addVolume("primary");
        Dialog devices = deviceSheet(main, opMode);
        ((CheckBox) devices.findViewById(R.id.include_exceptions_checkbox)).setChecked(includeExceptions);
        devices.findViewById(R.id.save_devices).performClick();
        idle();
    }

    /**
     * Clicks an item of the popup menu that the activity showed last: Robolectric has no helper
     * for androidx's PopupMenu, so its list is found among the activity's windows.
     */
    static void clickPopupItem(Activity activity, int item) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        listIn(windows.get(windows.size() - 1)).performItemClick(null, item, item);
        idle();
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The activity of the given type that the given one last started, built from its intent. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
