package com.zaltetia.ragib.storageorganizer;

/**
 * Posted by DeleteSelectedWorker after each item: moves the bar to that item's count.
 */
class ProgressIncrementUpdater implements Runnable {
    int[] progress;
    private final DeleteSelectedWorker task;
    /**
     * Creates a new ProgressIncrementUpdater.
     *
     * @param task     the outer task
     * @param progress progress
     */
    ProgressIncrementUpdater(DeleteSelectedWorker task,
                             int[] progress) {
        this.task = task;
        this.progress = progress;
    }
    @Override
    public void run() {
        // This is posted after the DeletingFileUpdater for the same item, so progress[0] already
        // holds that item's count when read.
        task.progressListener.progressBar.setProgress(progress[0]);
    }
}
