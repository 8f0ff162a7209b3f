package com.zaltetia.ragib.storageorganizer;

/**
 * Anonymous Runnable in DeleteAllWorker.run
 */
class SetupDeletingFileUpdater implements Runnable {
    String fileName;
    int [] progress;
    int [] total;
    private final DeleteAllWorker task;
    /**
     * Creates a new SetupDeletingFileUpdater.
     *
     * @param task the outer worker instance
     * @param fileName the current file name
     * @param progress progress array
     * @param total total array
     */
    SetupDeletingFileUpdater(DeleteAllWorker task,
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
