/*
 * Runs on the UI thread after the delete-selected loop ends. It writes the freed size and the
 * deleted and failed counts into the progress dialog, then makes the dialog's finish button
 * visible.
 */
package com.zaltetia.ragib.storageorganizer;

import android.view.View;

/**
 * Posted last by DeleteSelectedWorker: shows the totals and reveals the finish button.
 */
class DeleteResultUpdater  implements Runnable {
    /**
     * Single-element holders shared with the worker. Index 0 is read when run executes, so it
     * shows the totals the worker reached before posting this.
     */
    private final long[] freedBytes;
    private final int[] deletedCount;
    private final int[] failedCount;
    private final DeleteSelectedWorker task;
    /**
     * Creates a new DeleteResultUpdater.
     */
    DeleteResultUpdater(DeleteSelectedWorker task,
                        long[] freedBytes, int[] deletedCount, int[] failedCount) {
        this.task = task;
        this.freedBytes = freedBytes;
        this.deletedCount = deletedCount;
        this.failedCount = failedCount;
    }
    @Override
    public void run() {
        task.progressListener.statusText.setText(FileUtils.formatFileSize(freedBytes[0]) +
                " " + task.progressListener.confirmListener.menuListener.overflowListener.resultActivity.getString(R.string.freed_str) + "!");
        task.progressListener.countText.setText(deletedCount[0] + " " + task.progressListener.confirmListener.menuListener.overflowListener.resultActivity.getString(R.string.deleted_str) + ", " +
                failedCount[0] + " " + task.progressListener.confirmListener.menuListener.overflowListener.resultActivity.getString(R.string.failed_str));
        // Shown only after the totals have been written.
        task.progressListener.finishButton.setVisibility(View.VISIBLE);
    }
}
