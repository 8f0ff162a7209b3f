package com.zaltetia.ragib.storageorganizer;

/**
 * Anonymous Runnable for progress bar increment.
 */
class ProgressIncrementUpdater implements Runnable {
    int[] progress;
    private final DeleteAllDuplicatesTask task;
    /**
     * Creates a new ProgressIncrementUpdater.
     *
     * @param task     the outer task
     * @param progress progress
     */
    ProgressIncrementUpdater(DeleteAllDuplicatesTask task,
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
