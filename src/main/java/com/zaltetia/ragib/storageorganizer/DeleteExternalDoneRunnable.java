/*
 * Runs on the UI thread after the external-deletion loop ends and turns the progress dialog into a
 * summary. The bar becomes determinate and full, the name line shows the deleted and failed
 * counts, the count line shows the freed space, and the finish button is made visible.
 */
package com.zaltetia.ragib.storageorganizer;

import android.view.View;

class DeleteExternalDoneRunnable implements Runnable {
    final DeleteExternalWorker worker;
    /**
     * These one-element arrays are shared with DeleteExternalWorker and are read here only after
     * its loop has finished.
     */
    final int[] deletedCount;
    final int[] failedCount;
    final long[] freedBytes;

    DeleteExternalDoneRunnable(DeleteExternalWorker worker, int[] deletedCount, int[] failedCount, long[] freedBytes) {
        this.worker = worker;
        this.deletedCount = deletedCount;
        this.failedCount = failedCount;
        this.freedBytes = freedBytes;
    }

    @Override
    public void run() {
        worker.showListener.progressBar.setIndeterminate(false);
        // Setting max 1 with progress 1 draws a full bar whatever the number of files handled.
        worker.showListener.progressBar.setMax(1);
        worker.showListener.progressBar.setProgress(1);
        // With 3 deleted and 1 failed, this reads deleted_str 3 files_str [failed_str: 1]. A
        // deleted count of 0 or 1 selects file_str.
        worker.showListener.fileNameView.setText
                (worker.showListener.confirmListener.menuItemListener.overflowListener.resultActivity.getString
                        (R.string.deleted_str) + " " +
                        deletedCount[0] + " " +
                        worker.showListener.confirmListener.menuItemListener.overflowListener.resultActivity.getString
                                (deletedCount[0] > 1 ? R.string.files_str : R.string.file_str) +
                        " [" +
                        worker.showListener.confirmListener.menuItemListener.overflowListener.resultActivity.getString
                                (R.string.failed_str) + ": " +
                        failedCount[0] +
                        "]");
        worker.showListener.progressCountView.setText(FileUtils.formatFileSize(freedBytes[0]) +
                " " + worker.showListener.confirmListener.menuItemListener.overflowListener.resultActivity.getString
                (R.string.freed_str) + ".");
        // Showing the finish button gives the user the way out of this non-cancelable dialog.
        worker.showListener.finishButton.setVisibility(View.VISIBLE);
    }
}
