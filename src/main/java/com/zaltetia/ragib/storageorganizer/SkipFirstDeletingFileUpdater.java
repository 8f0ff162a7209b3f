package com.zaltetia.ragib.storageorganizer;

/**
 * Posted by SkipFirstDeleteDuplicatesTask before each item: shows its name and its place in the
 * total.
 */
class SkipFirstDeletingFileUpdater  implements Runnable {
    String fileName;
    int[] progress;
    int[] total;
    private final SkipFirstDeleteDuplicatesTask task;
    /**
     * Creates a new SkipFirstDeletingFileUpdater.
     *
     * @param task     the outer task
     * @param fileName the file name
     * @param progress progress
     * @param total    total
     */
    SkipFirstDeletingFileUpdater(SkipFirstDeleteDuplicatesTask task, String fileName,
                                              int[] progress, int[] total) {
        this.task = task;
        this.fileName = fileName;
        this.progress = progress;
        this.total = total;
    }


    @Override
    public void run() {
        task.progressListener.statusText.setText(task.progressListener.confirmListener.menuListener.overflowListener.resultActivity.
                getString(R.string.deleting_str) + ": " + fileName);
        // The shared progress is incremented here on the UI thread, before the matching increment
        // updater reads it. The fourth of seven items shows "4/7".
        task.progressListener.countText.setText(++progress[0] + "/" + total[0]);
    }
}
