package com.zaltetia.ragib.storageorganizer;

/**
 * Posted by DeleteSelectedWorker before each item: shows its name and its place in the total.
 */
class DeletingFileUpdater implements Runnable {
    String fileName;
    int[] progress;
    int[] total;
    private final DeleteSelectedWorker task;
    /**
     * Creates a new DeletingFileUpdater.
     *
     * @param task     the outer task
     * @param fileName the file name
     * @param progress progress
     * @param total    total
     */
    DeletingFileUpdater(DeleteSelectedWorker task,
                        String fileName, int[] progress, int[] total) {
        this.task = task;
        this.fileName = fileName;
        this.progress = progress;
        this.total = total;
    }


    @Override
    public void run() {
        task.progressListener.statusText.setText(
                task.progressListener.confirmListener.menuListener.overflowListener.resultActivity.
                        getString(R.string.deleting_str) + ": " + fileName);
        // This is the only place the task's progress[0] is incremented. It runs on the UI thread
        // before the matching ProgressIncrementUpdater, so the third of ten files shows "3/10" and
        // the bar then moves to 3.
        task.progressListener.countText.setText(++progress[0] + "/" + total[0]);
    }
}
