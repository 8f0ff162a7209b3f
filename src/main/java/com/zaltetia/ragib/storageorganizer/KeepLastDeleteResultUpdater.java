package com.zaltetia.ragib.storageorganizer;

import android.view.View;

/**
 * Posted last by KeepLastWorker: shows the totals and reveals the finish button.
 */
class KeepLastDeleteResultUpdater  implements Runnable {
    private final long[] freedBytes;
    private final int[] deletedCount;
    private final int[] failedCount;
    private final KeepLastWorker task;
    /**
     * Creates a new KeepLastDeleteResultUpdater.
     *
     * @param task the outer worker instance
     * @param freedBytes total freed space array
     * @param deletedCount deleted files count array
     * @param failedCount failed files count array
     */
    KeepLastDeleteResultUpdater(KeepLastWorker task, long[] freedBytes, int[] deletedCount, int[] failedCount) {
        this.task = task;
        this.freedBytes = freedBytes;
        this.deletedCount = deletedCount;
        this.failedCount = failedCount;
    }
    @Override
    public void run() {
        // The counters are read when this runs, so they must be complete before it is posted. The
        // text reads like "<size> <freed>!".
        task.showListener.fileNameView.
                setText(FileUtils.formatFileSize(freedBytes[0]) + " "
                        + task.showListener.confirmListener.menuItemListener.overflowListener.resultActivity.getString(R.string.freed_str) + "!");
        // For example, 5 deleted and 1 failed shows "5 <deleted>, 1 <failed>".
        task.showListener.progressCountView.
                setText(deletedCount[0] + " "
                        + task.showListener.confirmListener.menuItemListener.overflowListener.resultActivity.getString(R.string.deleted_str) + ", "
                        + failedCount[0] + " "
                        + task.showListener.confirmListener.menuItemListener.overflowListener.resultActivity.getString(R.string.failed_str));
        // Finish is made visible here, once the results are shown.
        task.showListener.finishButton.setVisibility(View.VISIBLE);
    }
}
