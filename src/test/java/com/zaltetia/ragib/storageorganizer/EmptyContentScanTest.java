/*
 * Robolectric tests for the empty-content scan (operation mode 2) and its results screen. make
 * creates empty folders or files of a given length under external storage, and scan runs the
 * service and waits for its final notification. listed then looks for an entry's path in the JSON
 * result file. The results tests open the screen from feature row 2, select per tab, and delete
 * through a confirm dialog followed by a progress dialog.
 */
package com.zaltetia.ragib.storageorganizer;

import static com.zaltetia.ragib.storageorganizer.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EmptyContentScanTest {

    /**
     * A negative bytes value makes a folder; otherwise a file of that many "x" characters is
     * written, so 0 gives a zero-byte file.
     */
    private static File make(String rel, int bytes) {
        File f = new File(Environment.getExternalStorageDirectory(), rel);
        f.getParentFile().mkdirs();
        if (bytes < 0)
            f.mkdirs();
        else
            FileUtils.writeFileText(f, "x".repeat(bytes));
        return f;
    }

    /**
     * Matches the whole JSON pair including the closing quote, so "F" does not match the entry for
     * "F/G".
     */
    private static boolean listed(String rel) {
        return FileUtils.readFileText(AppPaths.emptyContentResultFile).contains("\"path\":\"" + new File(Environment.getExternalStorageDirectory(), rel).getPath() + "\"");
    }

    private static ServiceController<EmptyContentWiperService> start(MainActivity main, boolean exceptions) {
        fullScan(main, 2, exceptions);
        return startedService(EmptyContentWiperService.class);
    }

    /**
     * Waits for the running flag to clear and then for a title other than the scanning text, and
     * returns that final notification.
     */
    private static Notification scan(MainActivity main, boolean exceptions) {
        EmptyContentWiperService service = start(main, exceptions).get();
        waitFor(() -> !AppPaths.emptyContentWiperRunning);
        String scanning = main.getString(R.string.scanning_str);
        waitFor(() -> !scanning.equals(title(shadowOf(service).getLastForegroundNotification())));
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static EmptyContentWipeResultActivity openResult(MainActivity main) {
        ListView list = main.findViewById(R.id.feature_list);
        list.getAdapter().getView(2, null, list).findViewById(R.id.last_scan_result).performClick();
        return started(main, EmptyContentWipeResultActivity.class);
    }

    /**
     * Passes a real row view with the position, then idles so the UI work from the click has run.
     */
    private static void tap(ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    /**
     * True only for the exact green SRC_ATOP tint shown when everything in the current tab is
     * selected.
     */
    private static boolean green(ImageButton b) {
        return new PorterDuffColorFilter(Color.parseColor("#0EA77F"), PorterDuff.Mode.SRC_ATOP).equals(b.getColorFilter());
    }

    /**
     * Confirms deletion and waits for Finish to appear; the summary is read from the file_name
     * view that shares Finish's parent.
     */
    static String deleteAll(EmptyContentWipeResultActivity result) {
        result.findViewById(R.id.delete).performClick();
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        View finish = latestDialog().findViewById(R.id.finish_btn);
        waitFor(() -> finish.getVisibility() == View.VISIBLE);
        return text((View) finish.getParent(), R.id.file_name);
    }

    /** Job 1: the scan lists zero-byte files and folders holding only empty content, saves them and reports the counts. */
    @Test
    public void scanFindsEmptyFoldersAndFilesAndReportsThem() throws Exception {
        MainActivity main = startMain().get();
        make("E", -1);
        make("F/G", -1);
        // F holds only the empty folder G and the zero-byte z, so F itself counts as empty; H
        // holds a 3-byte file, so only H/b is listed from it.
        make("F/z", 0);
        make("H/a", 3);
        make("H/b", 0);
        // 3 folders (E, F, F/G) and 2 files (F/z, H/b).
        assertEquals("Found 3 Folders & 2 Files", title(scan(main, false)));
        assertTrue(listed("E") && listed("F") && listed("F/G") && listed("F/z") && listed("H/b"));
        assertFalse(listed("H") || listed("H/a"));
    }

    /** Rules: hidden entries and Android folders count as content and are not listed unless their setting is on; nothing found removes an old result. */
    @Test
    public void hiddenAndAndroidEntriesCountAsContentUnlessTheirSettingIsOn() throws Exception {
        MainActivity main = startMain().get();
        // P holds only a hidden zero-byte file, .Q is a hidden empty folder, and A holds only an
        // empty Android folder.
        make("P/.h", 0);
        make(".Q", -1);
        make("A/Android", -1);
        // A stale result file that must be deleted when nothing is found.
        FileUtils.writeFileText(AppPaths.emptyContentResultFile, "old");
        Notification off = scan(main, false);
        assertEquals(main.getString(R.string.no_empty_content_found_str), String.valueOf(off.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertFalse(AppPaths.emptyContentResultFile.exists());
        FileUtils.writeFileText(AppPaths.scanHiddenPref, "1");
        FileUtils.writeFileText(AppPaths.scanAndroidPref, "1");
        // With both settings on, P, .Q, A and A/Android are the folders and P/.h is the file;
        // counts above one take the plural, giving 4 Folders but 1 File.
        assertEquals("Found 4 Folders & 1 File", title(scan(main, false)));
        assertTrue(listed("P") && listed("P/.h") && listed(".Q") && listed("A") && listed("A/Android"));
    }

    /** Rule: an excluded folder is not entered and keeps its parent from counting as empty. */
    @Test
    public void excludedFolderIsNotEnteredAndKeepsParentFromCountingEmpty() throws Exception {
        documentsProvider();
        MainActivity main = startMain().get();
        // P holds the excluded X, which contains a zero-byte file, and the empty E; the exception
        // is a tree URI on the primary volume.
        make("P/X/z", 0);
        make("P/E", -1);
        FileUtils.writeFileText(AppPaths.exceptionLocationsFile, treeUri("primary:P/X") + "\n");
        // Only P/E counts; the text keeps the singular for 0 as well as for 1.
        assertEquals("Found 1 Folder & 0 File", title(scan(main, true)));
        assertTrue(listed("P/E"));
        assertFalse(listed("P") || listed("P/X") || listed("P/X/z"));
    }

    /** Job 2: the results screen shows both tabs, deletes the selected entries with progress and Finish drops the result. */
    @Test
    public void resultScreenDeletesSelectedAndFinishDropsResult() throws Exception {
        MainActivity main = startMain().get();
        // Two empty folders, one zero-byte file, and a 2-byte file that must survive.
        File e = make("E", -1), g = make("G", -1), z = make("H/z", 0), a = make("H/a", 2);
        scan(main, false);
        EmptyContentWipeResultActivity result = openResult(main);
        TabLayout tabs = result.findViewById(R.id.result_tab);
        assertEquals("Folder (2)", tabs.getTabAt(0).getText().toString());
        assertEquals("File (1)", tabs.getTabAt(1).getText().toString());
        // Selects all on the Folder tab, then the single row on the File tab, so all three empty
        // entries get deleted.
        result.findViewById(R.id.sel_desel_all).performClick();
        tabs.getTabAt(1).select();
        idle();
        tap(result.findViewById(R.id.result_items_list), 0);
        assertEquals("Deleted 2 Folders & 1 File [failed: 0]", deleteAll(result));
        assertFalse(e.exists() || g.exists() || z.exists());
        assertTrue(a.exists());
        latestDialog().findViewById(R.id.finish_btn).performClick();
        assertFalse(AppPaths.emptyContentResultFile.exists());
        assertTrue(result.isFinishing());
    }

    /** Rules of the results screen: per-tab lists and selection, green tint only when all are selected, empty list and nothing-selected prompts, failed deletions. */
    @Test
    public void resultScreenSelectionRulesAndFailedDeletion() throws Exception {
        MainActivity main = startMain().get();
        File e = make("E", -1);
        scan(main, false);
        EmptyContentWipeResultActivity result = openResult(main);
        TabLayout tabs = result.findViewById(R.id.result_tab);
        ListView list = result.findViewById(R.id.result_items_list);
        ImageButton all = result.findViewById(R.id.sel_desel_all);
        // With nothing selected, Delete only shows the prompt; empty_indicator stays blank while
        // the tab has rows.
        result.findViewById(R.id.delete).performClick();
        assertEquals(result.getString(R.string.select_to_dlt_prompt), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(result.getWindow().getDecorView(), R.id.empty_indicator));
        tap(list, 0);
        assertTrue(green(all));
        tap(list, 0);
        assertFalse(green(all));
        all.performClick();
        assertTrue(green(all));
        // Selection is kept per tab. The empty File tab shows the empty text with no tint, and
        // select all there reports nothing to select. Returning to Folder brings the tint back.
        tabs.getTabAt(1).select();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(result.getString(R.string.empty_str), text(result.getWindow().getDecorView(), R.id.empty_indicator));
        assertFalse(green(all));
        all.performClick();
        assertEquals(result.getString(R.string.nothing_to_select_str), ShadowToast.getTextOfLatestToast());
        tabs.getTabAt(0).select();
        idle();
        assertTrue(green(all));
        all.performClick();
        assertFalse(green(all));
        tap(list, 0);
        // Removing E from disk before the deletion makes it count as failed rather than deleted.
        e.delete();
        assertEquals("Deleted 0 Folder & 0 File [failed: 1]", deleteAll(result));
    }
}
