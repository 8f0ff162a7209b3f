/*
 * Runs an empty-content scan when onStartCommand is called. onStartCommand reads the storage roots
 * and exception folders from the intent and the Android-folder and hidden-entry switches from
 * their preference files. It then posts an ongoing foreground notification and starts a worker
 * thread. The worker walks the roots with scanFile, sorts both result lists and clears
 * AppPaths.emptyContentWiperRunning. It then either writes the lists as JSON and replaces the
 * notification with the counts, or deletes an old result file. The volatile stopped flag, set in
 * onDestroy, is checked throughout the walk and sort, and a partial wake lock covers the scan.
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

/**
 * Foreground service that walks the chosen storage roots on a worker thread. It collects
 * zero-length files, and folders that hold only such files or empty folders. It saves both lists
 * to AppPaths.emptyContentResultFile and reports the counts in its notification.
 */
public class EmptyContentWiperService extends Service {
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Computed once per service instance, so the worker's second startForeground call reuses it
     * and replaces the scanning notification instead of adding another; the cast to int is applied
     * before the remainder.
     */
    private final int notificationId = (int) Calendar.getInstance().getTimeInMillis()%Integer.MAX_VALUE;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it in
     * every scan and sort loop.
     */
    private volatile boolean stopped;
    private ChooserData storageChooserData;
    private ChooserData exceptionChooserData;
    /**
     * Filled by scanFile on the worker thread and recreated empty by onStartCommand; both lists
     * are later sorted by path in descending order and written together as one FileListPair.
     */
    private List <FileItem> emptyDirectories;
    private List<FileItem> emptyFiles;
    /**
     * Set from AppPaths.scanAndroidPref and AppPaths.scanHiddenPref; only the exact text "1" turns
     * a switch on, any other text leaves it off.
     */
    private boolean includeAndroidFolders;
    private boolean includeHidden;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private String wakeLockTag;

    public EmptyContentWiperService() {
    }

    /**
     * Registers the channel used by both the scanning and the result notifications; below API O
     * channels do not exist, so nothing is created and the builder's channel id has no effect.
     */
    private void ensureNotificationChannel () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.storage_organizer_empty_content_wiper_notification_channel_name);
            String description = getString(R.string.storage_organizer_empty_content_wiper_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("STORAGE_ORGANIZER_EMPTY_CONTENT_REMOVER_SERVICE_NOTIFICATION", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind (Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate () {
        super.onCreate();
        wakeLockTag = getPackageName() + ":EmptyContentWiperService";
        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off so the walk is not paused;
        // the timeout of 10,800,000 ms lets the system drop it even if the worker never reaches
        // its release.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        // Not reference counted: the worker releases it when the scan ends, onDestroy may release
        // it again, and a later start takes it anew.
        wakeLock.setReferenceCounted(false);
        //wake for 3 hours
        wakeLock.acquire(3*60*60*1000L /*3 hours*/);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // The worker sees this, stops early, skips the result notification and deletes
        // emptyContentResultFile.
        stopped = true;
        if (wakeLock != null) wakeLock.release();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        try {
            // Cleared so a start that reaches an already running instance does not begin with the
            // flag from an earlier stop.
            stopped = false;
            // The lock is not reference counted, so acquiring while it is held only restarts the
            // 3-hour timeout, and acquiring after a finished worker released it takes it again.
            wakeLock.acquire(3*60*60*1000L);
            // Both extras are ChooserData objects sent by ExceptionChooserActivity; the exception
            // entries must arrive sorted ascending by path, because isExcluded relies on that
            // order.
            storageChooserData = (ChooserData) intent.getSerializableExtra("StorageChooserData");
            exceptionChooserData = (ChooserData) intent.getSerializableExtra("ExceptionChooserData");
            includeAndroidFolders = FileUtils.readFileText(AppPaths.scanAndroidPref).equals("1");
            includeHidden = FileUtils.readFileText(AppPaths.scanHiddenPref).equals("1");
            emptyFiles = new ArrayList <>(0);
            emptyDirectories = new ArrayList <>(0);
            ensureNotificationChannel();
            notificationBuilder = new NotificationCompat.Builder(this, "STORAGE_ORGANIZER_EMPTY_CONTENT_REMOVER_SERVICE_NOTIFICATION");
            notificationBuilder.setSmallIcon(R.drawable.storage_icon);
            notificationBuilder.setContentTitle(getString(R.string.scanning_str));
            notificationBuilder.setContentText(getString(R.string.main_menu_str1));
            // Max 1 and progress 0 with the indeterminate flag show a moving bar without a
            // percentage, since the number of entries is not known before the walk.
            notificationBuilder.setProgress(1,0,true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // The Stop action starts EmptyContentWiperStopperService; FLAG_ONE_SHOT lets the
            // PendingIntent fire only once, and its request code is taken from the clock.
            notificationBuilder.addAction(
                    R.drawable.close_icon,
                    getString(R.string.stop_str),
                    PendingIntent.getService(
                            this,
                            (int) Calendar.getInstance().getTimeInMillis()%9999,
                            new Intent(this, EmptyContentWiperStopperService.class),
                            PendingIntent.FLAG_ONE_SHOT
                    )
            );
            notificationBuilder.setOngoing(true);
            // Called here on the main thread, before the worker starts, because
            // startForegroundService on API O and later requires the service to enter the
            // foreground shortly after starting.
            startForeground (notificationId, notificationBuilder.build());
            Thread emptyContentFinderThread = new Thread (new Runnable() {

                /** Sort the files or folders using the quick sort algorithm to sort them according to their names */
                private int partitionEntries (List<FileItem> entries, int start, int last) {
                    // Lomuto partition with the last entry as pivot: paths greater than the
                    // pivot's are swapped to the front, so j ends at the pivot's final slot.
                    // Example with paths a, c, b: pivot b, only c is greater and moves to index 0,
                    // giving c, a, b; the pivot then swaps into index 1 for c, b, a and 1 is
                    // returned.
                    int j = start;
                    String pivotName = entries.get (last).getPath ();
                    for(int i = start; !stopped && i < last; i++) {
                        //descending order
                        if (entries.get(i).getPath().compareTo(pivotName) > 0) {
                            FileItem tempFileItem = entries.get (j);
                            entries.set (j, entries.get (i));
                            entries.set (i, tempFileItem);
                            j = j + 1;
                        }
                    }
                    FileItem tempFileItem = entries.get (j);
                    entries.set (j, entries.get (last));
                    entries.set (last, tempFileItem);
                    return j;
                }

                // binary search over the exception list
                private boolean isExcluded (String nodeName) {
                    // Needs exceptionChooserData.entries sorted ascending by String.compareTo, and
                    // only an exact path match counts; inside the walk, folders below an excluded
                    // folder are never reached, because scanFile returns before listing the
                    // excluded one.
                    int j = exceptionChooserData.entries.size() - 1;
                    int i = 0;
                    while (i <= j) {
                        int mid = (i + j) / 2;
                        //Comparing
                        int compareResult = nodeName.compareTo (exceptionChooserData.entries.get(mid).getPath());
                        if (compareResult < 0)
                            j = mid - 1;
                        else if (compareResult > 0)
                            i = mid + 1;
                        else return true;
                    }
                    return false;
                }

                private void sortRange (List<FileItem> entries, int start, int last) {
                    // Recursion stops once stopped is set, leaving a list partly sorted; run then
                    // deletes the result file instead of writing these lists.
                    if (start < last && !stopped) {
                        int pi = partitionEntries(entries, start, last);
                        sortRange(entries, start, pi - 1);
                        sortRange(entries, pi + 1, last);
                    }
                }

                // Descending order puts every path ahead of its parent folders, e.g. /s/A/B before
                // /s/A, because a path compares greater than any of its proper prefixes.
                private void sortEntries () {
                    sortRange (emptyFiles, 0, emptyFiles.size()-1);
                    sortRange (emptyDirectories, 0, emptyDirectories.size()-1);
                }

                // returns false when this node keeps its parent folder from counting as empty
                private boolean scanFile (DocumentFile rootFile) {
                    if (stopped) return false;
                    FileItem rootFileItem = null;
                    boolean emptyFileStatus = true;
                    try {
                        rootFileItem = new FileItem(
                                rootFile,
                                PathResolver.resolvePath(EmptyContentWiperService.this, rootFile.getUri(), false),
                                rootFile.getUri().toString().startsWith("content")
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An entry whose path cannot be resolved is ignored and returns true, so it
                    // does not stop its parent folder from being listed as empty.
                    if (rootFileItem == null) return true;
                    if (!rootFileItem.isDirectory()) {
                        // Hidden files are left out unless includeHidden is on, and they
                        // then count as content.
                        if (rootFileItem.isHidden() && !includeHidden) return false;
                        if (rootFileItem.getSize() != 0) return false;
                        // A zero-length file is listed, and with emptyFileStatus still true it
                        // lets its parent count as empty.
                        emptyFiles.add(rootFileItem);
                    } else {
                        // Excluded folders are neither entered nor listed, and they keep their
                        // parent from counting as empty: they hold content the user protected.
                        if (isExcluded(rootFileItem.getPath())) return false;
                        // subDir is false only for a hidden folder while includeHidden is off.
                        boolean subDir = rootFileItem.isHidden() ? includeHidden : true;
                        // Skipped and treated as content in two cases: a hidden folder with
                        // includeHidden off, or a path containing "/Android" or
                        // "/.android_secure" with includeAndroidFolders off. The trailing !subDir
                        // is always false here, because a true !subDir has already short-circuited
                        // the ||.
                        if (
                                !subDir
                                        ||
                                        (rootFileItem.getPath().contains(File.separator+"Android")
                                        ||
                                        rootFileItem.getPath().contains(File.separator+".android_secure")
                                        ?
                                        !includeAndroidFolders : !subDir)
                        ) return false;
                        // A folder with no children is listed at once; this also applies to a
                        // storage root passed straight from scanStorageRoots.
                        DocumentFile [] list = rootFile.listFiles();
                        if (list.length == 0) {
                            emptyDirectories.add(rootFileItem);
                            return true;
                        }
                        // The compound &= still calls scanFile on every child after one holds
                        // content, so empty entries deeper down are still listed. Children are
                        // added before their parent: an empty /s/A/B is listed and returns true,
                        // then /s/A is listed. If stopped cuts the loop short, the status can be
                        // true for an unfinished folder, but run discards stopped results.
                        for (int i = 0; !stopped && i < list.length; i++) {
                            emptyFileStatus &= scanFile (list[i]);
                        }
                        if (emptyFileStatus) emptyDirectories.add(rootFileItem);
                    }
                    return emptyFileStatus;
                }

                private void scanStorageRoots () {
                    // A root is skipped when it cannot be opened, is excluded, or falls under a
                    // switched-off option. It uses the same Android-folder and hidden-entry rules
                    // as scanFile.
                    for (int i = 0; !stopped && i < storageChooserData.entries.size(); i++) {
                        DocumentFile storageRootDocument;
                        FileItem fileItem = storageChooserData.entries.get(i);
                        // Tree-URI roots are opened through the Storage Access Framework; the
                        // other roots are opened as plain File paths.
                        if (fileItem.isTreeUri()) {
                            storageRootDocument = DocumentFile.fromTreeUri(EmptyContentWiperService.this, Uri.parse(fileItem.getUri()));
                        } else {
                            storageRootDocument = DocumentFile.fromFile(new File(fileItem.getPath()));
                        }
                        if (storageRootDocument == null) continue;
                        //Before diving further inside this directory, must check if this directory is contained inside exception list.
                        if (isExcluded (fileItem.getPath())) continue;
                        // The test is a substring match on the path, so a root such as
                        // /storage/emulated/0/Android/media is scanned only with
                        // includeAndroidFolders on, whatever its hidden state, and a root that is
                        // neither Android nor hidden is always scanned.
                        if (
                                fileItem.getPath().contains(File.separator+"Android")
                                ||
                                fileItem.getPath().contains(File.separator+".android_secure")
                        ?
                                includeAndroidFolders : fileItem.isHidden() ? includeHidden : true
                        ) scanFile (storageRootDocument);
                    }
                }

                @Override
                public void run () {
                    // Everything below runs on the worker thread; onStartCommand has already
                    // returned on the main thread right after start().
                    scanStorageRoots ();
                    sortEntries ();
                    // Cleared whether or not the scan was stopped, so the flag set by
                    // ExceptionChooserActivity is back to false once the worker ends.
                    AppPaths.emptyContentWiperRunning = false;
                    if (!stopped) {
                        int emptyDirectoryCount = emptyDirectories.size();
                        int emptyFileCount = emptyFiles.size();
                        if (emptyDirectoryCount != 0 || emptyFileCount != 0) {
                            // The lists reach emptyContentResultFile only when at least one entry
                            // was found.
                            FileUtils.writeFileText (
                                    AppPaths.emptyContentResultFile,
                                    new Gson().toJson(new FileListPair(emptyFiles, emptyDirectories))
                            );
                            notificationBuilder = new NotificationCompat.Builder(EmptyContentWiperService.this, "STORAGE_ORGANIZER_EMPTY_CONTENT_REMOVER_SERVICE_NOTIFICATION");
                            notificationBuilder.setSmallIcon(R.drawable.storage_icon);
                            // Each count takes its plural string only above 1, so 0 and 1 both use
                            // the singular word; e.g. 2 folders and 0 files gives the folders
                            // string and the file string.
                            notificationBuilder.setContentTitle(getString(R.string.found_str) + " " + emptyDirectoryCount + " " + getString(emptyDirectoryCount > 1 ? R.string.folders_str : R.string.folder_str) + " & " + emptyFileCount + " " + getString(emptyFileCount > 1 ? R.string.files_str : R.string.file_str));
                            notificationBuilder.setContentText(getString(R.string.tap_to_see_details_str));
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            notificationBuilder.addAction(
                                    R.drawable.close_icon,
                                    getString(R.string.dismiss_str),
                                    PendingIntent.getService(
                                            EmptyContentWiperService.this,
                                            (int) Calendar.getInstance().getTimeInMillis()%9999,
                                            new Intent(EmptyContentWiperService.this, EmptyContentWiperStopperService.class),
                                            PendingIntent.FLAG_ONE_SHOT
                                    )
                            );
                            // Tapping the notification body starts
                            // EmptyContentWiperFinalizerService, while the Dismiss action starts
                            // the stopper service; setOngoing and no auto-cancel keep the
                            // notification up after a tap or a swipe.
                            notificationBuilder.setContentIntent(
                                    PendingIntent.getService(
                                            EmptyContentWiperService.this,
                                            (int) Calendar.getInstance().getTimeInMillis()%9999,
                                            new Intent(EmptyContentWiperService.this, EmptyContentWiperFinalizerService.class),
                                            PendingIntent.FLAG_ONE_SHOT
                                    )
                            );
                            notificationBuilder.setAutoCancel(false);
                            notificationBuilder.setOngoing(true);
                        } else {
                            // Nothing found: any emptyContentResultFile from an earlier run is
                            // deleted below so it is not read as this run's result.
                            notificationBuilder = new NotificationCompat.Builder(EmptyContentWiperService.this, "STORAGE_ORGANIZER_EMPTY_CONTENT_REMOVER_SERVICE_NOTIFICATION");
                            notificationBuilder.setSmallIcon(R.drawable.storage_icon);
                            notificationBuilder.setContentTitle(getString(R.string.scan_complete_str));
                            notificationBuilder.setContentText(getString(R.string.no_empty_content_found_str));
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            notificationBuilder.addAction(
                                    R.drawable.close_icon,
                                    getString(R.string.dismiss_str),
                                    PendingIntent.getService(
                                            EmptyContentWiperService.this,
                                            (int) Calendar.getInstance().getTimeInMillis()%9999,
                                            new Intent(EmptyContentWiperService.this, EmptyContentWiperStopperService.class),
                                            PendingIntent.FLAG_ONE_SHOT
                                    )
                            );
                            notificationBuilder.setAutoCancel(false);
                            notificationBuilder.setOngoing(true);
                            //if backup file exists delete it
                            if (AppPaths.emptyContentResultFile.exists()) AppPaths.emptyContentResultFile.delete();
                        }
                        // Posting under the same notificationId replaces the scanning notification
                        // with the result, and the service remains in the foreground.
                        startForeground(notificationId, notificationBuilder.build());
                    } else {
                        //if backup file exists delete it
                        if (AppPaths.emptyContentResultFile.exists()) AppPaths.emptyContentResultFile.delete();
                    }
                    // The scan is over, so the result notification waits without holding the CPU.
                    wakeLock.release();
                }
            });
            emptyContentFinderThread.start();
        } catch (Exception e) {
            e.printStackTrace ();
            // An exception during setup is appended to AppPaths.errorLogFile with one stack frame
            // per line; the worker does not start if the failure comes before start().
            StackTraceElement [] stackTraceElements = e.getStackTrace();
            StringBuilder log = new StringBuilder(0);
            log.append("\n\n\nLogging " + stackTraceElements.length + " items:\n from class " + EmptyContentWiperService.class.getSimpleName());
            for (int i = 0; i < stackTraceElements.length; i++) {
                log.append(stackTraceElements[i].toString());
                log.append("\n");
            }
            FileUtils.appendText(AppPaths.errorLogFile, log.toString());
        }
        // START_NOT_STICKY keeps the system from restarting the service after its process is
        // killed, so an interrupted scan is not resumed.
        return START_NOT_STICKY;
    }
}
