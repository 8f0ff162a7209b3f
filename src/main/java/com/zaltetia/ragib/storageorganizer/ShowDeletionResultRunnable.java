/*
 * Shows the final tallies of a deletion run on the UI thread and reveals the finish button. It is
 * posted after the loop ends, so the counters filled by the worker thread are complete when it
 * reads them.
 */
package com.zaltetia.ragib.storageorganizer;

import android.view.View;

class ShowDeletionResultRunnable implements Runnable {

    final DeleteFilesRunnable deleteFilesRunnable;
    final long[] sizeFreed;
    final int[] deletedCount;
    final int[] failedCount;

    ShowDeletionResultRunnable(DeleteFilesRunnable runnable, final long[] sizeFreed, final int[] deletedCount, final int[] failedCount)
    {
        this.deleteFilesRunnable = runnable;
        this.sizeFreed = sizeFreed;
        this.deletedCount = deletedCount;
        this.failedCount = failedCount;
    }

    @Override
    public void run() {
        // The file-name line is reused for the freed total: sizeFreed formatted by
        // FileUtils.formatFileSize, for example 3 MB, followed by the freed string.
        deleteFilesRunnable.progressListener.fileNameView.setText(
                FileUtils.formatFileSize(sizeFreed[0]) +" "+ deleteFilesRunnable.progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.getString(R.string.freed_str));
        // With 4 deleted and 1 failed, the count line reads 4 and the deleted string, a comma,
        // then 1 and the failed string.
        deleteFilesRunnable.progressListener.countView.setText(deletedCount[0] +" "+ deleteFilesRunnable.progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.getString(R.string.deleted_str)+", "+ failedCount[0] +" "+ deleteFilesRunnable.progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.getString(R.string.failed_str));
        deleteFilesRunnable.progressListener.finishButton.setVisibility(View.VISIBLE);
    }
}
