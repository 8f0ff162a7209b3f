package com.zaltetia.ragib.storageorganizer;

/**
 * Anonymous Runnable in SkipFirstDeleteDuplicatesTask.run
 */
class PreparingTextUpdater  implements Runnable {
    private final SkipFirstDeleteDuplicatesTask task;
    /**
     * Creates a new PreparingTextUpdater.
     *
     * @param task the outer task instance
     */
    PreparingTextUpdater(SkipFirstDeleteDuplicatesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The task posts this first, so the preparing text shows before the maximum is set.
        task.progressListener.statusText.setText(R.string.preparing_str);
    }
}
