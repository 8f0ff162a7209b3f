package com.zaltetia.ragib.storageorganizer;

/**
 * Posted by KeepLastWorker after each item: moves the bar to that item's count.
 */
class KeepLastProgressIncrementUpdater  implements Runnable {
    int [] progress;
    private final KeepLastWorker task;
    /**
     * Creates a new KeepLastProgressIncrementUpdater.
     *
     * @param task the outer worker instance
     * @param progress progress
     */
    KeepLastProgressIncrementUpdater(KeepLastWorker task, int [] progress) {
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
