/*
 * Drives the custom-scan flow from the main screen. A scan sheet's "custom scan" opens the
 * storage-device chooser, seeded from the saved default-locations file, and its continue opens the
 * exception chooser, seeded from the exceptions file. That screen's confirm dialog starts the scan
 * service. Helpers write the saved files as tree URIs, press the add icons and answer the system
 * picker, and read back the list rows or the ChooserData extras handed to the next screen or
 * service. Each test starts the app through AppTestSupport.startMain and then registers the
 * documents provider.
 */
package com.zaltetia.ragib.storageorganizer;

import static com.zaltetia.ragib.storageorganizer.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.externalstorage.StorageDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomScanTest {

    /**
     * Kept from main() so tests can make folders under a removable volume's root, which only the
     * provider reaches.
     */
    private static StorageDocumentsProvider provider;

    /**
     * Makes each folder on primary storage and returns one tree URI per line, the form the
     * saved-location files hold; saved("Music") yields the URI for "primary:Music" followed by a
     * newline.
     */
    private static String saved(String... folders) {
        StringBuilder lines = new StringBuilder();
        for (String folder : folders) {
            new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
            lines.append(treeUri("primary:" + folder)).append("\n");
        }
        return lines.toString();
    }

    /**
     * Expected absolute paths under the external storage directory, the form that list rows and
     * handed extras report.
     */
    private static List<String> ext(String... folders) {
        List<String> paths = new ArrayList<>();
        for (String folder : folders)
            paths.add(new File(Environment.getExternalStorageDirectory(), folder).getPath());
        return paths;
    }

    private static MainActivity main() throws Exception {
        MainActivity main = startMain().get();
        provider = documentsProvider();
        return main;
    }

    /**
     * Both saved files are written before the sheet opens, because the tests compare the new
     * screen's rows against them. Custom scan starts the chooser, which started() then builds from
     * the intent.
     */
    private static StorageDeviceChooserActivity chooser(MainActivity main, int opMode, String defaults, String exceptions) {
        FileUtils.writeFileText(AppPaths.defaultLocationsFile, defaults);
        FileUtils.writeFileText(AppPaths.exceptionLocationsFile, exceptions);
        openScanSheet(main, opMode);
        latestDialog().findViewById(R.id.custom_scan).performClick();
        idle();
        return started(main, StorageDeviceChooserActivity.class);
    }

    /**
     * Continue on the storage chooser starts the exception chooser, carrying the chosen folders in
     * its intent.
     */
    private static ExceptionChooserActivity exceptions(StorageDeviceChooserActivity chooser) {
        chooser.findViewById(R.id.directory_chooser_continue).performClick();
        return started(chooser, ExceptionChooserActivity.class);
    }

    /**
     * The two screens use different add-icon ids. pick() answers the picker request that the tap
     * started, with no data when the tree is null.
     */
    private static void add(Activity screen, Uri tree) {
        screen.findViewById(screen instanceof ExceptionChooserActivity ? R.id.exception_chooser_add_icon : R.id.directory_chooser_add_icon).performClick();
        pick(screen, tree);
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(screen instanceof ExceptionChooserActivity ? R.id.exception_chooser_dir_list : R.id.directory_chooser_dir_list);
    }

    private static List<String> rows(Activity screen) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list(screen).getAdapter().getCount(); i++)
            paths.add(((FileItem) list(screen).getAdapter().getItem(i)).getPath());
        return paths;
    }

    /**
     * The extra is a serialized ChooserData, and only its entries' paths are compared.
     */
    private static List<String> handed(Intent intent, String extra) {
        List<String> paths = new ArrayList<>();
        for (FileItem item : ((ChooserData) intent.getSerializableExtra(extra)).entries)
            paths.add(item.getPath());
        return paths;
    }

    /**
     * Returns the confirm dialog so a caller can check whether it is still showing after the
     * button.
     */
    private static AlertDialog confirm(ExceptionChooserActivity screen, int button) {
        screen.findViewById(R.id.exception_chooser_continue).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    /** Job 1: the chooser opens with the saved default folders and adds a picked folder by path, or by tree when its path is unusable. */
    @Test
    public void chooserOpensWithDefaultsAndAddsPickedFolders() throws Exception {
        // Opened for op mode 1 with "Music" saved as the only default and no exceptions.
        StorageDeviceChooserActivity chooser = chooser(main(), 1, saved("Music"), "");
        assertEquals(ext("Music"), rows(chooser));
        new File(Environment.getExternalStorageDirectory(), "Movies").mkdirs();
        add(chooser, treeUri("primary:Movies"));
        // The Docs folder exists only under the provider's root for the new volume. It is listed
        // as /storage/ABCD-1234/Docs but kept as a tree URI.
        addVolume("ABCD-1234");
        new File(provider.volumeRoot("ABCD-1234"), "Docs").mkdirs();
        add(chooser, treeUri("ABCD-1234:Docs"));
        List<String> expected = ext("Music", "Movies");
        expected.add("/storage/ABCD-1234/Docs");
        assertEquals(expected, rows(chooser));
        DirectoryAdapter adapter = (DirectoryAdapter) list(chooser).getAdapter();
        // Movies on primary storage resolves to a usable path, so it is stored by path; the
        // removable volume's Docs is stored by tree.
        assertFalse(adapter.getItem(1).isTreeUri());
        assertTrue(adapter.getItem(2).isTreeUri());
    }

    /** Job 2: continue hands the folders and op mode on; the exception chooser opens with the saved exceptions and adds a picked one. */
    @Test
    public void continueOpensExceptionChooserWithDefaults() throws Exception {
        ExceptionChooserActivity exceptions = exceptions(chooser(main(), 3, saved("Music"), saved("Music/Cache")));
        assertEquals(ext("Music"), handed(exceptions.getIntent(), "StorageChooserData"));
        // ChooserData.count carries the op mode chosen on the main screen, 3 here.
        assertEquals(3, ((ChooserData) exceptions.getIntent().getSerializableExtra("StorageChooserData")).count);
        assertEquals(ext("Music/Cache"), rows(exceptions));
        new File(Environment.getExternalStorageDirectory(), "Podcasts").mkdirs();
        add(exceptions, treeUri("primary:Podcasts"));
        assertEquals(ext("Music/Cache", "Podcasts"), rows(exceptions));
    }

    /** Job 3: No stays; Yes starts the chosen scan's service with both lists, sets its running flag and closes both screens. */
    @Test
    public void confirmStartsChosenScanAndClosesBothScreens() throws Exception {
        // Indexed by mode - 1: modes 1 to 3 each have their own service, and the four
        // damaged-media modes 4 to 7 all use CorruptedMediaRemoverService.
        List<Class<?>> services = Arrays.asList(DuplicateContentExtractorService.class, EmptyContentWiperService.class, ThumbnailScannerService.class,
                CorruptedMediaRemoverService.class, CorruptedMediaRemoverService.class, CorruptedMediaRemoverService.class, CorruptedMediaRemoverService.class);
        MainActivity main = main();
        for (int mode = 1; mode <= 7; mode++) {
            // Every flag is reset on each pass, because the check below expects exactly one of
            // them to be true.
            AppPaths.duplicateExtractorRunning = AppPaths.emptyContentWiperRunning = AppPaths.thumbnailScannerRunning = AppPaths.corruptedMediaRemoverRunning = false;
            StorageDeviceChooserActivity chooser = chooser(main, mode, saved("Music"), saved("Music/Cache"));
            ExceptionChooserActivity exceptions = exceptions(chooser);
            // No comes first: the dialog and the screen stay, and no service has been started yet.
            AlertDialog dialog = confirm(exceptions, DialogInterface.BUTTON_NEGATIVE);
            assertFalse(dialog.isShowing() || exceptions.isFinishing());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            confirm(exceptions, DialogInterface.BUTTON_POSITIVE);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(services.get(mode - 1).getName(), service.getComponent().getClassName());
            assertEquals(ext("Music"), handed(service, "StorageChooserData"));
            assertEquals(ext("Music/Cache"), handed(service, "ExceptionChooserData"));
            // The media type is sent only for modes 4 to 7, as the mode number in text, e.g. mode
            // 5 gives "5".
            assertEquals(mode < 4 ? null : "" + mode, service.getStringExtra("media_type_id"));
            boolean[] flags = {AppPaths.duplicateExtractorRunning, AppPaths.emptyContentWiperRunning, AppPaths.thumbnailScannerRunning, AppPaths.corruptedMediaRemoverRunning};
            // Math.min(mode, 4) - 1 maps modes 1 to 3 onto flags 0 to 2 and every mode from 4 up
            // onto flag 3; mode 6 gives min 4, so index 3.
            for (int i = 0; i < 4; i++)
                assertEquals(i == Math.min(mode, 4) - 1, flags[i]);
            assertTrue(exceptions.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(exceptions).getResultCode());
            // Feeds the exception screen's RESULT_OK back to the storage chooser, which then
            // finishes as well.
            shadowOf(chooser).receiveResult(exceptions.getIntent(), Activity.RESULT_OK, null);
            assertTrue(chooser.isFinishing());
        }
    }

    /** Rule: nested folders fold into their outermost in both lists handed on, whichever comes first; a sibling sharing a prefix stays. */
    @Test
    public void nestedFoldersFoldIntoOutermost() throws Exception {
        // Music/Rock is saved before Music and Music/Cache/Old before Music/Cache, so folding must
        // not depend on order. MusicOld and Music/CacheOld share a text prefix without being
        // nested, so they stay.
        ExceptionChooserActivity exceptions = exceptions(chooser(main(), 1, saved("Music/Rock", "Music", "Movies", "MusicOld"), saved("Podcasts", "Music/Cache/Old", "Music/Cache", "Music/CacheOld")));
        // The storage list comes out with Music where Music/Rock stood, followed by Movies and
        // MusicOld.
        assertEquals(ext("Music", "Movies", "MusicOld"), handed(exceptions.getIntent(), "StorageChooserData"));
        confirm(exceptions, DialogInterface.BUTTON_POSITIVE);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The exception list is only checked on the service intent, where it reads Music/Cache,
        // Music/CacheOld, Podcasts.
        assertEquals(ext("Music/Cache", "Music/CacheOld", "Podcasts"), handed(service, "ExceptionChooserData"));
    }

    /** Rule: on both screens a folder picked again says "already added" and an unusable pick says "not valid", adding nothing. */
    @Test
    public void repeatedOrUnusablePicksAreRefused() throws Exception {
        // Music is saved in both files, so each screen starts with that one row.
        StorageDeviceChooserActivity chooser = chooser(main(), 1, saved("Music"), saved("Music"));
        // This folder is made under a root for a volume that is never added to the storage
        // manager, and the test expects the pick to be refused as not valid.
        new File(provider.volumeRoot("EEEE-0000"), "Docs").mkdirs();
        // Index 0 repeats Music. The rest are a missing folder, the unadded volume, an authority
        // other than the storage provider's, and a cancelled pick with no data.
        Uri[] picks = {treeUri("primary:Music"), treeUri("primary:Missing"), treeUri("EEEE-0000:Docs"),
                DocumentsContract.buildTreeDocumentUri("com.example.none", "primary:Music"), null};
        // The exception screen is opened from the same chooser, which still holds Music, so its
        // continue passes.
        for (Activity screen : new Activity[] {chooser, exceptions(chooser)}) {
            for (int i = 0; i < picks.length; i++) {
                add(screen, picks[i]);
                // Only the first pick gives "already added"; every other pick gives "not valid".
                assertEquals(screen.getString(i == 0 ? R.string.folder_already_added_toast : R.string.directory_not_valid_str), ShadowToast.getTextOfLatestToast());
                assertEquals(ext("Music"), rows(screen));
            }
        }
    }

    /** Rule: on both screens help shows its dialog and a row's remove button drops it; continue with no folder asks for one. */
    @Test
    public void helpRemoveAndEmptyContinue() throws Exception {
        StorageDeviceChooserActivity chooser = chooser(main(), 1, saved("Music"), saved("Music/Cache"));
        // The remove step leaves the chooser empty, so the continue tap below is refused with a
        // toast and starts nothing.
        checkHelpAndRemove(chooser, R.id.directory_chooser_help, R.string.directory_chooser_help_str);
        chooser.findViewById(R.id.directory_chooser_continue).performClick();
        assertEquals(chooser.getString(R.string.select_at_least_one_folder_str), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chooser).getNextStartedActivity());
        // Music is re-added so that continue can open the exception screen for the same check.
        add(chooser, treeUri("primary:Music"));
        checkHelpAndRemove(exceptions(chooser), R.id.exception_chooser_help, R.string.exception_chooser_help_str);
    }

    /**
     * Expects exactly one row. Both screens use the same remove-button id in their rows, and
     * removing row 0 must leave none.
     */
    private static void checkHelpAndRemove(Activity screen, int help, int message) {
        screen.findViewById(help).performClick();
        idle();
        assertEquals(screen.getString(message), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        ListView list = list(screen);
        list.getAdapter().getView(0, null, list).findViewById(R.id.directory_chooser_dir_remove_btn).performClick();
        assertEquals(0, list.getAdapter().getCount());
    }
}
