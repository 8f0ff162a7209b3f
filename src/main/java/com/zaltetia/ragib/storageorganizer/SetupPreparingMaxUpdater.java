package com.zaltetia.ragib.storageorganizer;

/**
 * Anonymous Runnable in DeleteAllWorker.run
 */
class SetupPreparingMaxUpdater implements Runnable {
    private final int[] total;
    private final DeleteAllWorker task;
    /**
     * Creates a new SetupPreparingMaxUpdater.
     *
     * @param task the outer worker instance
     * @param total the total count variable
     */
    SetupPreparingMaxUpdater(DeleteAllWorker task, int[] total) {
        this.task = task;
        this.total = total;
    }

    @Override
    public void run() {
        // The preparing text and the maximum are set in one UI step. total[0] is read when this
        // runs, so it must be final by then.
        task.showListener.fileNameView.setText(R.string.preparing_str);
        task.showListener.progressBar.setMax(total[0]);
    }
}
