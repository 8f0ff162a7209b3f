/*
 * Deletes the files of the result groups on a background thread. Progress is reported through
 * runnables posted with runOnUiThread, because the dialog's views may only be changed on the UI
 * thread. The loop visits every item of every adapter in groups, opens it as a DocumentFile, tries
 * to delete it, and tallies successes, failures and freed bytes. Posted runnables run in the order
 * they were posted, so the preparing text, the maximum, each per-file update and the final result
 * appear in that order.
 */
package com.zaltetia.ragib.storageorganizer;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

class DeleteFilesRunnable implements Runnable {

    final DeleteFilesProgressShowListener progressListener;

    DeleteFilesRunnable(DeleteFilesProgressShowListener listener)
    {
        this.progressListener = listener;
    }

    @Override
    public void run() {
        progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.runOnUiThread(new ShowPreparingStatusRunnable(this));
        // single-element arrays so the UI runnables share the running totals
        final int[] count = {0};
        final long[] sizeFreed = {0};
        final int[] deletedCount = {0};
        final int[] failedCount = {0};
        // loadDuplicateGroups sums the file count over the same lists the adapters are built from,
        // so the maximum should match the number of passes through the loop.
        final int[] max = {progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.summary.fileCount};

        progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.runOnUiThread(new SetProgressMaxRunnable(this, max));

        for (int i = 0; i<progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.groups.size(); i++) {
            for (int j = 0; j<progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.groups.get(i).getCount(); j++) {
                FileItem fileItem = progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.groups.get(i).getItem(j);
                DocumentFile file;
                if (fileItem.isTreeUri()) {
                    // Items with isTreeUri() true are URI based, so they go through fromSingleUri.
                    // That call can return null, which is counted as a failure below.
                    file = DocumentFile.fromSingleUri(
                            progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity,
                            Uri.parse(fileItem.getUri())
                    );
                }
                else {
                    // When isTreeUri() is false the item carries a plain path, which is wrapped
                    // directly as a file-backed document.
                    file = DocumentFile.fromFile(new File(fileItem.getPath()));
                }

                String fName = fileItem.getName();
                long fSize = fileItem.getSize();

                // This is posted before the delete call, so the name on screen is the file being
                // removed. This runnable also advances count.
                progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.runOnUiThread(new UpdateDeletingStatusRunnable(this, fName, count, max));

                if(file!=null && file.delete()) {
                    deletedCount[0]++;
                    // The freed size comes from the size recorded in the item, not from measuring
                    // the file again.
                    sizeFreed[0] +=fSize;
                }
                else {
                    failedCount[0]++;
                }

                // This is posted after the update runnable for the same file, so on the UI thread
                // it reads count already advanced for this file.
                progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.runOnUiThread(new SetProgressValueRunnable(this, count));
            }
        }

        progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.runOnUiThread(new ShowDeletionResultRunnable(this, sizeFreed, deletedCount, failedCount));
    }
}
