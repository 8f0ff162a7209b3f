package com.zaltetia.ragib.storageorganizer;

import android.net.Uri;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

/**
 * Background job that walks every group, tries each item except the last, and posts progress and
 * totals to the UI thread.
 */
class KeepLastWorker implements Runnable {

    final KeepLastShowListener showListener;

    KeepLastWorker(KeepLastShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void run() {
        // One-element arrays let the posted UI runnables share these counters. i is never advanced
        // in this method; it is only passed to the updaters.
        final int[] i = {0};
        final long[] size = {0};
        final int[] deletedNumber = {0};
        final int[] failedNumber = {0};
        // Expected number of attempts is one fewer than each group's size, so 10 files in 3 groups
        // gives 7. This holds when fileCount is the sum of the group sizes.
        final int[] max = {showListener.confirmListener.menuItemListener.overflowListener.resultActivity.summary.fileCount -
                showListener.confirmListener.menuItemListener.overflowListener.resultActivity.summary.groupCount};

        showListener.confirmListener.menuItemListener.overflowListener.resultActivity.runOnUiThread(new KeepLastPreparingMaxUpdater(this, max));

        for (int i2 = 0; i2 < showListener.confirmListener.menuItemListener.overflowListener.resultActivity.groups.size(); i2++) {
            // the last file of each group is kept
            for (int i3 = 0; i3 < showListener.confirmListener.menuItemListener.overflowListener.resultActivity.groups.get(i2).getCount() - 1; i3++) {
                FileItem fi = showListener.confirmListener.menuItemListener.overflowListener.resultActivity.groups.get(i2).getItem(i3);
                DocumentFile file;

                // Items marked isTreeUri are opened by URI, the others by path.
                if(fi.isTreeUri())
                    file = DocumentFile.fromSingleUri(showListener.confirmListener.menuItemListener.overflowListener.resultActivity, Uri.parse(fi.getUri()));
                else
                    file = DocumentFile.fromFile(new File(fi.getPath()));

                final String name = fi.getName();
                final long fileSize = fi.getSize();

                showListener.confirmListener.menuItemListener.overflowListener.resultActivity.runOnUiThread
                        (new KeepLastDeletingFileUpdater(this, name, i, max));

                // An item counts as deleted only when the handle is non-null and delete() returns true.
                // Freed size grows only on success.
                if(file != null && file.delete()) {
                    deletedNumber[0]++;
                    size[0] += fileSize;
                } else {
                    failedNumber[0]++;
                }

                showListener.confirmListener.menuItemListener.overflowListener.resultActivity.runOnUiThread
                        (new KeepLastProgressIncrementUpdater(this, i));
            }
        }

        // Posted after every progress update, so it runs last on the UI thread.
        showListener.confirmListener.menuItemListener.overflowListener.resultActivity.runOnUiThread
                (new KeepLastDeleteResultUpdater(this, size, deletedNumber, failedNumber));
    }
}
