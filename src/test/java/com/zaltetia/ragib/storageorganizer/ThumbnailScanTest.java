/*
 * Robolectric tests of the thumbnail-cache scan and its results screen. Each test writes
 * zero-filled files under external storage and starts feature 3's full scan from the main screen.
 * It waits for AppPaths.thumbnailScannerRunning to clear and for the foreground notification to
 * leave "Scanning...". It then reads the JSON list in thumbnailListFile through Gson. The results
 * screen is opened from feature row 3's last-result link and driven through selection, deletion
 * and Finish.
 */
package com.zaltetia.ragib.storageorganizer;

import static com.zaltetia.ragib.storageorganizer.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailScanTest {

    /**
     * Writes size zero bytes, creating any missing parent folders; size is what the results report
     * and sort on.
     */
    private static File put(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private static ServiceController<ThumbnailScannerService> scan(MainActivity main, boolean exceptions) {
        fullScan(main, 3, exceptions);
        // The running flag must already be set once fullScan returns, before the started service
        // is fetched.
        assertTrue(AppPaths.thumbnailScannerRunning);
        return startedService(ThumbnailScannerService.class);
    }

    private static String finalTitle(ServiceController<ThumbnailScannerService> service) {
        // The wait also needs the title to change, since the notification can still read
        // "Scanning..." after the flag clears. The result joins the title and text, for example
        // "Found 3 Files" + ": " + "Tap to see details".
        waitFor(() -> !AppPaths.thumbnailScannerRunning && !title(service).equals("Scanning..."));
        return title(service) + ": " + shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static String title(ServiceController<ThumbnailScannerService> service) {
        // String.valueOf turns a missing title into "null", so the equals check in the wait cannot
        // throw.
        return String.valueOf(shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static List<String> found() {
        List<String> names = new ArrayList<>();
        // Each saved item becomes "name size", kept in the order the list file stores them.
        for (FileItem item : new Gson().fromJson(FileUtils.readFileText(AppPaths.thumbnailListFile), ThumbnailListHolder.class).items)
            names.add(item.getName() + " " + item.getSize());
        return names;
    }

    private static ThumbnailScanResultActivity openResults(MainActivity main) {
        ListView list = main.findViewById(R.id.feature_list);
        // A fresh view of feature row 3 is built and its last-result link clicked, which must
        // start the results screen.
        list.getAdapter().getView(3, null, list).findViewById(R.id.last_scan_result).performClick();
        return started(main, ThumbnailScanResultActivity.class);
    }

    /** Job 1: the scan started from the main screen collects .thumbdata files largest first and says how many. */
    @Test
    public void scanFindsThumbnailFilesLargestFirst() throws Exception {
        MainActivity main = startMain().get();
        put("DCIM/.thumbnails/.thumbdata3--1967290299", 300);
        put(".thumbdata4-9", 500);
        put(".cache/.thumbdata5", 100);
        put("Android/data/app/.thumbdata6", 900);
        put("DCIM/photo.jpg", 700);
        put("DCIM/thumbdata7", 800);
        // Only names starting ".thumbdata" count, and Android folders are not walked by default.
        // photo.jpg and thumbdata7 (no leading dot) are not matched, but the file under .cache is
        // found.
        assertEquals("Found 3 Files: Tap to see details", finalTitle(scan(main, false)));
        // Sizes 500, 300 and 100 give the largest-first order.
        assertEquals(List.of(".thumbdata4-9 500", ".thumbdata3--1967290299 300", ".thumbdata5 100"), found());
    }

    /** Rule: ticked exception folders are skipped, and Android folders are walked once that setting is on. */
    @Test
    public void scanSkipsExceptionsAndWalksAndroidWhenSet() throws Exception {
        MainActivity main = startMain().get();
        documentsProvider();
        // DCIM is saved as an exception folder as a tree URI line, and Android folder scanning is
        // switched on.
        FileUtils.writeFileText(AppPaths.exceptionLocationsFile, treeUri("primary:DCIM") + "\n");
        FileUtils.writeFileText(AppPaths.scanAndroidPref, "1");
        put("DCIM/.thumbnails/.thumbdata1", 300);
        put("Android/data/app/.thumbdata2", 200);
        put("Movies/.thumbdata3", 100);
        // The DCIM file is skipped and the Android one is found, leaving two.
        assertEquals("Found 2 Files: Tap to see details", finalTitle(scan(main, true)));
        assertEquals(List.of(".thumbdata2 200", ".thumbdata3 100"), found());
    }

    /** Rule: a scan that finds one file says so in the singular, and one that finds none drops the old result. */
    @Test
    public void scanWithoutResultLeavesNoResultFile() throws Exception {
        MainActivity main = startMain().get();
        File thumb = put("DCIM/.thumbdata1", 10);
        assertEquals("Found 1 File: Tap to see details", finalTitle(scan(main, false)));
        // With the only match deleted, the next scan finds nothing, and the earlier list file must
        // be gone.
        assertTrue(thumb.delete());
        assertEquals("Scan complete: No thumbnail cache files found", finalTitle(scan(main, false)));
        assertFalse(AppPaths.thumbnailListFile.exists());
    }

    /** Job 2: the results screen lists the found files, selects them all, deletes them with progress and Finish drops the result. */
    @Test
    public void resultScreenDeletesSelectedFiles() throws Exception {
        MainActivity main = startMain().get();
        File big = put("DCIM/.thumbnails/.thumbdata3--1967290299", 2048);
        File small = put(".thumbdata4", 1);
        finalTitle(scan(main, false));
        ThumbnailScanResultActivity results = openResults(main);
        ListView list = results.findViewById(R.id.result_items_list);
        View row = list.getAdapter().getView(0, null, list);
        // Row text is title, size in both KB and bytes (2048 gives "2.0 KB (2048 Bytes)"), and the
        // file's full path as the description.
        assertEquals(".thumbdata3--1967290299 2.0 KB (2048 Bytes) " + big.getPath(),
                text(row, R.id.item_title) + " " + text(row, R.id.item_size) + " " + text(row, R.id.item_desc));
        // A one-byte file uses the singular in both parts of the size.
        assertEquals("1 Byte (1 Byte)", text(list.getAdapter().getView(1, null, list), R.id.item_size));

        results.findViewById(R.id.sel_desel_all).performClick();
        results.findViewById(R.id.delete).performClick();
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        View progress = latestDialog().findViewById(R.id.finish_btn);
        // The dialog's finish button turning visible marks the end of the deletion.
        waitFor(() -> progress.getVisibility() == View.VISIBLE);
        assertEquals("Deleted 2 Files [failed: 0]", text(latestDialog().getWindow().getDecorView(), R.id.file_name));
        assertFalse(big.exists() || small.exists());
        progress.performClick();
        // Finish drops the saved result and closes the results screen.
        assertFalse(AppPaths.thumbnailListFile.exists());
        assertTrue(results.isFinishing());
    }

    /** Rule: rows and select-all toggle, Delete with nothing selected asks to select, failures are counted, an empty list has nothing to select. */
    @Test
    public void resultScreenSelectionAndFailures() throws Exception {
        MainActivity main = startMain().get();
        File first = put(".thumbdata1", 20);
        put(".thumbdata2", 10);
        finalTitle(scan(main, false));
        ThumbnailScanResultActivity results = openResults(main);
        ListView list = results.findViewById(R.id.result_items_list);
        StorageItemAdapter adapter = (StorageItemAdapter) list.getAdapter();
        // An item click with no view toggles that row alone; the second click clears it again.
        list.performItemClick(null, 1, 1);
        assertTrue(adapter.isSelected(1) && !adapter.isSelected(0));
        list.performItemClick(null, 1, 1);
        // Select-all toggles: the first tap selects both rows, the second clears them.
        results.findViewById(R.id.sel_desel_all).performClick();
        assertEquals(2, adapter.getSelectedCount());
        results.findViewById(R.id.sel_desel_all).performClick();
        assertEquals(0, adapter.getSelectedCount());
        results.findViewById(R.id.delete).performClick();
        assertEquals("Select something to delete", ShadowToast.getTextOfLatestToast());

        list.performItemClick(null, 0, 0);
        // The file is removed behind the list's back, so deleting its row fails and is counted
        // under failed, with the singular word even for zero deleted.
        assertTrue(first.delete());
        results.findViewById(R.id.delete).performClick();
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        View finish = latestDialog().findViewById(R.id.finish_btn);
        waitFor(() -> finish.getVisibility() == View.VISIBLE);
        assertEquals("Deleted 0 File [failed: 1]", text(latestDialog().getWindow().getDecorView(), R.id.file_name));

        // Writing an empty holder makes the reopened results screen show its empty indicator.
        FileUtils.writeFileText(AppPaths.thumbnailListFile, new Gson().toJson(new ThumbnailListHolder(new ArrayList<>())));
        results = openResults(main);
        assertEquals("Nothing here", text(results.getWindow().getDecorView(), R.id.empty_indicator));
        results.findViewById(R.id.sel_desel_all).performClick();
        assertEquals("Nothing to select", ShadowToast.getTextOfLatestToast());
    }
}
