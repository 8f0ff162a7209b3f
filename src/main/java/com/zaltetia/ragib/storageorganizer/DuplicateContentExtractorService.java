/*
 * Runs a duplicate-file scan as a foreground service. onStartCommand reads the chosen roots, the
 * exception list and the scan preferences, posts a progress notification, and hands the work to a
 * worker thread. The worker walks the roots into a list of non-empty candidate files. It then
 * groups equal-size candidates whose contents compare equal, sorts the groups, writes them as JSON
 * to AppPaths.duplicateResultFile and swaps in a summary notification. The volatile cancelled
 * flag, set in onDestroy, is checked in every loop so a stop ends the work early. A partial wake
 * lock keeps the CPU running until the worker finishes.
 */
package com.zaltetia.ragib.storageorganizer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DuplicateContentExtractorService extends Service
{
    /**
     * Number of groups found; the worker writes a result file only when this is above zero.
     */
    private int duplicateGroupCount;
    /**
     * Counts every file in every group, the first one included, so a group of three adds 3.
     */
    private int duplicateCount;
    /**
     * Each inner list holds files judged identical, headed by the candidate that opened the group;
     * serialized through FileGroupsHolder.
     */
    private List<List<FileItem>> duplicateGroups;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Fixed for the life of this service instance, so the completion notification posted with
     * startForeground replaces the progress one instead of adding a second.
     */
    private final int notificationId = (int) Calendar.getInstance().getTimeInMillis() % Integer.MAX_VALUE;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker; volatile
     * makes each write visible to the worker's loop checks.
     */
    private volatile boolean cancelled;

    /**
     * Filled by collectFiles in walk order; findDuplicates reads it by index.
     */
    private List<DuplicateCandidate> candidates;
    private ChooserData storageChooserData;
    private ChooserData exceptionChooserData;
    private ContentResolver contentResolver;
    /**
     * 0 compares only the first block of each file, 1 compares whole files; any other stored value
     * is reset to 0.
     */
    private int compareMode;
    private boolean scanHiddenContent;
    private boolean scanAndroidFolders;
    /**
     * Sum over groups of file size times group size, shown in the completion title.
     */
    private long totalDuplicateSize;

    private String wakeLockTag;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    /**
     * Channels exist only from API 26, so older versions skip this and NotificationCompat ignores
     * the channel id there. The id string must match the one passed to each
     * NotificationCompat.Builder below.
     */
    private void createNotificationChannel()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel =  new NotificationChannel("STORAGE_ORGANIZER_DUPLICATE_CONTENT_EXTRACTOR_SERVICE_NOTIFICATION" , getString(R.string.storage_organizer_duplicate_content_extractor_notification_channel_name) , NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.storage_organizer_duplicate_content_extractor_notification_channel_description));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        wakeLockTag = getPackageName() + ":DuplicateContentExtractorService";
        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , wakeLockTag);
        // Not reference counted: the worker releases it when the scan ends, onDestroy may release
        // it again, and a later start takes it anew.
        wakeLock.setReferenceCounted(false);
        // The hold times out after 180 minutes (10,800,000 ms) if the worker never releases it.
        wakeLock.acquire(180 * 60 * 1000L);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Tells the worker thread to stop. Once it reaches its final check, it deletes
        // AppPaths.duplicateResultFile instead of writing results.
        cancelled = true;
        if(wakeLock != null)
            wakeLock.release();
    }

    @Override
    public int onStartCommand(Intent intent , int flags , int startId)
    {
        try
        {
            cancelled = false;
            // Because the lock is not reference counted, taking it again while the onCreate hold
            // is active leaves a single hold with a new 180-minute timeout.
            wakeLock.acquire(180 * 60 * 1000L);
            contentResolver = getContentResolver();
            // A null intent throws here and lands in the catch below, so no scan starts.
            storageChooserData = (ChooserData) intent.getSerializableExtra("StorageChooserData");
            // Its entries must be sorted by path in String.compareTo order, because isExcluded
            // searches them by halving.
            exceptionChooserData = (ChooserData) intent.getSerializableExtra("ExceptionChooserData");

            // A preference counts as on only when the file reads exactly "1". scanHiddenContent
            // comes from scanHiddenPref and gates hidden entries below.
            scanAndroidFolders = FileUtils.readFileText(AppPaths.scanAndroidPref).equals("1");
            scanHiddenContent = FileUtils.readFileText(AppPaths.scanHiddenPref).equals("1");

            // Counters and lists are reset on each start, since one service instance may be
            // started more than once.
            duplicateGroupCount = 0;
            duplicateCount = 0;
            totalDuplicateSize = 0;

            candidates = new ArrayList<>(0);
            duplicateGroups = new ArrayList<>(0);

            try
            {
                // A parse failure, such as an empty or non-numeric file, resets both the file and
                // the mode to 0.
                compareMode = Integer.parseInt(FileUtils.readFileText(AppPaths.duplicateScanModeFile));
            }
            catch (Exception e)
            {
                FileUtils.writeFileText(AppPaths.duplicateScanModeFile, "0");
                compareMode = 0;
            }

            // Example: a stored "2" parses but is out of range, so it is rewritten as "0".
            if(compareMode > 1 || compareMode < 0)
            {
                FileUtils.writeFileText(AppPaths.duplicateScanModeFile, "0");
                compareMode = 0;
            }

            createNotificationChannel();

            notificationBuilder = new NotificationCompat.Builder(DuplicateContentExtractorService.this, "STORAGE_ORGANIZER_DUPLICATE_CONTENT_EXTRACTOR_SERVICE_NOTIFICATION");
            // Indeterminate progress bar; the Stop action starts
            // DuplicateContentExtractorServiceStopperService through a one-shot PendingIntent
            // whose request code is taken from the clock.
            notificationBuilder.setSmallIcon(R.drawable.storage_icon)
                    .setContentTitle(getString(R.string.scanning_str))
                    .setContentText(getString(R.string.main_menu_str0))
                    .setProgress(1, 0, true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .addAction(R.drawable.close_icon, getString(R.string.stop_str), PendingIntent.getService(this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(this, DuplicateContentExtractorServiceStopperService.class), PendingIntent.FLAG_ONE_SHOT))
                    .setOngoing(true);
            // Shows the progress notification under notificationId, which the worker reuses for
            // the result.
            startForeground(notificationId, notificationBuilder.build());

            // The scan runs off the main thread; exceptions thrown inside run are not caught by
            // the surrounding try, which covers setup only.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Order matters: the candidate list must be complete before findDuplicates,
                    // and the groups must exist before they are sorted.
                    scanSelectedRoots();
                    findDuplicates();
                    sortGroups(duplicateGroups);
                    // Cleared once the work ends, whether it was cancelled or not.
                    AppPaths.duplicateExtractorRunning = false;
                    if(!cancelled)
                    {
                        if(duplicateGroupCount > 0)
                        {
                            // Gson serializes the sorted groups through FileGroupsHolder.
                            String jsonData = new Gson().toJson(new FileGroupsHolder(duplicateGroups));
                            // Results are written to AppPaths.duplicateResultFile before the completion
                            // notification is posted.
                            FileUtils.writeFileText(AppPaths.duplicateResultFile , jsonData);
                            notificationBuilder = new NotificationCompat.Builder(DuplicateContentExtractorService.this, "STORAGE_ORGANIZER_DUPLICATE_CONTENT_EXTRACTOR_SERVICE_NOTIFICATION");
                            // For three identical 10 KB files the title reads found, 3, duplicates
                            // and the formatted 30 KB size. Tapping the notification starts
                            // DuplicateContentExtractorServiceFinalizerService, and Dismiss starts
                            // the stopper service.
                            notificationBuilder.setSmallIcon(R.drawable.storage_icon)
                                    .setContentTitle(getString(R.string.found_str) + " " + duplicateCount + " " + getString(R.string.duplicates_str) + " (" + FileUtils.formatFileSize(totalDuplicateSize) + ")").setContentText(getString(R.string.tap_to_see_details_str)).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                    .addAction(R.drawable.close_icon, getString(R.string.dismiss_str), PendingIntent.getService(DuplicateContentExtractorService.this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(DuplicateContentExtractorService.this, DuplicateContentExtractorServiceStopperService.class), PendingIntent.FLAG_ONE_SHOT))
                                    .setContentIntent(PendingIntent.getService(DuplicateContentExtractorService.this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(DuplicateContentExtractorService.this, DuplicateContentExtractorServiceFinalizerService.class), PendingIntent.FLAG_ONE_SHOT))
                                    .setAutoCancel(false)
                                    .setOngoing(true);
                        }
                        else
                        {
                            // With no groups there is no result file, so one left from an earlier
                            // run is removed.
                            if(AppPaths.duplicateResultFile.exists())
                                AppPaths.duplicateResultFile.delete();

                            notificationBuilder = new NotificationCompat.Builder(DuplicateContentExtractorService.this, "STORAGE_ORGANIZER_DUPLICATE_CONTENT_EXTRACTOR_SERVICE_NOTIFICATION");
                            notificationBuilder.setSmallIcon(R.drawable.storage_icon)
                                    .setContentTitle(getString(R.string.scan_complete_str)).setContentText(getString(R.string.no_duplicates_found_str)).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                    .addAction(R.drawable.close_icon, getString(R.string.dismiss_str), PendingIntent.getService(DuplicateContentExtractorService.this, (int) Calendar.getInstance().getTimeInMillis() % 9999, new Intent(DuplicateContentExtractorService.this, DuplicateContentExtractorServiceStopperService.class), PendingIntent.FLAG_ONE_SHOT))
                                    .setAutoCancel(false)
                                    .setOngoing(true);
                        }
                        // Reusing notificationId swaps the progress notification for the summary,
                        // and the service stays in the foreground.
                        startForeground(notificationId, notificationBuilder.build());
                    }
                    else
                    {
                        if(AppPaths.duplicateResultFile.exists())
                            AppPaths.duplicateResultFile.delete();
                    }
                    // The scan is over, so the result notification waits without holding the CPU.
                    wakeLock.release();
                }

                // Walks the children depth-first. A null listing counts as empty, and an entry
                // whose FileItem cannot be built is skipped. Hidden entries are skipped unless
                // scanHiddenContent is set. The third FileItem argument is true when the URI
                // string starts with "content".
                private void collectFiles(DocumentFile parentDocumentFile)
                {
                    FileItem fileItem;
                    DocumentFile[] documentFiles = parentDocumentFile.listFiles();
                    // The loop condition also ends the walk as soon as cancelled is set.
                    for(int i = 0; documentFiles != null && i < documentFiles.length && !cancelled; i++)
                    {
                        try
                        {
                            fileItem = new FileItem(documentFiles[i], PathResolver.resolvePath(DuplicateContentExtractorService.this, documentFiles[i].getUri(), false), documentFiles[i].getUri().toString().startsWith("content"));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            fileItem = null;
                        }
                        if (fileItem != null && (!fileItem.isHidden() || scanHiddenContent))
                        {
                            if (!fileItem.isDirectory())
                            {
                                long size;
                                // Zero-byte files never become candidates, so empty files are
                                // never reported as duplicates.
                                if ((size = fileItem.getSize()) != 0)
                                    candidates.add(new DuplicateCandidate(documentFiles[i], fileItem, size, true));
                            } else {
                                // An excluded directory is not entered, which also leaves out
                                // everything beneath it; the lookup matches the exact path only.
                                if (!isExcluded(fileItem.getPath()))
                                {
                                    // Any path containing a separator followed by Android matches.
                                    // The test therefore covers the folder itself, everything
                                    // under it, and any name that merely begins with Android.
                                    if (fileItem.getPath().contains(File.separator + "Android") || fileItem.getPath().contains(File.separator + ".android_secure"))
                                    {
                                        if (scanAndroidFolders)
                                            collectFiles(documentFiles[i]);
                                    }
                                    else
                                        collectFiles(documentFiles[i]);
                                }
                            }
                        }
                    }
                }

                // Roots whose isTreeUri() is true are opened from their stored URI, others from
                // their path. A root is skipped when its document is null or its exact path is in the
                // exception list. Android-folder roots skip the hidden check and depend only on
                // scanAndroidFolders.
                private void scanSelectedRoots()
                {
                    DocumentFile rootDocumentFile;
                    FileItem fileItem;
                    for(int i = 0; i < storageChooserData.entries.size() && !cancelled; i++)
                    {
                        fileItem = storageChooserData.entries.get(i);
                        if(fileItem.isTreeUri())
                            rootDocumentFile = DocumentFile.fromTreeUri(DuplicateContentExtractorService.this, Uri.parse(fileItem.getUri()));
                        else
                            rootDocumentFile = DocumentFile.fromFile(new File(fileItem.getPath()));
                        // Only the root's own path is looked up, so a root lying inside an
                        // excluded folder is still scanned.
                        if(rootDocumentFile != null && !isExcluded(fileItem.getPath()))
                        {
                            if(fileItem.getPath().contains(File.separator + "Android") || fileItem.getPath().contains(File.separator + ".android_secure"))
                            {
                                if(scanAndroidFolders)
                                    collectFiles(rootDocumentFile);
                            }
                            else if(!fileItem.isHidden() || scanHiddenContent)
                                collectFiles(rootDocumentFile);
                        }
                    }
                }

                private void sortGroups(List<List<FileItem>> groups)
                {
                    // Groups are ordered first, then the files within each group; an empty list
                    // passes last = -1 and returns at once.
                    quickSortGroups(groups , 0 , groups.size() - 1);
                    sortFilesInGroups(groups);
                }

                private void sortFilesInGroups(List<List<FileItem>> groups)
                {
                    for(int i = 0 ; i < groups.size() && !cancelled  ; i++)
                    {
                        // Example: files with times 5, 9 and 3 end as 9, 5, 3, newest first.
                        quickSortFiles(groups.get(i), 0, groups.get(i).size()-1);
                    }
                }

                // Lomuto partition. Items whose time is at or above the pivot (the last item) are
                // swapped to the front, then the pivot is placed after them, which gives
                // descending order. Example: times [5, 9, 3, 7] with pivot 7 become [9, 7, 3, 5],
                // and 1 is returned.
                private int partitionByLastModified(List<FileItem> arr , int first, int last)
                {
                    long pivot = arr.get(last).getLastModified();
                    int i = first;
                    FileItem temp;
                    // A cancel mid-loop leaves the list only partly ordered, but still a full
                    // permutation; nothing is written after a cancel.
                    for(int j = first; j < last && !cancelled; j++)
                    {
                        if(arr.get(j).getLastModified() >= pivot)
                        {
                            temp = arr.get(i);
                            arr.set(i, arr.get(j));
                            arr.set(j, temp);
                            i++;
                        }
                    }
                    temp = arr.get(i);
                    arr.set(i, arr.get(last));
                    arr.set(last, temp);

                    return i;
                }

                private void quickSortFiles(List<FileItem> arr , int first, int last)
                {
                    int j;
                    if(first < last && !cancelled)
                    {
                        // j is the pivot's final index, so only the two sides around it still need
                        // sorting.
                        j = partitionByLastModified(arr , first, last);
                        quickSortFiles(arr , first  , j - 1);
                        quickSortFiles(arr , j + 1, last);
                    }
                }

                private void quickSortGroups(List<List<FileItem>> groups , int first, int last)
                {
                    int j;
                    if (first < last && !cancelled) {
                        j = partitionGroups(groups, first, last);
                        quickSortGroups(groups, first, j - 1);
                        quickSortGroups(groups, j + 1, last);
                    }
                }

                // Same scheme as partitionByLastModified, keyed on the first item's size, so larger
                // groups move left.
                private int partitionGroups(List<List<FileItem>> groups , int first, int last) {
                    // Every kept group has at least two files, so get(0) exists, and its members
                    // were matched on equal size.
                    long pivot = groups.get(last).get(0).getSize();
                    int i = first;
                    List<FileItem> temp;
                    for (int j = first; j < last && !cancelled; j++)
                    {
                        if (groups.get(j).get(0).getSize() >= pivot)
                        {
                            temp = groups.get(i);
                            groups.set(i, groups.get(j));
                            groups.set(j, temp);
                            i++;
                        }
                    }
                    temp = groups.get(last);
                    groups.set(last, groups.get(i));
                    groups.set(i, temp);

                    return i;
                }

                // Each still-available candidate opens a group and is compared with every later
                // available candidate of the same size, so contents are read only for equal-size
                // pairs. Clearing available keeps a file in at most one group. Example: sizes
                // A=10, B=10, C=20, D=10 with A and D identical give one group [A, D]. B then
                // finds no available size-10 candidate left, and C has no match.
                private void findDuplicates()
                {
                    int i , j ;
                    int totalCandidateCount = candidates.size();
                    DuplicateCandidate candidate , other;
                    List<FileItem> fileItemList;
                    for(i = 0 ; i < totalCandidateCount && !cancelled ; i++)
                    {
                        if(candidates.get(i).available)
                        {
                            candidate = candidates.get(i);
                            candidate.available = false;
                            fileItemList = new ArrayList<>(0);
                            fileItemList.add(candidate.fileItem);
                            for(j = i + 1 ; j < totalCandidateCount && !cancelled ; j++)
                            {
                                other = candidates.get(j);
                                if(other.available)
                                {
                                    if (candidate.size == other.size)
                                    {
                                        // Members are compared with the group's first file only,
                                        // never with each other.
                                        if (filesAreIdentical(candidate.documentFile, other.documentFile))
                                        {
                                            fileItemList.add(other.fileItem);
                                            other.available = false;
                                            duplicateCount++;
                                        }
                                    }
                                }
                            }
                            // A group is kept only with at least two files; a cancel at this point
                            // drops the group being built.
                            if(fileItemList.size() > 1 && !cancelled)
                            {
                                duplicateGroups.add(fileItemList);
                                duplicateGroupCount++;
                                // This extra count is the group's first file, so the group adds
                                // exactly its size to duplicateCount.
                                duplicateCount++;
                                // Example: three identical 4096-byte files add 12288.
                                totalDuplicateSize += (candidate.size * fileItemList.size());
                            }
                        }
                    }
                }

                // binary search over the exception paths
                private boolean isExcluded(String path)
                {
                    boolean isExcluded = false;
                    int startIndex = 0;
                    // An empty exception list gives endIndex -1, so nothing is excluded. An
                    // unsorted list can make an existing match go unfound.
                    int endIndex = exceptionChooserData.entries.size() - 1;
                    int midIndex;
                    int comparison;
                    while (startIndex <= endIndex)
                    {
                        midIndex = (startIndex + endIndex) / 2;
                        // Exact, case-sensitive comparison; a path below an excluded folder
                        // compares unequal.
                        comparison = path.compareTo(exceptionChooserData.entries.get(midIndex).getPath());
                        if(comparison < 0)
                            endIndex = midIndex - 1;
                        else if(comparison > 0)
                            startIndex = midIndex + 1;
                        else {
                            isExcluded = true;
                            break;
                        }
                    }
                    return isExcluded;
                }

                private boolean filesAreIdentical(DocumentFile documentFile0 , DocumentFile documentFile1)
                {
                    // Stays false if either stream fails to open or a read throws, so an error
                    // never puts two files in one group.
                    boolean identical = false;
                    // Both streams are closed on every path, a failed open or read included.
                    try (BufferedInputStream bis0 = new BufferedInputStream(contentResolver.openInputStream(documentFile0.getUri()));
                         BufferedInputStream bis1 = new BufferedInputStream(contentResolver.openInputStream(documentFile1.getUri())))
                    {
                        // Two 131072-byte buffers per comparison, one for each file.
                        byte[] bytes0 = new byte[128 * 1024];
                        byte[] bytes1 = new byte[128 * 1024];
                        int read0;
                        int read1;
                        boolean result = true;
                        switch(compareMode)
                        {
                            // In mode 0, equal-size files that agree in their first 131072 bytes
                            // count as identical, even if they differ later on.
                            case 0:
                                // only the first block of each file is compared
                                read0 = readBlock(bis0 , bytes0);
                                read1 = readBlock(bis1 , bytes1);
                                // Only the overlap of the two first blocks is compared.
                                result = bytesEqual(bytes0 , bytes1 , read0 > read1 ? read1 : read0);
                                break;
                            case 1:
                                // Reads both streams a whole block at a time until they end. Blocks
                                // of unequal length or content make result false.
                                while (true)
                                {
                                    read0 = readBlock(bis0 , bytes0);
                                    read1 = readBlock(bis1 , bytes1);
                                    // When both streams have ended, both reads are -1. bytesEqual
                                    // with a negative length then compares nothing and returns
                                    // true, so the end check below is reached.
                                    if(read0 != read1 || !bytesEqual(bytes0 , bytes1 , read0))
                                    {
                                        result = false;
                                        break;
                                    }
                                    // the end of both files or a cancelled scan ends the comparison as a match
                                    if(read0 == -1 || cancelled)
                                        break;
                                }
                                break;
                        }
                        identical = result;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return identical;
                }

                // Fills the block unless the stream ends first, since one read may return fewer
                // bytes than asked. Returns the bytes read, or -1 at the end of the stream.
                private int readBlock(BufferedInputStream stream , byte[] block) throws java.io.IOException
                {
                    int total = 0;
                    int read;
                    // Example: a 307200-byte file yields two full blocks of 131072, then a block
                    // of 45056, and the next call returns -1.
                    while(total < block.length && (read = stream.read(block , total , block.length - total)) != -1)
                        total += read;
                    return total == 0 ? -1 : total;
                }

                // Compares the first length bytes. The pre-increment loop runs i from 0 to length
                // - 1, and a length of 0 or less returns true at once.
                boolean bytesEqual(byte[] bytes0 , byte[] bytes1 , int length)
                {
                    for(int i = -1 ; ++i < length ; )
                    {
                        if(bytes0[i] != bytes1[i])
                            return false;
                    }
                    return true;
                }
            }).start();
        }
        catch (Exception ex)
        {
            // Setup failures are printed and also appended to AppPaths.errorLogFile as a header
            // with the frame count followed by one frame per line.
            ex.printStackTrace();
            StackTraceElement[] elements = ex.getStackTrace();
            StringBuilder text = new StringBuilder(0);
            text.append("\n\n\nLogging " + elements.length + " items:\n from class " + DuplicateContentExtractorService.class.getSimpleName());
            for(int i = 0 ; i < elements.length ; i++)
            {
                text.append(elements[i].toString());
                text.append("\n");
            }
            FileUtils.appendText(AppPaths.errorLogFile , text.toString());
        }

        // The system will not recreate the service after killing it, so an interrupted scan is not
        // resumed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Pairs a file's DocumentFile, used to open its stream, with its FileItem, which goes into the
     * result groups. It also caches the size for the equal-size test.
     */
    private class DuplicateCandidate
    {
        final DocumentFile documentFile;
        final FileItem fileItem;
        long size;
        /**
         * True until the candidate opens or joins a group in findDuplicates.
         */
        boolean available;

        DuplicateCandidate(DocumentFile documentFile , FileItem fileItem , long size , boolean available)
        {
            this.documentFile = documentFile;
            this.fileItem = fileItem;
            this.size = size;
            this.available = available;
        }
    }
}
