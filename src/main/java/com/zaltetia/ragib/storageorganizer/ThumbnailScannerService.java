/*
 * Foreground service that searches chosen storage folders for files whose names start with
 * ".thumbdata". onStartCommand reads the selected roots and excepted folders from intent extras
 * and two settings from files, posts a scanning notification, and starts a worker thread. The
 * worker walks each root depth first through DocumentFile and skips excepted folders, and also
 * Android folders unless that setting is on. It then sorts the matches largest first and saves
 * them as JSON to AppPaths.thumbnailListFile, which ThumbnailScanResultActivity reads. The
 * volatile stopRequested flag, set in onDestroy, ends the walk and sort early and discards the
 * result.
 */
package com.zaltetia.ragib.storageorganizer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ThumbnailScannerService extends Service {
    /**
     * Fixed for the life of this instance and reused by every startForeground call, so the result
     * notification replaces the scanning one.
     */
    private final int notificationId = (int) Calendar.getInstance().getTimeInMillis() % Integer.MAX_VALUE;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private String wakeLockTag;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Matches found by the worker, replaced with an empty list on each start.
     */
    private List<FileItem> foundItems;
    private ChooserData storageSelection;
    private ChooserData exceptionSelection;
    private boolean scanAndroidDirs;
    private boolean scanHiddenFiles;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it in
     * every loop.
     */
    private volatile boolean stopRequested;

    private void createNotificationChannel() {
        // Channels exist only from Android O, and creating the same channel again on a later start
        // is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.storage_organizer_thumbnail_remover_notification_channel_name);
            String description = getString(R.string.storage_organizer_thumbnail_remover_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("STORAGE_ORGANIZER_THUMBNAIL_REMOVER_SERVICE_NOTIFICATION", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wakeLockTag = getPackageName() + ":CorruptedMediaRemoverService";
        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        // Not reference counted: the worker releases it when the scan ends, onDestroy may release
        // it again, and a later start takes it anew.
        wakeLock.setReferenceCounted(false);
        // 3 × 60 × 60 × 1000 = 10,800,000 ms, so the lock lets go by itself after three hours if
        // the scan has not ended.
        wakeLock.acquire(3 * 60 * 60 * 1000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the worker sees this flag it stops walking and sorting, and it deletes the list
        // file instead of saving results.
        stopRequested = true;
        if (wakeLock != null) wakeLock.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Cleared so that a start after an earlier stop scans again.
            stopRequested = false;
            wakeLock.acquire(3 * 60 * 60 * 1000L);
            storageSelection = (ChooserData) intent.getSerializableExtra("StorageChooserData");
            exceptionSelection = (ChooserData) intent.getSerializableExtra("ExceptionChooserData");
            // Each setting is on only when its file holds exactly "1".
            scanAndroidDirs = FileUtils.readFileText(AppPaths.scanAndroidPref).equals("1");
            scanHiddenFiles = FileUtils.readFileText(AppPaths.scanHiddenPref).equals("1");
            foundItems = new ArrayList<>(0);
            createNotificationChannel();
            //building foreground notification
            notificationBuilder = new NotificationCompat.Builder(this, "STORAGE_ORGANIZER_THUMBNAIL_REMOVER_SERVICE_NOTIFICATION");
            notificationBuilder.setSmallIcon(R.drawable.storage_icon);
            notificationBuilder.setContentTitle(getString(R.string.scanning_str));
            notificationBuilder.setContentText(getString(R.string.main_menu_str6));
            // The bar is indeterminate because the number of files is not known ahead of time.
            notificationBuilder.setProgress(1, 0, true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // The stop action starts ThumbnailScannerServiceStopperService. FLAG_ONE_SHOT lets the
            // PendingIntent be used once, and the request code comes from the current time.
            notificationBuilder.addAction(R.drawable.close_icon, getString(R.string.stop_str), PendingIntent.getService(ThumbnailScannerService.this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(this, ThumbnailScannerServiceStopperService.class), PendingIntent.FLAG_ONE_SHOT));
            notificationBuilder.setOngoing(true);
            startForeground(notificationId, notificationBuilder.build());

            new Thread(new Runnable() {

                // Binary search for an exact path match, so exceptionSelection.entries must be
                // sorted ascending by path in String.compareTo order. Example with /a, /c, /e and
                // path /c: start 0, end 2, mid 1 matches and gives true. An empty list gives end
                // −1 and false.
                private boolean isPathInExceptions(String path) {
                    int start = 0;
                    int end = exceptionSelection.entries.size() - 1;
                    while (start <= end) {
                        int mid = (start + end) / 2; //replace with start + (end - start)/2 to avoid overflow (in languages with fixed int sizes)
                        int compare  = path.compareTo(exceptionSelection.entries.get(mid).getPath());
                        if (compare < 0) {
                            end = mid - 1;
                        }
                        else if (compare > 0) {
                            start = mid + 1;
                        }
                        else return true;
                    }
                    return false;
                }

                // Lomuto partition with the last item as pivot. Items at least as large as the
                // pivot move left, so the order is descending. For sizes 3, 9, 5 the pivot is 5: 9
                // swaps to index 0, the pivot goes to index 1, giving 9, 5, 3 and returning 1.
                private int partition(List<FileItem> items, int start, int end) {
                    long pivot = items.get(end).getSize(); //taking the rightmost element to be the pivot
                    int i = start;
                    for (int j = start; !stopRequested && j < end; j++) {
                        if (items.get(j).getSize() >= pivot) {
                            FileItem temp = items.get(i);
                            items.set(i, items.get(j));
                            items.set(j, temp);
                            i++;
                        }
                    }
                    FileItem temp = items.get(i);
                    items.set(i, items.get(end));
                    items.set(end, temp);
                    return i;
                }
                private void quickSort(List<FileItem> items, int start, int end) {
                    // Once stopRequested is set, recursion stops and the list may be left partly
                    // sorted; that result is then discarded.
                    if (start < end && !stopRequested) {
                        int mid = partition(items, start, end);
                        quickSort(items, start, mid - 1);
                        quickSort(items, mid + 1, end);
                    }
                }
                private void sortFiles() {
                    // An empty list gives end −1, so nothing happens.
                    quickSort(foundItems, 0, foundItems.size() - 1);
                }
                // Depth-first walk of one directory. Each child becomes a FileItem with its
                // resolved path, and a child that fails to convert is skipped.
                private void scanDirectory(DocumentFile directory) {
                    DocumentFile[] list = directory.listFiles();
                    for (int i = 0; !stopRequested && i < list.length; i++) {
                        FileItem currentItem = null;
                        try {
                            // The third argument is true when the child's URI is a content URI.
                            currentItem = new FileItem(list[i], PathResolver.resolvePath(ThumbnailScannerService.this, list[i].getUri(), false), list[i].getUri().toString().startsWith("content"));
                        }
                        catch (Exception e) {e.printStackTrace();}
                        if (currentItem != null) {
                            //hidden files are scanned regardless of the hidden files setting
                            currentItem.isHidden();
                            if (currentItem.isDirectory()) {
                                // An excepted directory is skipped together with everything below
                                // it.
                                if (!isPathInExceptions(currentItem.getPath())) {
                                    //FOR SPECIAL FOLDERS (EXCEPTIONS)=========================================
                                    if (currentItem.getPath().contains(File.separator + "Android") ||
                                            currentItem.getPath().contains(File.separator + ".android_secure")) {
                                        // A path containing /Android or /.android_secure, such as
                                        // .../Android/data, is walked only when scanAndroidDirs is
                                        // set.
                                        if (!scanAndroidDirs) continue;
                                        scanDirectory(list[i]);
                                    }
                                    else scanDirectory(list[i]);
                                }
                            }
                            else {
                                // Only files are matched, so directories are never added to the
                                // result.
                                if (isThumbnailFile(currentItem)) {
                                    foundItems.add(currentItem);
                                }
                            }
                        }
                    }
                }
                // Opens each selected root from its tree URI or from its filesystem path and walks
                // it. Excepted roots are skipped, and so are Android roots unless that setting is
                // on.
                private void scanSelectedItems() {
                    for (int i = 0; !stopRequested && i < storageSelection.entries.size(); i++) {
                        DocumentFile selectedItem = null;
                        FileItem item = storageSelection.entries.get(i);
                        if (item.isTreeUri()) {
                            selectedItem = DocumentFile.fromTreeUri(ThumbnailScannerService.this, Uri.parse(item.getUri()));
                        }
                        else selectedItem = DocumentFile.fromFile(new File(item.getPath()));
                        if (selectedItem != null) {
                            if (!isPathInExceptions(item.getPath())) { //This directory is not in exceptions
                                //FOR SPECIAL FOLDERS (EXCEPTIONS)=========================================
                                if (item.getPath().contains(File.separator + "Android") ||
                                        item.getPath().contains(File.separator + ".android_secure")) {
                                    if (!scanAndroidDirs) continue;
                                }
                                else item.isHidden();
                                scanDirectory(selectedItem);
                            }
                        }
                    }
                }
                private boolean isThumbnailFile(FileItem item) {
                    try {
                        // The check is a name prefix: ".thumbdata3" matches and "thumbdata" does
                        // not. Any exception counts as no match.
                        if (item.getName().startsWith(".thumbdata")) return true;
                        else return false;
                    }
                    catch (Exception e) {return false;}
                }

                public void run() {

                    // Walks first, then sorts; each one returns early once stopRequested is set.
                    scanSelectedItems();
                    sortFiles();

                    // Cleared whether the scan finished or was stopped.
                    AppPaths.thumbnailScannerRunning = false;
                    if (!stopRequested) {
                        final int itemCount = foundItems.size();
                        if (itemCount == 0) {
                            // With no matches, a list left from an earlier scan is removed. The
                            // notification gets no content intent, so tapping it does nothing.
                            if (AppPaths.thumbnailListFile.exists()) AppPaths.thumbnailListFile.delete();
                            //notification not clickable
                            notificationBuilder = new NotificationCompat.Builder(ThumbnailScannerService.this, "STORAGE_ORGANIZER_THUMBNAIL_REMOVER_SERVICE_NOTIFICATION");
                            notificationBuilder.setSmallIcon(R.drawable.storage_icon);
                            notificationBuilder.setContentTitle(getString(R.string.scan_complete_str));
                            notificationBuilder.setContentText(getString(R.string.no_thumbnail_found));
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            notificationBuilder.addAction(R.drawable.close_icon, getString(R.string.dismiss_str), PendingIntent.getService(ThumbnailScannerService.this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(ThumbnailScannerService.this, ThumbnailScannerServiceStopperService.class), PendingIntent.FLAG_ONE_SHOT));
                            notificationBuilder.setAutoCancel(false);
                            notificationBuilder.setOngoing(true);
                        }
                        else {
                            // Saved in the ThumbnailListHolder shape that
                            // ThumbnailScanResultActivity parses.
                            FileUtils.writeFileText(
                                    AppPaths.thumbnailListFile,
                                    new Gson().toJson(new ThumbnailListHolder(foundItems))
                            );
                            //update foreground notification
                            notificationBuilder = new NotificationCompat.Builder(ThumbnailScannerService.this, "STORAGE_ORGANIZER_THUMBNAIL_REMOVER_SERVICE_NOTIFICATION");
                            notificationBuilder.setSmallIcon(R.drawable.storage_icon);
                            notificationBuilder.setContentTitle(getString(R.string.found_str) + " " + itemCount + " " + getString((itemCount > 1) ? R.string.files_str : R.string.file_str));
                            notificationBuilder.setContentText(getString(R.string.tap_to_see_details_str));
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            notificationBuilder.addAction(R.drawable.close_icon, getString(R.string.dismiss_str), PendingIntent.getService(ThumbnailScannerService.this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(ThumbnailScannerService.this, ThumbnailScannerServiceStopperService.class), PendingIntent.FLAG_ONE_SHOT));
                            // Tapping the notification starts
                            // ThumbnailScannerServiceFinalizerService.
                            notificationBuilder.setContentIntent(PendingIntent.getService(ThumbnailScannerService.this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(ThumbnailScannerService.this, ThumbnailScannerServiceFinalizerService.class), PendingIntent.FLAG_ONE_SHOT));
                            notificationBuilder.setAutoCancel(false);
                            notificationBuilder.setOngoing(true);
                        }
                        // Uses the same notificationId, so this replaces the scanning
                        // notification.
                        startForeground(notificationId, notificationBuilder.build());
                    }
                    else {
                        // A stopped scan leaves no list file behind.
                        if (AppPaths.thumbnailListFile.exists()) AppPaths.thumbnailListFile.delete();
                    }
                    // The scan is over, so the result notification waits without holding the CPU.
                    wakeLock.release();
                }

            }).start();
        }
        catch (Exception e) {
            // A failure before the thread starts is written to the error log, and then no scan
            // runs.
            e.printStackTrace();
            StackTraceElement[] stack = e.getStackTrace();
            StringBuilder error = new StringBuilder(0);
            error.append("\n\n\nLogging " + stack.length + " items:\n from class " + ThumbnailScannerService.class.getSimpleName());
            for (int i = 0; i < stack.length; i++) {
                error.append(stack[i].toString());
                error.append("\n");
            }
            FileUtils.appendText(AppPaths.errorLogFile, error.toString());
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }
}
