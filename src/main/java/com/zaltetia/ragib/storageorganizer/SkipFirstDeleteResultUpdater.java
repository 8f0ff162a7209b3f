package com.zaltetia.ragib.storageorganizer;

import android.view.View;

/**
 * Posted last by SkipFirstDeleteDuplicatesTask: shows the totals and reveals the finish button.
 */
class SkipFirstDeleteResultUpdater implements Runnable {
    private final long[] freedBytes;
    private final int[] deletedCount;
    private final int[] failedCount;
    private final SkipFirstDeleteDuplicatesTask task;
    /**
     * Creates a new SkipFirstDeleteResultUpdater.
     *
     * @param task         the owning task instance
     * @param freedBytes   total freed space array
     * @param deletedCount deleted files count array
     * @param failedCount  failed files count array
     */
    SkipFirstDeleteResultUpdater(SkipFirstDeleteDuplicatesTask task,
                                              long[] freedBytes, int[] deletedCount, int[] failedCount) {
        this.task = task;
        this.freedBytes = freedBytes;
        this.deletedCount = deletedCount;
        this.failedCount = failedCount;
    }
    @Override
    public void run() {
        // This is posted after the loop, so the counters are final. Freed space covers successful
        // deletions only. For example, two 1 MB copies removed and one failure give 1 deleted...
        task.progressListener.statusText.setText(FileUtils.formatFileSize(freedBytes[0]) + " " + task.progressListener.confirmListener.menuListener.overflowListener.resultActivity.getString(R.string.freed_str) + "!");
        // For example, 2 deleted and 1 failed shows "2 <deleted>, 1 <failed>".
        task.progressListener.countText.setText(deletedCount[0] + " " + task.progressListener.confirmListener.menuListener.overflowListener.resultActivity.getString(R.string.deleted_str) + ", " + failedCount[0] + " " + task.progressListener.confirmListener.menuListener.overflowListener.resultActivity.getString(R.string.failed_str));
        // Finish is made visible after every item has been tried.
        task.progressListener.finishButton.setVisibility(View.VISIBLE);
    }
}
