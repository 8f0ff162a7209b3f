/*
 * Runs on a background thread. It counts the selected items across all groups, then deletes each
 * selected item and posts every view change to the UI thread with runOnUiThread. Progress, byte
 * and count totals live in single-element arrays handed to the posted runnables, which read index
 * 0 when they run. Posts from this one thread run in order, so the maximum is set before any
 * progress and the result updater runs last.
 */
package com.zaltetia.ragib.storageorganizer;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Background job that tries every selected item of every group and posts progress and totals to
 * the UI thread.
 */
class DeleteSelectedWorker implements Runnable {
    final DeleteSelectedShowListener progressListener;
    /**
     * Creates a new DeleteSelectedWorker.
     */
    DeleteSelectedWorker(DeleteSelectedShowListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void run() {
        progressListener.confirmListener.menuListener.overflowListener.resultActivity.runOnUiThread(
                new PreparingStatusUpdater(this));
        final int[] progress = {0};
        final long[] freedBytes = {0};
        final int[] deletedCount = {0};
        final int[] failedCount = {0};
        final int[] total = {0};

        //count items to delete
        for (int groupNum = 0; groupNum <
                progressListener.confirmListener.menuListener.overflowListener.resultActivity.groups.size(); groupNum++) {
            // This first pass sums the selected counts so the bar's maximum is known before any
            // deletion. For example, groups with 2 and 3 selected give a total of 5.
            total[0] += progressListener.confirmListener.menuListener.
                    overflowListener.resultActivity.groups.get(groupNum).getSelectedCount();
        }

        progressListener.confirmListener.menuListener.overflowListener.resultActivity.runOnUiThread(
                new ProgressMaxUpdater(this, total));

        for (int groupNum = 0; groupNum <
                progressListener.confirmListener.menuListener.overflowListener.resultActivity.groups.size(); groupNum++) {
            for (int itemNum = 0; itemNum <
                    progressListener.confirmListener.menuListener.
                            overflowListener.resultActivity.groups.get(groupNum).getCount(); itemNum++) {
                if (progressListener.confirmListener.menuListener.
                        overflowListener.resultActivity.groups.get(groupNum).isSelected(itemNum)) {
                    final FileItem item =
                            progressListener.confirmListener.menuListener.
                                    overflowListener.resultActivity.groups.get(groupNum).getItem(itemNum);
                    final DocumentFile file;
                    // Items reporting isTreeUri are resolved from their URI string, others from
                    // their path.
                    if (item.isTreeUri()) {
                        file = DocumentFile.fromSingleUri(progressListener.confirmListener.menuListener.
                                overflowListener.resultActivity, Uri.parse(item.getUri()));
                    } else {
                        file = DocumentFile.fromFile(new File(item.getPath()));
                    }
                    // Name and size are read from the item, so the freed total uses the recorded
                    // size rather than asking the file after it is gone.
                    final String name = item.getName();
                    final long itemSize = item.getSize();

                    // The posted updater increments progress[0] on the UI thread. The increment
                    // updater posted after it then reads the raised value, so the counter is only
                    // advanced there.
                    progressListener.confirmListener.menuListener.
                            overflowListener.resultActivity.runOnUiThread(
                            new DeletingFileUpdater(this,
                                    name, progress, total));

                    // A null file counts as a failure, as does delete() returning false.
                    final boolean deleted = file != null && file.delete();

                    // Only successful deletions add to freed bytes. With sizes 100, 200 and 300
                    // where the second fails, the result is 2 deleted, 1 failed and 400 bytes
                    // freed.
                    if (deleted) {
                        deletedCount[0] ++;
                        freedBytes[0] += itemSize;
                    } else {
                        failedCount[0] ++;
                    }

                    progressListener.confirmListener.menuListener.
                            overflowListener.resultActivity.runOnUiThread(
                            new ProgressIncrementUpdater(this, progress));
                }
            }
        }

        progressListener.confirmListener.menuListener.
                overflowListener.resultActivity.runOnUiThread(
                new DeleteResultUpdater(this, freedBytes,
                        deletedCount, failedCount));
    }
}
