/*
 * Runs on a background thread and deletes, across all groups of the result activity, every item
 * stored under the external storage root. Each item is opened as a DocumentFile, either from its
 * URI or from its path, and deleted. Deleted and failed counts and freed bytes build up in
 * one-element arrays. All UI changes go through runOnUiThread: first a preparing state, then the
 * current name before each delete, then a summary after the loop.
 */
package com.zaltetia.ragib.storageorganizer;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

class DeleteExternalWorker implements Runnable {

    final DeleteExternalShowListener showListener;

    DeleteExternalWorker(DeleteExternalShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void run() {
        String ext_storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // One-element arrays give the loop mutable totals that can be passed by reference to
        // DeleteExternalDoneRunnable.
        final long[] size = {0};
        final int[] deletedNumber = {0};
        final int[] failedNumber = {0};

        showListener.confirmListener.menuItemListener.overflowListener.resultActivity.runOnUiThread(new DeleteExternalStartRunnable(this));

        for (int i = 0; i < showListener.confirmListener.menuItemListener.overflowListener.resultActivity.groups.size(); i++) {
            for (int j = 0; j < showListener.confirmListener.menuItemListener.overflowListener.resultActivity.groups.get(i).getCount(); j++) {
                FileItem fi = showListener.confirmListener.menuItemListener.overflowListener.resultActivity.groups.get(i).getItem(j);

                // This is a plain string-prefix test on the path. With root /sdcard,
                // /sdcard/DCIM/a.jpg is deleted here and /data/x.jpg is left for the internal
                // worker.
                if(fi.getPath().startsWith(ext_storage)) {
                    DocumentFile file;

                    // Items marked isTreeUri are opened by URI, the others by path.
                    if(fi.isTreeUri())
                        file = DocumentFile.fromSingleUri(showListener.confirmListener.menuItemListener.overflowListener.resultActivity, Uri.parse(fi.getUri()));
                    else
                        file = DocumentFile.fromFile(new File(fi.getPath()));

                    final String name = fi.getName();
                    // The size comes from the item's recorded value, not from the file on disk.
                    final long fileSize = fi.getSize();

                    showListener.confirmListener.menuItemListener.overflowListener.resultActivity.runOnUiThread
                            (new DeleteExternalFileNameRunnable(this, name));

                    // A null handle or a false delete() counts as a failure. Freed size grows only on
                    // success.
                    if (file != null && file.delete()) {
                        deletedNumber[0]++;
                        size[0] += fileSize;
                    } else {
                        failedNumber[0]++;
                    }
                }
            }
        }

        // Posted after the loop, so the summary sees the final totals.
        showListener.confirmListener.menuItemListener.overflowListener.resultActivity.runOnUiThread
                (new DeleteExternalDoneRunnable(this, deletedNumber, failedNumber, size));
    }
}
