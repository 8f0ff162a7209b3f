package com.zaltetia.ragib.storageorganizer;

/**
 * Posted by KeepLastWorker before each item: shows its name and its place in the total.
 */
class KeepLastDeletingFileUpdater implements Runnable {
    String fileName;
    int [] progress;
    int [] total;
    private final KeepLastWorker task;
    /**
     * Creates a new KeepLastDeletingFileUpdater.
     *
     * @param task the outer worker instance
     * @param fileName the current file name
     * @param progress progress array
     * @param total total array
     */
    KeepLastDeletingFileUpdater(KeepLastWorker task,
                             String fileName,
                             int [] progress,
                             int [] total) {
        this.task = task;
        this.fileName = fileName;
        this.progress = progress;
        this.total = total;
    }


    @Override
    public void run() {
        task.showListener.fileNameView.
                setText(task.showListener.confirmListener
                        .menuItemListener.overflowListener.resultActivity.
                        getString(R.string.deleting_str) + ": " + fileName);
        // The pre-increment makes the count 1-based, so the first file shows "1/<total>". The
        // increment happens on the UI thread.
        task.showListener.progressCountView.setText(++ progress[0] + "/" + total[0]);
    }
}
