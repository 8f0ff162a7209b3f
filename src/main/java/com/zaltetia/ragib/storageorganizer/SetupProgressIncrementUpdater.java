package com.zaltetia.ragib.storageorganizer;

/**
 * Anonymous Runnable in DeleteAllWorker.run
 */
class SetupProgressIncrementUpdater  implements Runnable {
    int [] progress;
    private final DeleteAllWorker task;
    /**
     * Creates a new SetupProgressIncrementUpdater.
     *
     * @param task the outer worker instance
     * @param progress progress
     */
    SetupProgressIncrementUpdater(DeleteAllWorker task, int [] progress) {
        this.task = task;
        this.progress = progress;
    }

    @Override
    public void run() {
        // progress[0] is read when this runs, so it shows whatever count the deleting updater last
        // stored.
        task.showListener.progressBar.setProgress(progress[0]);
    }
}
