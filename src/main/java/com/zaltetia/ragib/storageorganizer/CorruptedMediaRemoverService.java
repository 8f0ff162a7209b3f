/*
 * Scans the storage roots chosen by the user for files of one media type that fail to decode, play
 * or parse, and saves what it finds, largest first, as JSON in AppPaths.corruptedMediaResultFile.
 * onStartCommand reads the intent extras and preference files, posts a foreground notification and
 * starts a worker thread. That thread walks the roots recursively, skips exception directories
 * through a binary search, checks each file by MIME type and sorts the hits by size. When it
 * finishes, it replaces the notification with a result notification. The volatile stopped flag,
 * set in onDestroy, is shared with the worker so that every loop and the sort can end early.
 */
package com.zaltetia.ragib.storageorganizer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Foreground service that walks the chosen storage roots on a background thread and collects files
 * of one media type that fail to open, decode or parse. The results, largest first, go to
 * AppPaths.corruptedMediaResultFile.
 */
public class CorruptedMediaRemoverService extends Service {

    /**
     * Computed once per instance from the current time (the milliseconds are cast to int, then
     * reduced modulo Integer.MAX_VALUE), so the progress notification and the final notification
     * replace each other under one id.
     */
    private final int		notificationId;

    private PackageManager   packageManager;
    private ContentResolver  contentResolver;

    /**
     * Roots to scan, read from the "StorageChooserData" extra; each entry is opened either as a
     * tree URI or as a plain file path.
     */
    private ChooserData      storageSelection;
    /**
     * Directories to skip; containsPath binary-searches entries by getPath() with
     * String.compareTo, so the list must be sorted in that order or matches are missed.
     */
    private ChooserData      exceptionSelection;

    /**
     * Filled only by the worker thread, then sorted in place and serialized.
     */
    private List<FileItem>   foundFiles;
    /**
     * Selects the check in scanDirectory: 4 image, 5 audio, 6 video, 7 APK; any other value
     * collects nothing.
     */
    private int              mediaType;

    private NotificationCompat.Builder        notificationBuilder;

    private PowerManager.WakeLock wakeLock;
    private String wakeLockTag;
    private PowerManager powerManager;

    private boolean          scanAndroidFolders;
    private boolean          scanHiddenFiles;

    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread polls it in
     * every scan loop and in the sort.
     */
    private volatile boolean	stopped;

    /**
     * On API 26+ notifications need a channel; the id string must match the one passed to every
     * NotificationCompat.Builder below.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel  channel = new NotificationChannel("STORAGE_ORGANIZER_CORRUPTED_MEDIA_REMOVER_SERVICE_NOTIFICATION", getString(R.string.storage_organizer_corrupted_media_remover_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.storage_organizer_corrupted_media_remover_notification_channel_description));
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager  notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The notification id is fixed here, before any start command, so repeated starts reuse it.
     */
    public CorruptedMediaRemoverService() {
        notificationId = (int) Calendar.getInstance().getTimeInMillis() % Integer.MAX_VALUE;
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Takes a partial wake lock so the CPU keeps running while the screen is off during a long
     * scan.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        wakeLockTag    = this.getPackageName() + ":CorruptedMediaRemoverService";
        powerManager   = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock       = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        // Not reference counted: the worker releases it when the scan ends, onDestroy may release
        // it again, and a later start takes it anew.
        wakeLock.setReferenceCounted(false);

        // 1000 * 60 * 60 * 3 = 10,800,000 ms, so the lock expires on its own after three hours if
        // it is never released.
        final int       wakeLockTimeoutDuration = 1000 * 60 * 60 * 3;

        wakeLock.acquire(wakeLockTimeoutDuration);
    }

    /**
     * Setting stopped makes the worker's loops and quickSort return at their next check; the
     * worker then deletes any result file instead of posting results.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        stopped = true;

        if (wakeLock != null)
        {
            wakeLock.release(); // after working
        }
    }

    /**
     * Runs on the main thread and only sets up state; the scan runs on scanThread.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        try {

            // Cleared so that a new start after a stop can scan again.
            stopped = false;
            // Acquired again because the worker released the lock at the end of a previous scan;
            // the lock is not reference counted, so one release undoes both acquires.
            wakeLock.acquire(1000 * 60 * 60 * 3);

            contentResolver             =  getContentResolver();
            packageManager              =  getApplicationContext().getPackageManager();

            storageSelection            =  (ChooserData)intent.getSerializableExtra("StorageChooserData");
            exceptionSelection          =  (ChooserData)intent.getSerializableExtra("ExceptionChooserData");

            // Each preference file holds "1" to enable; any other content counts as off.
            scanAndroidFolders		    =  FileUtils.readFileText(AppPaths.scanAndroidPref).equals("1");
            scanHiddenFiles		    =  FileUtils.readFileText(AppPaths.scanHiddenPref).equals("1");

            foundFiles             	    =  new ArrayList<FileItem>(0);

            // Stays Integer.MIN_VALUE if the extra is missing or not a number, which matches no
            // case in the switch, so the scan collects nothing.
            mediaType					=  Integer.MIN_VALUE;

            try {
                mediaType               =  Integer.parseInt(intent.getStringExtra("media_type_id"));
            }
            catch(final Exception e) {

            }

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            createNotificationChannel();

            notificationBuilder      = new NotificationCompat.Builder(this, "STORAGE_ORGANIZER_CORRUPTED_MEDIA_REMOVER_SERVICE_NOTIFICATION");

            notificationBuilder.setSmallIcon(R.drawable.storage_icon);
            notificationBuilder.setContentTitle(this.getString(R.string.scanning_str));
            notificationBuilder.setContentText(this.getString(R.string.damaged_corrupted_files));
            // Maximum 1, progress 0 and indeterminate true give a spinning bar, since the total
            // number of files is unknown.
            notificationBuilder.setProgress(1, 0, true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // The Stop action starts CorruptedMediaRemoverServiceStopperService; the request code
            // is the current time cast to int, modulo 9999.
            notificationBuilder.addAction(R.drawable.close_icon, getString(R.string.stop_str), PendingIntent.getService(this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(this, CorruptedMediaRemoverServiceStopperService.class), PendingIntent.FLAG_ONE_SHOT));
            notificationBuilder.setOngoing(true);

            // Must run before the scan starts so the service keeps foreground status during the
            // whole walk.
            startForeground(notificationId, notificationBuilder.build());

            final Thread  scanThread = new Thread(new Runnable() {

                // Lomuto-style partition for descending order: items with size >= pivot (the last
                // item) are moved to the front. Example sizes [3,9,5]: pivot 5, 9 swaps to index
                // 0, then the pivot swaps into index 1, giving [9,5,3] and returning 1.
                private int partition(final List<FileItem> list, int leftIndex, final int rightIndex) {

                    final long pivot     = list.get(rightIndex).getSize();
                    int        leftIdx   = leftIndex;
                    int        rightIdx  = rightIndex;

                    while(!stopped && (leftIdx < rightIdx))
                    {
                        if(list.get(leftIdx).getSize() >= pivot)
                        {
                            final FileItem temp = list.get(leftIndex);
                            list.set(leftIndex, list.get(leftIdx));
                            list.set(leftIdx, temp);
                            ++leftIndex;
                        }

                        ++leftIdx;
                    }

                    // rightIdx still equals rightIndex here, since only leftIdx advances; this
                    // puts the pivot between the larger and smaller items.
                    final FileItem temp    = list.get(leftIndex);
                    list.set(leftIndex, list.get(rightIdx));
                    list.set(rightIndex, temp);

                    return leftIndex;
                }

                // Binary search over exceptionSelection.entries; only exact string equality with
                // an entry counts, so subfolders of an excluded folder are excluded only because
                // the walk never descends into that folder.
                private boolean containsPath(final String /*sorted*/ path) {

                    int          lower    = 0;
                    int          upper    = exceptionSelection.entries.size() - 1;
                    int          index;

                    while(lower <= upper)
                    {
                        index   = (lower + upper) / 2;

                        if(path.compareTo(exceptionSelection.entries.get(index).getPath()) < 0)
                        {
                            upper = index - 1;
                        }
                        else
                        if(path.compareTo(exceptionSelection.entries.get(index).getPath()) > 0)
                        {
                            lower = index + 1;
                        }
                        else
                        {
                            return true;
                        }
                    }

                    return false;
                }

                // Recursion depth grows with list size on already-ordered input; when stopped is
                // set, sorting ends and the list is left partly ordered, but it is not saved in
                // that case.
                private void quickSort(final List<FileItem> list, final int leftIndex, final int rightIndex) {

                    if((leftIndex < rightIndex) && !stopped)
                    {
                        final int pivotIndex = partition(list, leftIndex, rightIndex);

                        quickSort(list, leftIndex, pivotIndex - 1);
                        quickSort(list, pivotIndex + 1, rightIndex);
                    }
                }

                private void sortFoundFiles() {

                    quickSort(foundFiles, 0, foundFiles.size() - 1);
                }

                // Depth-first walk of one DocumentFile tree; each file that fails its type's check
                // is added to foundFiles, and each eligible subdirectory is walked recursively.
                private void scanDirectory(final DocumentFile dir) {

                    final DocumentFile[] entryTree = dir.listFiles();

                    for(int entryIndex = 0; !stopped && (entryTree != null) && (entryIndex < entryTree.length); ++entryIndex)
                    {
                        FileItem item = null;

                        try {
                            // An entry whose path cannot be resolved leaves item null and is
                            // skipped, along with its whole subtree if it is a directory.
                            item = new FileItem(entryTree[entryIndex], PathResolver.resolvePath(CorruptedMediaRemoverService.this, entryTree[entryIndex].getUri(), false), entryTree[entryIndex].getUri().toString().startsWith("content"));
                        }
                        catch (final Exception e)
                        {
                            e.printStackTrace();
                        }

                        // Hidden entries are considered only when scanHiddenFiles is set.
                        if((item != null) && (item.isHidden() ? scanHiddenFiles : true))
                        {
                            if(!item.isDirectory())
                            {
                                // looking for damaged/corrupt media files of the chosen type
                                switch (mediaType) {

                                    // Each case first filters by MIME type, so the costly open or
                                    // decode runs only on files of the requested kind.
                                    case 7:
                                        if (isApk(entryTree[entryIndex]) && !isValidApk(entryTree[entryIndex]))
                                            foundFiles.add(item);
                                        break;

                                    case 6:
                                        if (isVideo(entryTree[entryIndex]) && !canPlayVideo(entryTree[entryIndex]))
                                            foundFiles.add(item);
                                        break;

                                    case 5:
                                        if (isAudio(entryTree[entryIndex]) && !canPlayAudio(entryTree[entryIndex]))
                                            foundFiles.add(item);
                                        break;


                                    case 4:
                                        if (isImage(entryTree[entryIndex]) && !canDecodeImage(entryTree[entryIndex]))
                                            foundFiles.add(item);
                                        break;
                                }
                            }
                            else
                            if(!containsPath(item.getPath()))
                            {
                                // Reached only for directories not in the exception list. Paths
                                // that contain /Android or /.android_secure anywhere as a
                                // substring are descended only when scanAndroidFolders is set.
                                // Recursion depth equals directory depth.
                                if(!(item.getPath().contains(File.separator + "Android"      ))
                                        && !(item.getPath().contains(File.separator + ".android_secure")))
                                {
                                    scanDirectory(entryTree[entryIndex]);
                                }
                                else
                                if(scanAndroidFolders)
                                {
                                    scanDirectory(entryTree[entryIndex]);
                                }
                            }
                        }
                    }
                }

                // Walks the roots in list order; the same Android, exception and hidden rules that
                // scanDirectory applies to subdirectories decide here whether a root is walked at
                // all.
                private void scanSelectedDirectories() {

                    for(int selIndex = 0; !stopped && (selIndex < storageSelection.entries.size()); ++selIndex)
                    {
                        final FileItem  item    = storageSelection.entries.get(selIndex);
                        DocumentFile dir;

                        // Entries flagged isTreeUri are opened through their stored URI; the rest
                        // are opened from their plain path.
                        if(item.isTreeUri())
                        {
                            dir = DocumentFile.fromTreeUri(CorruptedMediaRemoverService.this, Uri.parse(item.getUri()));
                        }
                        else
                        {
                            dir = DocumentFile.fromFile(new File(item.getPath()));
                        }

                        // For a root under /Android or /.android_secure only scanAndroidFolders
                        // counts, and the hidden check is not applied.
                        if((dir != null)
                                && !containsPath(item.getPath())
                                && ((item.getPath().contains(File.separator + "Android")
                                || item.getPath().contains(File.separator + ".android_secure"))
                                ?  scanAndroidFolders
                                :  (item.isHidden() ? scanHiddenFiles : true)))
                        {
                            scanDirectory(dir);
                        }
                    }
                }

                // A null MIME type (as for directories or unknown types) makes each is* method
                // return false, so the file is never checked.
                private boolean isApk(final DocumentFile file) {
                    String mimeType = file.getType();
                    if (mimeType == null)
                        return false;
                    return mimeType.equals("application/vnd.android.package-archive");
                }

                private boolean isAudio(final DocumentFile file) {
                    String mimeType = file.getType();
                    if (mimeType == null)
                        return false;
                    return mimeType.equals("audio/mpeg")    ||
                            mimeType.equals("audio/mp4"  ) ||
                            mimeType.equals("audio/aac"  ) ||
                            mimeType.equals("audio/amr"  ) ||
                            mimeType.equals("audio/x-wav") ||
                            mimeType.equals("audio/flac" ) ||
                            mimeType.equals("audio/midi" ) ||
                            mimeType.equals("audio/3gpp" ) ||
                            mimeType.equals("audio/ogg"  ) ||
                            mimeType.equals("audio/x-matroska");
                }

                private boolean isImage(final DocumentFile file) {
                    String mimeType = file.getType();
                    if (mimeType == null)
                        return false;
                    return mimeType.equals("image/jpeg") ||
                            mimeType.equals("image/png")  ||
                            mimeType.equals("image/gif")  ||
                            mimeType.equals("image/bmp" );
                }

                private boolean isVideo(final DocumentFile file) {
                    String mimeType = file.getType();
                    if (mimeType == null)
                        return false;
                    return mimeType.equals("video/mp4") ||
                            mimeType.equals("video/3gpp") ||
                            mimeType.equals("video/webm") ||
                            mimeType.equals("video/x-matroska") ||
                            mimeType.equals("video/avi") ||
                            mimeType.equals("video/quicktime");
                }

                // Parses the archive through PackageManager using the resolved filesystem path; a
                // null result marks the APK as invalid.
                private boolean isValidApk(final DocumentFile file) {
                    try {
                        return (packageManager.getPackageArchiveInfo(PathResolver.resolvePath(CorruptedMediaRemoverService.this, file.getUri(), false), 0) != null);
                    }

                    catch (final Exception e)
                    {

                    }

                    // An exception while resolving or parsing counts as valid, so such files are
                    // not reported.
                    return true;
                }

                // MediaPlayer.create returns null when it cannot prepare the source; only that
                // null marks the file as corrupt, and a thrown exception counts as playable.
                private boolean canPlayAudio(final DocumentFile file) {

                    MediaPlayer player;

                    try {
                        player = MediaPlayer.create(CorruptedMediaRemoverService.this, file.getUri());
                    }
                    catch(final Exception e)
                    {
                        return true;
                    }

                    // The player is created only as a probe and released at once; on a null player
                    // the release throws and that is ignored.
                    try{
                        player.release();
                    }
                    catch (final Exception e)
                    {

                    }

                    return (player != null);
                }

                // A file that cannot be opened counts as valid; only a stream that BitmapFactory
                // fails to decode (null bitmap) marks the image as corrupt.
                private boolean canDecodeImage(final DocumentFile file) {

                    InputStream inputStream;

                    try {
                        inputStream = contentResolver.openInputStream(file.getUri());
                    }
                    catch(final Exception e)
                    {
                        return true;
                    }

                    // Decodes the full bitmap into memory just to test it, so large images cost
                    // full-size memory during the scan.
                    final Bitmap    bitmap = BitmapFactory.decodeStream(inputStream);

                    try {
                        inputStream.close();
                    }
                    catch (final Exception e)
                    {

                    }

                    return (bitmap != null);
                }

                // Same probe as canPlayAudio, used for the video MIME types.
                private boolean canPlayVideo(final DocumentFile file) {

                    MediaPlayer player;

                    try {
                        player = MediaPlayer.create(CorruptedMediaRemoverService.this, file.getUri());
                    }
                    catch(final Exception e)
                    {
                        return true;
                    }

                    try{
                        player.release();
                    }
                    catch (final Exception e)
                    {

                    }

                    return (player != null);
                }

                // Order matters: walk, sort, then publish, all on this thread, so foundFiles is
                // never touched by two threads at once.
                @Override
                public void run() {

                    scanSelectedDirectories();          // sequentially goes through the selected dirs
                    sortFoundFiles();                   // sorts the list of found files by size, largest first

                    // Cleared whether the scan finished or was stopped.
                    AppPaths.corruptedMediaRemoverRunning = false;

                    if (!stopped)
                    {
                        final int   filesCount = foundFiles.size();

                        // With no hits, any result file from an earlier scan is deleted so that it
                        // cannot be shown as the current result.
                        if (filesCount == 0)
                        {
                            if (AppPaths.corruptedMediaResultFile.exists())
                            {
                                AppPaths.corruptedMediaResultFile.delete();
                            }

                            // A new builder drops the progress bar and the Stop action of the
                            // scanning notification.
                            notificationBuilder      = new NotificationCompat.Builder(CorruptedMediaRemoverService.this, "STORAGE_ORGANIZER_CORRUPTED_MEDIA_REMOVER_SERVICE_NOTIFICATION");

                            notificationBuilder.setSmallIcon(R.drawable.storage_icon);
                            notificationBuilder.setContentTitle(CorruptedMediaRemoverService.this.getString(R.string.scan_complete_str));
                            notificationBuilder.setContentText(CorruptedMediaRemoverService.this.getString(R.string.corrupted_media_not_found_str));
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            notificationBuilder.addAction(R.drawable.close_icon,CorruptedMediaRemoverService.this.getString(R.string.dismiss_str), PendingIntent.getService(CorruptedMediaRemoverService.this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(CorruptedMediaRemoverService.this, CorruptedMediaRemoverServiceStopperService.class), PendingIntent.FLAG_ONE_SHOT));
                            notificationBuilder.setAutoCancel(false);
                            notificationBuilder.setOngoing(true);
                        }
                        else
                        {
                            // The media type is saved with the list so that the reader knows which
                            // check produced it.
                            final Gson      gson    = new Gson();
                            final ItemListHolder       holder  = new ItemListHolder(foundFiles, mediaType);
                            final String               json    = gson.toJson(holder);

                            FileUtils.writeFileText(AppPaths.corruptedMediaResultFile, json);

                            notificationBuilder      = new NotificationCompat.Builder(CorruptedMediaRemoverService.this, "STORAGE_ORGANIZER_CORRUPTED_MEDIA_REMOVER_SERVICE_NOTIFICATION");

                            notificationBuilder.setSmallIcon(R.drawable.storage_icon);
                            // The title reads as the found text, the count, then the singular or
                            // plural word, chosen by filesCount > 1.
                            notificationBuilder.setContentTitle(CorruptedMediaRemoverService.this.getString(R.string.found_str) + " " + filesCount + " " + (filesCount > 1 ? CorruptedMediaRemoverService.this.getString(R.string.files_str) : CorruptedMediaRemoverService.this.getString(R.string.file_str)));
                            notificationBuilder.setContentText(CorruptedMediaRemoverService.this.getString(R.string.tap_to_see_details_str));
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            notificationBuilder.addAction(R.drawable.close_icon,CorruptedMediaRemoverService.this.getString(R.string.dismiss_str), PendingIntent.getService(CorruptedMediaRemoverService.this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(CorruptedMediaRemoverService.this, CorruptedMediaRemoverServiceStopperService.class), PendingIntent.FLAG_ONE_SHOT));
                            // Tapping the notification starts
                            // CorruptedMediaRemoverServiceFinalizerService; Dismiss starts the
                            // stopper service.
                            notificationBuilder.setContentIntent(PendingIntent.getService(CorruptedMediaRemoverService.this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(CorruptedMediaRemoverService.this, CorruptedMediaRemoverServiceFinalizerService.class), PendingIntent.FLAG_ONE_SHOT));
                            notificationBuilder.setAutoCancel(false);
                            notificationBuilder.setOngoing(true);
                        }

                        // Calling startForeground again with the same id replaces the scanning
                        // notification with the result.
                        startForeground(notificationId, notificationBuilder.build());
                    }
                    else // cancelled permanently, no need to keep data
                    {
                        // A stopped scan leaves no result file behind, including one from an
                        // earlier run.
                        if (AppPaths.corruptedMediaResultFile.exists())
                        {
                            AppPaths.corruptedMediaResultFile.delete();
                        }
                    }

                    // The scan is over, so the result notification waits without holding the CPU.
                    wakeLock.release();
                }
            });

            scanThread.start();
        }

        catch (final Exception e)
        {
            // Any failure during setup is appended to AppPaths.errorLogFile as a header line
            // followed by one stack frame per line; the scan thread is then not started.
            e.printStackTrace();

            final StackTraceElement[]   lines    = e.getStackTrace();
            final StringBuilder         report   = new StringBuilder(0);

            report.append("\n\n\nLogging " + lines.length + " items:\n from class " + CorruptedMediaRemoverService.class.getSimpleName());

            for (int index = 0; index < lines.length; ++index)
            {
                report.append(lines[index].toString());
                report.append("\n");
            }

            FileUtils.appendText(AppPaths.errorLogFile, report.toString());
        }

        return START_NOT_STICKY;
    }
}
