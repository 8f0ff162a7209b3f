/*
 * Robolectric tests of the notification buttons on the four scan services. Setup opens the main
 * screen and writes external-storage files so that each scan finds something. Each test runs a
 * scan from the main screen, takes its service controller, and uses run to start whatever service
 * a notification's pending intent names, as the system would. SCANS, SCREENS, running and
 * resultFile all share one index order: duplicate, empty, thumbnail, damaged media.
 */
package com.zaltetia.ragib.storageorganizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.android.externalstorage.StorageDocumentsProvider;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {
    /**
     * Index i here matches index i in SCREENS, running and resultFile.
     */
    private static final Class<?>[] SCANS = {DuplicateContentExtractorService.class, EmptyContentWiperService.class,
            ThumbnailScannerService.class, CorruptedMediaRemoverService.class};
    private static final Class<?>[] SCREENS = {DuplicateContentExtractorResultActivity.class, EmptyContentWipeResultActivity.class,
            ThumbnailScanResultActivity.class, CorruptedMediaRemoverResultActivity.class};

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** Holds a scan's first folder listing until the test lets it go, so the scan can be stopped midway. */
    public static class HeldProvider extends StorageDocumentsProvider {
        /**
         * The provider instance is made by Robolectric, so the latches are static. Each stop-test
         * pass replaces both of them.
         */
        static CountDownLatch entered, gate;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only children listings made off the main thread are held, so a scan's worker is
            // paused while main-thread queries go through.
            if ("children".equals(uri.getLastPathSegment()) && Looper.myLooper() != Looper.getMainLooper()) {
                // Signals the test that a scan has entered its listing.
                entered.countDown();
                try {
                    // The wait is capped at 20 seconds, after which the listing goes on even if
                    // the gate never opens.
                    gate.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Before
    public void startWithSomethingForEachScan() throws Exception {
        main = AppTestSupport.startMain().get();
        File root = Environment.getExternalStorageDirectory();
        write(new File(root, "a.txt"), "same");
        write(new File(root, "b.txt"), "same");
        write(new File(root, "empty.txt"), "");
        write(new File(root, ".thumbdata3-1"), "thumb");
        // broken.jpg holds plain text. With invalid image data refused below, decoding it fails,
        // so the damaged-media scan has a file to report.
        write(new File(root, "broken.jpg"), "not an image");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /** Stop on the scanning notification ends each of the four scans early: no result (an earlier one goes too), flag cleared, notification gone. */
    @Test
    public void stopDuringScanEndsItWithoutResult() throws Exception {
        // HeldProvider is registered under the storage documents authority, so the scans' folder
        // listings go through the gate.
        StorageDocumentsProvider provider = Robolectric.setupContentProvider(HeldProvider.class, StorageDocumentsProvider.AUTHORITY);
        AppTestSupport.addVolume("ABCD-1234");
        // c.txt on the added volume holds the same text as a.txt and b.txt.
        write(new File(provider.volumeRoot("ABCD-1234"), "c.txt"), "same");
        for (int i = 0; i < 4; i++) {
            HeldProvider.entered = new CountDownLatch(1);
            HeldProvider.gate = new CountDownLatch(1);
            Dialog devices = AppTestSupport.deviceSheet(main, i + 1);
            // Access to the volume is granted on the first pass only, and the later passes rely on
            // that grant.
            if (i == 0) {
                AppTestSupport.tapGrant(devices, 0);
                AppTestSupport.pick(main, AppTestSupport.treeUri("ABCD-1234:"));
            }
            devices.findViewById(R.id.save_devices).performClick();
            AppTestSupport.idle();
            ServiceController<?> scan = AppTestSupport.startedService((Class<? extends Service>) SCANS[i]);
            // Waits until the scan thread is held inside its first listing.
            assertTrue(HeldProvider.entered.await(20, TimeUnit.SECONDS));
            // A result written now shows that a stopped scan also removes a result from before it
            // began.
            write(resultFile(i), "an earlier result");

            // actions[0] on the scanning notification is its Stop button.
            run(shadowOf(scan.get()).getLastForegroundNotification().actions[0].actionIntent);
            assertEquals(SCANS[i].getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // The service is destroyed by hand, as the system would do once it is stopped.
            scan.destroy();
            // Opening the gate lets the held listing finish, so the scan thread can notice the
            // stop and end.
            HeldProvider.gate.countDown();
            final int scanIndex = i;
            AppTestSupport.waitFor(() -> !running(scanIndex));
            // The extra pause gives any late result write time to appear before the file is
            // checked.
            Thread.sleep(100);
            assertFalse(resultFile(i).exists());
            assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        }
    }

    /** Dismiss on each result notification stops its scan and the notification goes; the result stays and still opens. */
    @Test
    public void dismissKeepsTheResult() throws Exception {
        for (int i = 0; i < 4; i++) {
            ServiceController<?> scan = scanToResult(i);
            run(shadowOf(scan.get()).getLastForegroundNotification().actions[0].actionIntent);
            assertEquals(SCANS[i].getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            scan.destroy();
            assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

            assertTrue(resultFile(i).exists());
            // Features 0 to 2 have their links in rows 1 to 3. The damaged-media link is found
            // through the parent of the damaged photo card.
            if (i < 3) {
                ListView features = main.findViewById(R.id.feature_list);
                features.getAdapter().getView(i + 1, null, features).findViewById(R.id.last_scan_result).performClick();
            }
            else {
                ((android.view.View) main.findViewById(R.id.id_scan_damaged_photo).getParent()).findViewById(R.id.last_scan_result).performClick();
            }
            assertEquals(SCREENS[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Tapping each result notification stops its scan and opens that scan's results screen. */
    @Test
    public void tapOpensTheResults() throws Exception {
        for (int i = 0; i < 4; i++) {
            ServiceController<?> scan = scanToResult(i);
            run(shadowOf(scan.get()).getLastForegroundNotification().contentIntent);
            assertEquals(SCANS[i].getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(SCREENS[i].getName(), opened.getComponent().getClassName());
            // The results screen is started from a service, not an activity, so the intent must
            // carry FLAG_ACTIVITY_NEW_TASK.
            assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    /** Tapping a result notification after Finish on its results screen dropped the result toasts that none is available and opens no screen. */
    @Test
    public void tapAfterFinishShowsNoResult() throws Exception {
        ServiceController<?> scan = scanToResult(1);
        // Opens the empty-content results, selects every entry on the second tab, deletes them
        // all, and taps Finish, which drops the result file.
        EmptyContentWipeResultActivity result = EmptyContentScanTest.openResult(main);
        ((TabLayout) result.findViewById(R.id.result_tab)).getTabAt(1).select();
        result.findViewById(R.id.sel_desel_all).performClick();
        EmptyContentScanTest.deleteAll(result);
        AppTestSupport.latestDialog().findViewById(R.id.finish_btn).performClick();
        assertFalse(AppPaths.emptyContentResultFile.exists());
        run(shadowOf(scan.get()).getLastForegroundNotification().contentIntent);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(main.getString(R.string.scan_res_unavailable_str), ShadowToast.getTextOfLatestToast());
    }

    /** Each scan lets its wake lock go once its result notification is up, and a new scan on the same service takes it again. */
    @Test
    public void resultWaitsWithoutWakeLock() throws Exception {
        for (int i = 0; i < 4; i++) {
            ServiceController<?> scan = scanToResult(i);
            // The newest wake lock is taken to be the one this scan holds.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            AppTestSupport.waitFor(() -> !lock.isHeld());
            // The hold count is recorded before the second scan, so the assertion below can show
            // the lock was taken again.
            int held = shadowOf(lock).getTimesHeld();
            AppTestSupport.fullScan(main, i + 1);
            // The new start intent goes to the same service instance with start id 2.
            scan.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertTrue(shadowOf(lock).getTimesHeld() > held);
            final int scanIndex = i;
            // The test waits for both the scan to end and the lock to be released before the next
            // service is tested.
            AppTestSupport.waitFor(() -> !running(scanIndex) && !lock.isHeld());
        }
    }

    /** Runs the i-th scan in full from the main screen until its result notification is up. */
    private ServiceController<?> scanToResult(int i) {
        AppTestSupport.fullScan(main, i + 1);
        ServiceController<?> scan = AppTestSupport.startedService((Class<? extends Service>) SCANS[i]);
        // The scan's foreground notification counts as the result notification only once it is
        // showing and has a content intent.
        AppTestSupport.waitFor(() -> {
            Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(shadowOf(scan.get()).getLastForegroundNotificationId());
            return shown != null && shown.contentIntent != null;
        });
        return scan;
    }

    /** The system's part: starts the service that a notification's pending intent names. */
    private void run(PendingIntent action) throws Exception {
        // The intent saved inside the pending intent names the service to start.
        Intent intent = shadowOf(action).getSavedIntent();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Each action's service must stop itself once it has handled the start.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    private static boolean running(int i) {
        // The flags are read fresh on every call, so waitFor sees the changes made by scan
        // threads.
        return new boolean[]{AppPaths.duplicateExtractorRunning, AppPaths.emptyContentWiperRunning, AppPaths.thumbnailScannerRunning, AppPaths.corruptedMediaRemoverRunning}[i];
    }

    private static File resultFile(int i) {
        return new File[]{AppPaths.duplicateResultFile, AppPaths.emptyContentResultFile, AppPaths.thumbnailListFile, AppPaths.corruptedMediaResultFile}[i];
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are made first, since some files go into a volume root or a nested
        // folder.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }
}
