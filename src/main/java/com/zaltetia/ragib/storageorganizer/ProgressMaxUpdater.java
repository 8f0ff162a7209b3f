package com.zaltetia.ragib.storageorganizer;

/**
 * Anonymous Runnable in DeleteAllDuplicatesTask.run
 */
class ProgressMaxUpdater  implements Runnable {
    /**
     * total is a one-element array shared with the worker; the maximum is read when this runs, not
     * when it is posted.
     */
    private final int[] total;
    private final DeleteAllDuplicatesTask task;
    /**
     * Creates a new ProgressMaxUpdater.
     *
     * @param task the owning task instance
     * @param total the total variable
     */
    ProgressMaxUpdater(DeleteAllDuplicatesTask task, int[] total) {
        this.task = task;
        this.total = total;
    }

    @Override
    public void run() {
        task.progressListener.progressBar.setMax(total[0]);
    }
}
