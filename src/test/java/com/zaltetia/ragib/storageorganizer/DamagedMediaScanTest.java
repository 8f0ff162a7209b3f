/*
 * Runs the four damaged-media cards (op modes 4 to 7: image, audio, video, APK) end to end.
 * mediaOnDevice places one readable file per type plus three zero-filled files of 100, 200 and 300
 * bytes. scan runs a full scan through the started CorruptedMediaRemoverService and waits for its
 * notification. found reads the JSON result file, and further tests check the walk's folder rules,
 * an empty scan, and the results screen's select, delete and finish path.
 */
package com.zaltetia.ragib.storageorganizer;

import static com.zaltetia.ragib.storageorganizer.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class DamagedMediaScanTest {

    /**
     * Indexed by op mode - 4, e.g. mode 6 gives "mp4".
     */
    private static final String[] EXT = {"jpg", "mp3", "mp4", "apk"};

    /**
     * Writes a zero-filled file of the given size, making parent folders first.
     */
    private static File put(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static void mediaOnDevice() throws Exception {
        // With invalid image data refused, Robolectric's bitmap decoding fails on the zero-filled
        // images instead of accepting them.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, 1), "png", put("good.png", 0));
        // Only the good audio and video get player info (1000 ms duration), so only they prepare;
        // the zero-filled ones have none.
        for (String name : new String[]{"good.mp3", "good.mp4"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(put(name, 50))), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Robolectric's test config names its resource APK, which is copied in as a readable
        // good.apk.
        Properties config = new Properties();
        config.load(DamagedMediaScanTest.class.getResourceAsStream("/com/android/tools/test_config.properties"));
        Files.copy(new File(config.getProperty("android_resource_apk")).toPath(), put("good.apk", 0).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Sizes are chosen so the largest-first order is Sub/big, mid, small, with one file in a
        // subfolder to show the walk goes down.
        for (String ext : EXT) {
            put("small." + ext, 100);
            put("Sub/big." + ext, 300);
            put("mid." + ext, 200);
        }
    }

    /**
     * Waits for both the running flag to clear and the notification title to leave "scanning", so
     * the result file is already written.
     */
    private static ServiceController<CorruptedMediaRemoverService> scan(MainActivity main, int type, boolean exceptions) {
        fullScan(main, type, exceptions);
        ServiceController<CorruptedMediaRemoverService> service = startedService(CorruptedMediaRemoverService.class);
        waitFor(() -> !AppPaths.corruptedMediaRemoverRunning && !title(service).equals(main.getString(R.string.scanning_str)));
        return service;
    }

    private static String title(ServiceController<CorruptedMediaRemoverService> service) {
        return shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Checks that the stored count equals the op mode, then strips the storage root and its
     * separator from each path, e.g. <root>/Sub/big.jpg becomes "Sub/big.jpg".
     */
    private static List<String> found(int type) {
        ItemListHolder holder = new com.google.gson.Gson().fromJson(FileUtils.readFileText(AppPaths.corruptedMediaResultFile), ItemListHolder.class);
        assertEquals(type, holder.count);
        List<String> paths = new ArrayList<>();
        for (FileItem item : holder.items)
            paths.add(item.getPath().substring(Environment.getExternalStorageDirectory().getPath().length() + 1));
        return paths;
    }

    /**
     * The good.* files must not appear, so the result holds exactly the three zero-filled files of
     * the chosen type, largest first.
     */
    private static MainActivity findsDamaged(int type) throws Exception {
        MainActivity main = startMain().get();
        addVolume("primary");
        mediaOnDevice();
        ServiceController<CorruptedMediaRemoverService> service = scan(main, type, false);
        String ext = EXT[type - 4];
        assertEquals(List.of("Sub/big." + ext, "mid." + ext, "small." + ext), found(type));
        assertEquals("Found 3 Files", title(service));
        return main;
    }

    /** The files under the folder that this process still holds open. */
    private static List<String> openUnder(File dir) throws Exception {
        List<String> open = new ArrayList<>();
        File[] fds = new File("/proc/self/fd").listFiles();
        for (int i = 0; fds != null && i < fds.length; i++) {
            try {
                String target = Files.readSymbolicLink(fds[i].toPath()).toString();
                if (target.startsWith(dir.getCanonicalPath()))
                    open.add(target);
            } catch (Exception closedMeanwhile) {
            }
        }
        return open;
    }

    /** Job: the image card finds images that do not decode, largest first, and keeps none of them open. */
    @Test
    public void imageCardFindsUndecodableImages() throws Exception {
        findsDamaged(4);
        // A scan that leaves a decoder stream unclosed would show up here as a path under storage.
        assertEquals(List.of(), openUnder(Environment.getExternalStorageDirectory()));
    }

    /** Job: the audio card finds audio the media player cannot prepare. */
    @Test
    public void audioCardFindsUnplayableAudio() throws Exception {
        findsDamaged(5);
    }

    /** Job: the video card finds video the media player cannot prepare. */
    @Test
    public void videoCardFindsUnplayableVideo() throws Exception {
        findsDamaged(6);
    }

    /** Job: the APK card finds APKs whose package info cannot be read. */
    @Test
    public void apkCardFindsUnreadableApks() throws Exception {
        findsDamaged(7);
    }

    /** Rule: hidden folders only with the hidden setting, Android folders only with the Android setting, excepted folders never. */
    @Test
    public void walkSkipsHiddenAndroidAndExceptedFoldersUnlessAllowed() throws Exception {
        MainActivity main = startMain().get();
        addVolume("primary");
        // The provider is registered before the scan reads the exception location, which is saved
        // as a tree URI.
        documentsProvider();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        put("Android/data/a.jpg", 100);
        put(".hid/b.jpg", 200);
        put("Skip/c.jpg", 300);
        FileUtils.writeFileText(AppPaths.exceptionLocationsFile, treeUri("primary:Skip").toString());
        // First pass: Android folders allowed, hidden folders not, and "include exceptions" ticked
        // so Skip is excluded; only the Android file remains.
        FileUtils.writeFileText(AppPaths.scanAndroidPref, "1");
        scan(main, 4, true);
        assertEquals(List.of("Android/data/a.jpg"), found(4));

        // Second pass flips the two settings and leaves exceptions out, so Skip (300 bytes) and
        // .hid (200 bytes) are found largest first while Android/data is now skipped.
        FileUtils.writeFileText(AppPaths.scanAndroidPref, "0");
        FileUtils.writeFileText(AppPaths.scanHiddenPref, "1");
        scan(main, 4, false);
        assertEquals(List.of("Skip/c.jpg", ".hid/b.jpg"), found(4));
    }

    /** Rule: a scan that finds nothing says so and removes an old result. */
    @Test
    public void nothingFoundRemovesOldResult() throws Exception {
        MainActivity main = startMain().get();
        addVolume("primary");
        put("a.jpg", 100);
        // An old result is planted, and the APK scan (mode 7) finds no APKs at all, so it must be
        // deleted.
        FileUtils.writeFileText(AppPaths.corruptedMediaResultFile, "old");
        ServiceController<CorruptedMediaRemoverService> service = scan(main, 7, false);
        assertEquals(main.getString(R.string.scan_complete_str), title(service));
        assertEquals(main.getString(R.string.corrupted_media_not_found_str),
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(AppPaths.corruptedMediaResultFile.exists());
    }

    /** Job: the results screen lists, selects and deletes the found files, counts failures and Finish drops the result. */
    @Test
    public void resultScreenSelectsDeletesAndFinishes() throws Exception {
        MainActivity main = findsDamaged(4);
        ((View) main.findViewById(R.id.id_scan_damaged_photo).getParent()).findViewById(R.id.last_scan_result).performClick();
        CorruptedMediaRemoverResultActivity screen = started(main, CorruptedMediaRemoverResultActivity.class);
        ListView list = screen.findViewById(R.id.result_items_list);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // An unselected row shows the broken-image icon, its size in both forms, and its full path
        // as the description.
        assertEquals(R.drawable.broken_image, shadowOf(((ImageView) row.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("300 Bytes (300 Bytes)", text(row, R.id.item_size));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Sub/big.jpg").getPath(), text(row, R.id.item_desc));

        // Delete with nothing selected only toasts.
        screen.findViewById(R.id.delete).performClick();
        assertEquals(screen.getString(R.string.select_to_dlt_prompt), ShadowToast.getTextOfLatestToast());
        SelectableItemAdapter adapter = (SelectableItemAdapter) list.getAdapter();
        // Select/deselect-all toggles: the first tap selects all 3, the second clears them.
        screen.findViewById(R.id.sel_desel_all).performClick();
        assertEquals(3, adapter.getSelectedCount());
        screen.findViewById(R.id.sel_desel_all).performClick();
        assertEquals(0, adapter.getSelectedCount());
        // Position 2 is tapped twice and so ends unselected, leaving Sub/big.jpg and mid.jpg
        // selected, a count of 2.
        for (int position : new int[]{0, 1, 2, 2})
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals(2, adapter.getSelectedCount());
        assertEquals(R.drawable.selected_icon, shadowOf(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());

        // mid.jpg is removed beforehand so that its deletion fails, giving "Deleted 1 File
        // [failed: 1]".
        new File(Environment.getExternalStorageDirectory(), "mid.jpg").delete();
        screen.findViewById(R.id.delete).performClick();
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The progress dialog's root is captured once, since later dialogs could change what
        // latestDialog returns while waiting.
        View progress = latestDialog().findViewById(R.id.finish_btn).getRootView();
        waitFor(() -> progress.findViewById(R.id.finish_btn).getVisibility() == View.VISIBLE);
        assertEquals("Deleted 1 File [failed: 1]", text(progress, R.id.file_name));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Sub/big.jpg").exists());
        // small.jpg was never selected, so it survives.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "small.jpg").exists());

        // Finish drops the result file and closes the screen.
        progress.findViewById(R.id.finish_btn).performClick();
        assertFalse(AppPaths.corruptedMediaResultFile.exists());
        assertTrue(screen.isFinishing());
    }
}
