package com.zaltetia.ragib.storageorganizer;

/**
 * Posted by DeleteSelectedWorker before any item is tried: sets the bar's maximum.
 */
class ProgressMaxUpdater  implements Runnable {
    /**
     * total is a one-element array shared with the worker; the maximum is read when this runs, not
     * when it is posted.
     */
    private final int[] total;
    private final DeleteSelectedWorker task;
    /**
     * Creates a new ProgressMaxUpdater.
     *
     * @param task the owning task instance
     * @param total the total variable
     */
    ProgressMaxUpdater(DeleteSelectedWorker task, int[] total) {
        this.task = task;
        this.total = total;
    }

    @Override
    public void run() {
        task.progressListener.progressBar.setMax(total[0]);
    }
}
