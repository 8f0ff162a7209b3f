/*
 * Robolectric tests for the duplicate-content scan: starting it from the main screen, the JSON
 * result file it writes, and the results screen with its removal options. The file helper makes
 * content depend only on size and seed, and modification time depend on an age. Equal size and
 * seed therefore form a duplicate group, and age sets the newest-first order inside it. Each test
 * starts the main activity, registers volumes and writes files. It then runs scan, which blocks
 * until the service has finished, and either reads groups from the result file or drives the
 * result activity.
 */
package com.zaltetia.ragib.storageorganizer;

import static com.zaltetia.ragib.storageorganizer.AppTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.android.externalstorage.StorageDocumentsProvider;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DuplicateFinderTest {

    /**
     * Fixed base for modification times, in milliseconds; each file's age is subtracted from it in
     * seconds.
     */
    private static final long T = 1_600_000_000_000L;

    /**
     * Byte i is (i * 7 + seed) cut to a byte, so the same size and seed always give identical
     * content, while seeds 1 to 9 used here already differ at byte 0; size 0 gives an empty file.
     * The modification time is T minus age seconds, so a larger age is older, e.g. age 10 lands
     * 10000 ms before age 0.
     */
    private static File file(File dir, String name, int size, int seed, long age) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++)
            bytes[i] = (byte) (i * 7 + seed);
        Files.write(f.toPath(), bytes);
        f.setLastModified(T - age * 1000);
        return f;
    }

    private static File root() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Runs operation mode 1 through the shared fullScan helper, passing whether exception folders
     * are included, then waits for the scan to end.
     */
    private static Notification scan(MainActivity main, boolean exceptions) {
        fullScan(main, 1, exceptions);
        return scanned(main);
    }

    /**
     * Returns the last foreground notification only once the running flag is false and its title
     * is no longer the scanning text, so callers read the final notification rather than the
     * in-progress one.
     */
    private static Notification scanned(MainActivity main) {
        DuplicateContentExtractorService service = startedService(DuplicateContentExtractorService.class).get();
        String scanning = main.getString(R.string.scanning_str);
        waitFor(() -> !AppPaths.duplicateExtractorRunning && !scanning.contentEquals(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        return shadowOf(service).getLastForegroundNotification();
    }

    /**
     * Parses the result file with Gson into FileGroupsHolder and keeps only file names, one inner
     * list per group in stored order, so assertions check both grouping and order.
     */
    private static List<List<String>> groups() {
        return new Gson().fromJson(FileUtils.readFileText(AppPaths.duplicateResultFile), FileGroupsHolder.class).groups.stream()
                .map(g -> g.stream().map(FileItem::getName).collect(Collectors.toList())).collect(Collectors.toList());
    }

    /**
     * Registers a mounted, removable volume labelled USB through Robolectric's StorageManager
     * shadow, backed by a folder under the app's files directory, and returns that folder;
     * repeated calls reuse the same folder.
     */
    private static File usbVolume() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "usb");
        dir.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("usb", dir, "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        return dir;
    }

    /**
     * Five files in two groups: a1, a2, a3 (3000 bytes, seed 1, ages 0, 10, 20) in two internal
     * folders and on USB, and b1, b2 (2000 bytes, seed 2, ages 5 and 30) on USB and internal
     * storage. Newest first gives a1, a2, a3 and b1, b2, for 13000 bytes in all; removal tests
     * rely on this order.
     */
    private static List<File> fixture(File usb) throws Exception {
        return asList(file(root(), "A/a1.bin", 3000, 1, 0), file(root(), "B/a2.bin", 3000, 1, 10), file(usb, "a3.bin", 3000, 1, 20),
                file(usb, "b1.bin", 2000, 2, 5), file(root(), "b2.bin", 2000, 2, 30));
    }

    /**
     * Position 1 of the feature list is the duplicate finder's row; clicking its last-scan-result
     * view must start the result activity.
     */
    private static DuplicateContentExtractorResultActivity openResult(MainActivity main) {
        ListView features = main.findViewById(R.id.feature_list);
        features.getAdapter().getView(1, null, features).findViewById(R.id.last_scan_result).performClick();
        return started(main, DuplicateContentExtractorResultActivity.class);
    }

    /**
     * Opens the toolbar overflow popup, picks the removal option at that index and confirms the
     * AlertDialog. It then waits until the progress dialog shows Finish, which marks the end of
     * removal. idle() runs pending main-looper work between steps so each dialog exists before it
     * is touched.
     */
    private static Dialog remove(DuplicateContentExtractorResultActivity result, int option) throws Exception {
        result.findViewById(R.id.toolbar_option_icon).performClick();
        idle();
        clickPopupItem(result, option);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog progress = latestDialog();
        waitFor(() -> progress.findViewById(R.id.finish_btn).getVisibility() == View.VISIBLE);
        return progress;
    }

    /**
     * Finish must close the result activity and delete the result file, so a following scan in a
     * loop starts with no stale result.
     */
    private static void finish(DuplicateContentExtractorResultActivity result, Dialog progress) {
        progress.findViewById(R.id.finish_btn).performClick();
        idle();
        assertTrue(result.isFinishing());
        assertFalse(AppPaths.duplicateResultFile.exists());
    }

    /**
     * Sorted names of fixture files still on disk, so the check ignores order and folder.
     */
    private static TreeSet<String> left(List<File> files) {
        return files.stream().filter(File::exists).map(File::getName).collect(Collectors.toCollection(TreeSet::new));
    }

    /** Job: the scan started from the main screen groups equal non-empty files, writes the result and notifies. */
    @Test
    public void scanWritesResultAndNotifies() throws Exception {
        MainActivity main = startMain().get();
        addVolume("primary");
        // a1 and Docs/a2 share size and seed, so they form the only group; c.bin has the same size
        // but seed 2, so its content differs.
        file(root(), "a1.bin", 3000, 1, 0);
        file(root(), "Docs/a2.bin", 3000, 1, 10);
        file(root(), "c.bin", 3000, 2, 0);
        // Two zero-byte files are equal as well but must not be grouped.
        new File(root(), "e1.bin").createNewFile();
        new File(root(), "Docs/e2.bin").createNewFile();
        Notification done = scan(main, false);
        // 2 duplicates of 3000 bytes make 6000 bytes; 6000 / 1024 = 5.859, which the expected text
        // shows cut to 5.85 KB.
        assertEquals(main.getString(R.string.found_str) + " 2 " + main.getString(R.string.duplicates_str) + " (5.85 KB)",
                done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(asList(asList("a1.bin", "a2.bin")), groups());
    }

    /** Job: a group that spans internal storage and a card, picked and read through the documents provider, is found. */
    @Test
    public void groupSpansInternalStorageAndCard() throws Exception {
        MainActivity main = startMain().get();
        StorageDocumentsProvider provider = documentsProvider();
        addVolume("primary");
        addVolume("ABCD-1234");
        // Same size and seed on the primary root and on the card's root as served by the documents
        // provider.
        file(root(), "Movies/m1.bin", 9000, 8, 0);
        file(provider.volumeRoot("ABCD-1234"), "m2.bin", 9000, 8, 10);
        // Opens the device sheet for mode 1 and grants the card on row 1 by picking its tree root;
        // Save then starts the scan, so only the wait is needed.
        Dialog devices = deviceSheet(main, 1);
        tapGrant(devices, 1);
        pick(main, treeUri("ABCD-1234:"));
        devices.findViewById(R.id.save_devices).performClick();
        idle();
        scanned(main);
        assertEquals(asList(asList("m1.bin", "m2.bin")), groups());
    }

    /** Rule: fast mode compares the first 128 KB, deep mode the whole file; no duplicates removes the old result. */
    @Test
    public void fastModeComparesFirstBlockDeepModeWholeFile() throws Exception {
        MainActivity main = startMain().get();
        addVolume("primary");
        // Both files are 200 KB with the same seed; p is changed at one byte at offset 150 KB,
        // past the first 128 KB.
        file(root(), "q.bin", 200 * 1024, 3, 10);
        File p = file(root(), "p.bin", 200 * 1024, 3, 0);
        byte[] bytes = Files.readAllBytes(p.toPath());
        bytes[150 * 1024]++;
        Files.write(p.toPath(), bytes);
        // Mode "0" compares only the first 128 KB, so p and q group, with p (age 0) first.
        FileUtils.writeFileText(AppPaths.duplicateScanModeFile, "0");
        scan(main, false);
        assertEquals(asList(asList("p.bin", "q.bin")), groups());
        // Mode "1" reads whole files and sees the changed byte, so nothing groups and the previous
        // scan's result file must be deleted.
        FileUtils.writeFileText(AppPaths.duplicateScanModeFile, "1");
        Notification done = scan(main, false);
        assertEquals(main.getString(R.string.no_duplicates_found_str), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(AppPaths.duplicateResultFile.exists());
    }

    /** Rule: exception folders are always skipped, hidden entries and Android folders unless their setting is on. */
    @Test
    public void exceptionHiddenAndAndroidRules() throws Exception {
        MainActivity main = startMain().get();
        addVolume("primary");
        documentsProvider();
        // Two exception folders as document tree URIs on the primary volume, one per line.
        FileUtils.writeFileText(AppPaths.exceptionLocationsFile, treeUri("primary:Zkeep") + "\n" + treeUri("primary:Akeep") + "\n");
        // All seven files share size and seed, and age i makes the array order the newest-first
        // order.
        String[] names = {"Pics/x1.bin", "Docs/x2.bin", ".hid/x3.bin", ".x4.bin", "Android/data/x5.bin", "Akeep/x6.bin", "Zkeep/x7.bin"};
        for (int i = 0; i < names.length; i++)
            file(root(), names[i], 1000, 4, i);
        FileUtils.writeFileText(AppPaths.scanHiddenPref, "0");
        FileUtils.writeFileText(AppPaths.scanAndroidPref, "0");
        // With both settings off, only the two plain folders remain: the hidden folder, the dot
        // file, the Android folder and both exception folders are skipped.
        scan(main, true);
        assertEquals(asList(asList("x1.bin", "x2.bin")), groups());
        FileUtils.writeFileText(AppPaths.scanHiddenPref, "1");
        FileUtils.writeFileText(AppPaths.scanAndroidPref, "1");
        // With both settings on, x3, .x4 and x5 join in age order, but Akeep and Zkeep still stay
        // out.
        scan(main, true);
        assertEquals(asList(asList("x1.bin", "x2.bin", "x3.bin", ".x4.bin", "x5.bin")), groups());
    }

    /** Rule: groups are sorted largest first, each group newest first. */
    @Test
    public void groupsSortedLargestFirstNewestFirst() throws Exception {
        MainActivity main = startMain().get();
        addVolume("primary");
        // Groups of 1000, 2000 and 3000 bytes are expected largest first; ages set the in-group
        // order, e.g. m2 (2) before m1 (4) before m3 (6).
        file(root(), "s1.bin", 1000, 5, 3);
        file(root(), "s2.bin", 1000, 5, 1);
        file(root(), "m1.bin", 2000, 6, 4);
        file(root(), "m2.bin", 2000, 6, 2);
        file(root(), "m3.bin", 2000, 6, 6);
        file(root(), "l1.bin", 3000, 7, 9);
        file(root(), "l2.bin", 3000, 7, 8);
        scan(main, false);
        assertEquals(asList(asList("l2.bin", "l1.bin"), asList("m2.bin", "m1.bin", "m3.bin"), asList("s2.bin", "s1.bin")), groups());
    }

    /** Job: the results screen shows totals and groups, wraps around, selects and previews. */
    @Test
    public void resultScreenShowsGroupsSelectsAndPreviews() throws Exception {
        MainActivity main = startMain().get();
        addVolume("primary");
        // Two groups: a with 3 × 3000 bytes and b with 2 × 2000; the 13000 bytes total gives 13000
        // / 1024 = 12.695, expected as 12.69 KB.
        fixture(usbVolume());
        scan(main, false);
        DuplicateContentExtractorResultActivity result = openResult(main);
        View screen = result.getWindow().getDecorView();
        assertEquals(main.getString(R.string.found_str) + " 5 " + main.getString(R.string.duplicates_str) + " (12.69 KB)", text(screen, R.id.toolbar_description));
        // Next and prev wrap around: next from 2 / 2 goes to 1 / 2, and prev from 1 / 2 goes to 2
        // / 2. Sizes follow the group: 3000 bytes is 2.92 KB and 9000 is 8.78 KB; 2000 bytes is
        // 1.95 KB and 4000 is 3.90 KB.
        String[] pointers = {"1 / 2", "2 / 2", "1 / 2", "2 / 2", "1 / 2"};
        String[] sizes = {"3 X 2.92 KB = 8.78 KB", "2 X 1.95 KB = 3.90 KB"};
        int[] moves = {R.id.next_btn, R.id.next_btn, R.id.prev_btn, R.id.prev_btn};
        for (int i = 0; i < pointers.length; i++) {
            if (i > 0)
                result.findViewById(moves[i - 1]).performClick();
            assertEquals(pointers[i], text(screen, R.id.adapter_pointer));
            assertEquals(sizes[i % 2], text(screen, R.id.file_size));
        }
        ListView rows = result.findViewById(R.id.file_list);
        ImageButton selection = result.findViewById(R.id.list_selection_icon);
        PorterDuffColorFilter green = new PorterDuffColorFilter(Color.parseColor("#0EA77F"), PorterDuff.Mode.SRC_ATOP);
        // Selecting all three rows of group a tints the selection icon green, and deselecting any
        // one drops the tint.
        for (int i = 0; i < 3; i++)
            rows.performItemClick(null, i, i);
        assertEquals(green, selection.getColorFilter());
        rows.performItemClick(null, 1, 1);
        assertNotEquals(green, selection.getColorFilter());
        // The icon itself toggles between selecting all rows of the group and selecting none.
        selection.performClick();
        assertEquals(green, selection.getColorFilter());
        selection.performClick();
        assertNotEquals(green, selection.getColorFilter());

        // Previewing a1, the first row of group a, starts a chooser wrapping ACTION_VIEW. Its
        // content URI uses the app's provider authority and the file's path under the external
        // root.
        result.findViewById(R.id.preview).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://" + main.getString(R.string.provider_name) + "/external/A/a1.bin", view.getDataString());
        // In group b the first row is b1 on the USB volume; its preview must show the
        // unsupported-type toast instead.
        result.findViewById(R.id.next_btn).performClick();
        result.findViewById(R.id.preview).performClick();
        assertEquals(main.getString(R.string.unsupported_type_str), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the row's icon. A bitmap yields Robolectric's shadow description, which the test
     * expects to name the source file; any other drawable gives "".
     */
    private static String thumbnail(ListView rows, int row) {
        Drawable icon = ((ImageView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.item_icon)).getDrawable();
        return icon instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) icon).getBitmap()).getDescription() : "";
    }

    /** Rule: each row of a group shows its own image's thumbnail once it has loaded. */
    @Test
    public void eachRowShowsItsOwnThumbnail() throws Exception {
        MainActivity main = startMain().get();
        addVolume("primary");
        // Maps png to image/png so both files count as images.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        String[] names = {"p1.png", "p2.png"};
        // Identical content in two folders, so p1 (age 0) is row 0 and p2 is row 1.
        file(root(), names[0], 500, 9, 0);
        file(root(), "Pics/" + names[1], 500, 9, 10);
        scan(main, false);
        ListView rows = openResult(main).findViewById(R.id.file_list);
        // Waits until each row's thumbnail names that row's own file, so a row showing the other
        // row's bitmap never passes.
        for (int i = 0; i < names.length; i++) {
            int row = i;
            waitFor(() -> thumbnail(rows, row).contains(names[row]));
        }
    }

    /** Job: removing the selected files through the overflow menu, with progress, totals and Finish. */
    @Test
    public void removeSelectedFilesShowsProgressAndFinishes() throws Exception {
        MainActivity main = startMain().get();
        addVolume("primary");
        List<File> files = fixture(usbVolume());
        scan(main, false);
        DuplicateContentExtractorResultActivity result = openResult(main);
        ((ListView) result.findViewById(R.id.file_list)).performItemClick(null, 1, 1);
        // Row 1 of group a, a2, is selected just before this; next moves to group b, where the
        // selection icon selects both rows.
        result.findViewById(R.id.next_btn).performClick();
        result.findViewById(R.id.list_selection_icon).performClick();
        // Option 1 removes the selection: a2, b1 and b2 make 3000 + 2000 + 2000 = 7000 bytes, 7000
        // / 1024 = 6.83 KB freed. Max and progress both equal the 3 files.
        Dialog progress = remove(result, 1);
        View dialog = progress.getWindow().getDecorView();
        assertEquals("6.83 KB " + main.getString(R.string.freed_str) + "!", text(dialog, R.id.file_name));
        assertEquals("3 " + main.getString(R.string.deleted_str) + ", 0 " + main.getString(R.string.failed_str), text(dialog, R.id.progress_count));
        ProgressBar bar = progress.findViewById(R.id.progress);
        assertEquals(3, bar.getMax());
        assertEquals(3, bar.getProgress());
        assertEquals(new TreeSet<>(asList("a1.bin", "a3.bin")), left(files));
        finish(result, progress);
    }

    /** Rule: which files options 0 (all), 2 (all but first), 3 (all but last), 4 (external) and 5 (elsewhere) remove. */
    @Test
    public void eachOptionRemovesItsFiles() throws Exception {
        MainActivity main = startMain().get();
        addVolume("primary");
        File usb = usbVolume();
        int[] options = {0, 2, 3, 4, 5};
        // Kept files per option, given groups a1, a2, a3 and b1, b2. All but first keeps a1 and
        // b1, and all but last keeps a3 and b2. Option 4 keeps only the USB copies a3 and b1, and
        // option 5 only the internal ones.
        List<List<String>> kept = asList(asList(), asList("a1.bin", "b1.bin"), asList("a3.bin", "b2.bin"), asList("a3.bin", "b1.bin"), asList("a1.bin", "a2.bin", "b2.bin"));
        for (int i = 0; i < options.length; i++) {
            // Rewrites the fixture each round because the previous option deleted some of it; the
            // USB volume is registered once outside the loop.
            List<File> files = fixture(usb);
            scan(main, false);
            DuplicateContentExtractorResultActivity result = openResult(main);
            Dialog progress = remove(result, options[i]);
            assertEquals(new TreeSet<>(kept.get(i)), left(files));
            finish(result, progress);
        }
    }
}
