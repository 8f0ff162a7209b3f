package com.zaltetia.ragib.storageorganizer;

/**
 * Posted by SkipFirstDeleteDuplicatesTask after each item: moves the bar to that item's count.
 */
class SkipFirstProgressIncrementUpdater  implements Runnable {
    int[] progress;
    private final SkipFirstDeleteDuplicatesTask task;

    /**
     * Creates a new SkipFirstProgressIncrementUpdater.
     *
     * @param task     the outer task
     * @param progress progress
     */
    SkipFirstProgressIncrementUpdater(SkipFirstDeleteDuplicatesTask task,
                                      int[] progress) {
        this.task = task;
        this.progress = progress;
    }

    @Override
    public void run() {
        // This runs after the deleting updater posted for the same item, so it shows the already
        // incremented count.
        task.progressListener.progressBar.setProgress(progress[0]);
    }
}
