package com.zaltetia.ragib.storageorganizer;

/**
 * Posted by SkipFirstDeleteDuplicatesTask before any item is tried: sets the bar's maximum.
 */
class SkipFirstProgressMaxUpdater implements Runnable {
    private  final int[] total;
    private final SkipFirstDeleteDuplicatesTask task;
    /**
     * Creates a new SkipFirstProgressMaxUpdater.
     *
     * @param task the owning task instance
     * @param total the total count variable
     */
    SkipFirstProgressMaxUpdater(SkipFirstDeleteDuplicatesTask task, int[] total) {
        this.task = task;
        this.total = total;
    }

    @Override
    public void run() {
        // total[0] is computed once before this is posted, and the task never changes it
        // afterwards.
        task.progressListener.progressBar.setMax(total[0]);
    }
}
