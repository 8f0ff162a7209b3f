/*
 * Runs on a background thread and deletes every item of each group except index 0. It posts the
 * preparing text, the bar maximum, each item's name and progress, and the final totals to the UI
 * thread, in that order. Totals are single-element arrays read by the posted runnables when they
 * execute. No selection is consulted; the kept item is whichever sits first in each group.
 */
package com.zaltetia.ragib.storageorganizer;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Deletes every item of each group except the first one.
 */
class SkipFirstDeleteDuplicatesTask implements Runnable {
    final SkipFirstProgressShowListener progressListener;
    /**
     * Creates a new SkipFirstDeleteDuplicatesTask.
     */
    SkipFirstDeleteDuplicatesTask(SkipFirstProgressShowListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void run() {

        progressListener.confirmListener.menuListener.overflowListener.resultActivity.runOnUiThread(
                new SkipFirstPreparingTextUpdater(this));

        final int[] progress = {0};
        final long[] freedBytes = {0};
        final int[] deletedCount = {0};
        final int[] failedCount = {0};
        // The expected count is files minus groups, one kept per group, so 10 files in 3 groups
        // gives 7. It comes from the activity's summary, not from counting the groups.
        final int[] total = {progressListener.confirmListener.menuListener.
                overflowListener.resultActivity.summary.fileCount -
                progressListener.confirmListener.menuListener.overflowListener.resultActivity.summary.groupCount};

        progressListener.confirmListener.menuListener.
                overflowListener.resultActivity.runOnUiThread(
                new SkipFirstProgressMaxUpdater(this,
                        total));

        for (int groupNum = 0; groupNum <
                progressListener.confirmListener.menuListener.
                        overflowListener.resultActivity.groups.size(); groupNum++) {
            // Starting at 1 skips the first item of each group, which is the one kept, so a group
            // of one item is skipped entirely.
            for (int itemNum = 1; itemNum <
                    progressListener.confirmListener.menuListener.
                            overflowListener.resultActivity.groups.get(groupNum).getCount(); itemNum++) {
                final FileItem item
                        = progressListener.confirmListener.menuListener.
                        overflowListener.resultActivity.groups.get(groupNum).getItem(itemNum);
                final DocumentFile file;
                if (item.isTreeUri()) {
                    file = DocumentFile.
                            fromSingleUri(progressListener.confirmListener.menuListener.
                                    overflowListener.resultActivity,
                                    Uri.parse(item.getUri()));
                } else {
                    file = DocumentFile.fromFile(new File(item.getPath()));
                }
                final String name = item.getName();
                final long itemSize = item.getSize();
                // The posted updater advances progress[0] on the UI thread before the increment
                // updater posted below reads it.
                progressListener.confirmListener.menuListener.
                        overflowListener.resultActivity.runOnUiThread(
                        new SkipFirstDeletingFileUpdater(this,
                                name, progress, total));

                // A null file or a false delete() counts as a failure and adds nothing to freed
                // bytes.
                final boolean deleted = file != null && file.delete();

                if (deleted) {
                    deletedCount[0] ++;
                    freedBytes[0] += itemSize;
                } else {
                    failedCount[0] ++;
                }

                progressListener.confirmListener.menuListener.
                        overflowListener.resultActivity.runOnUiThread(
                        new SkipFirstProgressIncrementUpdater(this, progress));
            }
        }

        // Posted after the loops, so it reads the final totals.
        progressListener.confirmListener.menuListener.
                overflowListener.resultActivity.runOnUiThread(
                new SkipFirstDeleteResultUpdater(this, freedBytes,
                        deletedCount, failedCount));
    }

}
