package com.zaltetia.ragib.storageorganizer;

/**
 * Posted first by KeepLastWorker: shows the preparing text and sets the bar's maximum.
 */
class KeepLastPreparingMaxUpdater implements Runnable {
    private final int[] total;
    private final KeepLastWorker task;
    /**
     * Creates a new KeepLastPreparingMaxUpdater.
     *
     * @param task the outer worker instance
     * @param total the total count variable
     */
    KeepLastPreparingMaxUpdater(KeepLastWorker task, int[] total) {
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
