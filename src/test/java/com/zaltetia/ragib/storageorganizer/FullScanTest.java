/*
 * Robolectric tests for the device sheet shown before a full scan. They cover listing storage
 * volumes with their access state, granting a card through the system folder picker, and rejecting
 * wrong picks. They also cover Save, which writes the device list file and starts the service for
 * the chosen operation mode. Saved access is kept in the device list file, one line per device
 * joining a URI and a path. Tests seed that file, open the sheet through deviceSheet, and read its
 * rows or the started service intent.
 */
package com.zaltetia.ragib.storageorganizer;

import static com.zaltetia.ragib.storageorganizer.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FullScanTest {

    /**
     * Binds each adapter row afresh and joins device name and access label, e.g. "SD card
     * ABCD-1234: GRANT ACCESS", so assertions see what the sheet currently shows.
     */
    private static List<String> rows(Dialog sheet) {
        ListView list = sheet.findViewById(R.id.device_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.device_name) + ": " + text(row, R.id.grant_access_to_device));
        }
        return rows;
    }

    /**
     * Grants row 1 by picking the given tree, returns the message of the resulting AlertDialog,
     * and dismisses it so the next pick's dialog becomes the latest.
     */
    private static String errorAfterPick(MainActivity main, Dialog sheet, Uri tree) {
        tapGrant(sheet, 1);
        pick(main, tree);
        AlertDialog error = (AlertDialog) latestDialog();
        String message = text(error.getWindow().getDecorView(), android.R.id.message);
        error.dismiss();
        return message;
    }

    /**
     * One device list line: URI and path joined by the separator that the saved file is expected
     * to use.
     */
    private static String line(String uri, String path) {
        return uri + "><:/:><" + path;
    }

    /** Job 1: the sheet lists the volumes with their access; saved ones come back, a gone one is dropped. */
    @Test
    public void sheetListsVolumesWithSavedAccess() throws Exception {
        MainActivity main = startMain().get();
        documentsProvider();
        addVolume("primary");
        addVolume("ABCD-1234");
        addVolume("EFGH-5678");
        addVolume("1111-2222");
        // ABCD-1234 is saved with a tree URI and EFGH-5678 with a plain file URI.
        FileUtils.writeFileText(AppPaths.deviceListFile, line(treeUri("ABCD-1234:").toString(), "/storage/ABCD-1234") + "\n"
                + line(Uri.fromFile(new File("/storage/EFGH-5678")).toString(), "/storage/EFGH-5678") + "\n");

        // Internal storage shows as granted without a saved line, ABCD-1234 keeps its saved
        // access, and 1111-2222 has none; no row is expected for EFGH-5678.
        assertEquals(Arrays.asList("Internal storage: ACCESS GRANTED", "SD card ABCD-1234: ACCESS GRANTED", "SD card 1111-2222: GRANT ACCESS"),
                rows(deviceSheet(main, 2)));
    }

    /** Job 2: GRANT ACCESS asks the system picker (109) and picking the volume's root grants it. */
    @Test
    public void grantAccessByPickingVolumeRoot() throws Exception {
        MainActivity main = startMain().get();
        documentsProvider();
        addVolume("primary");
        addVolume("ABCD-1234");
        Dialog sheet = deviceSheet(main, 1);
        assertEquals("SD card ABCD-1234: GRANT ACCESS", rows(sheet).get(1));

        tapGrant(sheet, 1);
        // The picker is started for a result with request code 109.
        assertEquals(109, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        pick(main, treeUri("ABCD-1234:"));
        assertEquals("SD card ABCD-1234: ACCESS GRANTED", rows(sheet).get(1));
    }

    /** Job 2 rule: a sub-folder or another device shows its error, a cancelled pick changes nothing. */
    @Test
    public void wrongPicksShowErrorsAndGrantNothing() throws Exception {
        MainActivity main = startMain().get();
        documentsProvider();
        addVolume("primary");
        addVolume("ABCD-1234");
        Dialog sheet = deviceSheet(main, 1);

        // A sub-folder of the card and the primary root each give their own error message, and
        // neither grants access.
        assertEquals(main.getString(R.string.expected_device_s_subfolder_selected), errorAfterPick(main, sheet, treeUri("ABCD-1234:DCIM")));
        assertEquals(main.getString(R.string.expected_device_not_selected_str), errorAfterPick(main, sheet, treeUri("primary:")));
        // A cancelled pick must show no dialog, so the latest stays the error from the previous
        // pick.
        Dialog last = latestDialog();
        tapGrant(sheet, 1);
        Intent request = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(last, latestDialog());
        assertEquals("SD card ABCD-1234: GRANT ACCESS", rows(sheet).get(1));
    }

    /** Job 3: Save writes each device once and starts the scan's service with roots and exceptions. */
    @Test
    public void saveWritesDevicesAndStartsScan() throws Exception {
        MainActivity main = startMain().get();
        documentsProvider();
        addVolume("primary");
        addVolume("ABCD-1234");
        File primary = Environment.getExternalStorageDirectory();
        // The card is already saved; the primary volume is not.
        String card = line(treeUri("ABCD-1234:").toString(), "/storage/ABCD-1234");
        FileUtils.writeFileText(AppPaths.deviceListFile, card + "\n");
        // The exception folder must exist on disk; it is stored as a tree URI.
        assertTrue(new File(primary, "Keep").mkdir());
        FileUtils.writeFileText(AppPaths.exceptionLocationsFile, treeUri("primary:Keep") + "\n");

        Dialog sheet = deviceSheet(main, 6);
        // Turns on include-exceptions so the exception list goes with the scan.
        sheet.findViewById(R.id.include_exceptions_checkbox).performClick();
        sheet.findViewById(R.id.save_devices).performClick();
        idle();

        // After Save the file has exactly two lines: the primary volume as a file URI with its
        // path, and the card line unchanged.
        List<String> saved = Arrays.asList(FileUtils.readFileText(AppPaths.deviceListFile).split("\n"));
        assertEquals(2, saved.size());
        assertTrue(saved.containsAll(Arrays.asList(line(Uri.fromFile(primary).toString(), primary.getPath()), card)));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CorruptedMediaRemoverService.class.getName(), intent.getComponent().getClassName());
        // Mode 6 goes to CorruptedMediaRemoverService with the mode as the media_type_id string.
        // Roots record whether each one is a tree URI, and the exception's tree URI arrives as a
        // plain path.
        assertEquals("6", intent.getStringExtra("media_type_id"));
        ChooserData roots = (ChooserData) intent.getSerializableExtra("StorageChooserData");
        assertEquals(Arrays.asList(primary.getPath() + " false", "/storage/ABCD-1234 true"),
                roots.entries.stream().map(e -> e.getPath() + " " + e.isTreeUri()).collect(Collectors.toList()));
        ChooserData exceptions = (ChooserData) intent.getSerializableExtra("ExceptionChooserData");
        assertEquals(Arrays.asList(new File(primary, "Keep").getPath()), exceptions.entries.stream().map(FileItem::getPath).collect(Collectors.toList()));
        assertTrue(AppPaths.corruptedMediaRemoverRunning);
        assertEquals("Scan has started. See notification for details.", ShadowToast.getTextOfLatestToast());
    }

    /** Job 3 rule: each of the seven scans starts its own service and sets its own running flag. */
    @Test
    public void eachScanStartsItsService() throws Exception {
        MainActivity main = startMain().get();
        Class<?>[] services = {DuplicateContentExtractorService.class, EmptyContentWiperService.class, ThumbnailScannerService.class,
                CorruptedMediaRemoverService.class, CorruptedMediaRemoverService.class, CorruptedMediaRemoverService.class, CorruptedMediaRemoverService.class};
        for (int opMode = 1; opMode <= 7; opMode++) {
            // Modes 4 to 7 share one flag, so every flag is reset each round; otherwise a flag
            // left set by an earlier round could satisfy this round's check.
            AppPaths.duplicateExtractorRunning = AppPaths.emptyContentWiperRunning = AppPaths.thumbnailScannerRunning = AppPaths.corruptedMediaRemoverRunning = false;
            fullScan(main, opMode);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(services[opMode - 1].getName(), intent.getComponent().getClassName());
            // The exception data's count carries the mode number.
            assertEquals(opMode, ((ChooserData) intent.getSerializableExtra("ExceptionChooserData")).count);
            boolean[] flags = {AppPaths.duplicateExtractorRunning, AppPaths.emptyContentWiperRunning, AppPaths.thumbnailScannerRunning, AppPaths.corruptedMediaRemoverRunning};
            // Modes 1 to 3 map to their own flag index, and 4 and above all map to the last.
            assertTrue(flags[Math.min(opMode, 4) - 1]);
        }
    }

    /** Job 3 rule: Save refuses while a volume lacks access, in red, writing and starting nothing. */
    @Test
    public void saveRefusesWhileVolumeLacksAccess() throws Exception {
        MainActivity main = startMain().get();
        // No documents provider is set up and nothing is picked, so the card stays without access.
        addVolume("primary");
        addVolume("ABCD-1234");
        Dialog sheet = deviceSheet(main, 1);
        sheet.findViewById(R.id.save_devices).performClick();
        idle();

        TextView helper = sheet.findViewById(R.id.grant_access_to_storage_devices_helper_field);
        assertEquals(main.getString(R.string.need_to_grant_access_to_all_devices_str), helper.getText().toString());
        // The helper text is coloured 0xFFAA0000 from its first character.
        assertEquals(0xFFAA0000, ((Spanned) helper.getText()).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertTrue(sheet.isShowing());
        // Nothing is written, no service is started, and the duplicate scan flag stays false.
        assertTrue(!AppPaths.deviceListFile.exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(!AppPaths.duplicateExtractorRunning);
    }
}
