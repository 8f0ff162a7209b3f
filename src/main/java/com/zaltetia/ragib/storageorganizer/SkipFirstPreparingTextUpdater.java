package com.zaltetia.ragib.storageorganizer;

/**
 * Posted first by SkipFirstDeleteDuplicatesTask: shows the preparing text.
 */
class SkipFirstPreparingTextUpdater  implements Runnable {
    private final SkipFirstDeleteDuplicatesTask task;
    /**
     * Creates a new SkipFirstPreparingTextUpdater.
     *
     * @param task the outer task instance
     */
    SkipFirstPreparingTextUpdater(SkipFirstDeleteDuplicatesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The task posts this first, so the preparing text shows before the maximum is set.
        task.progressListener.statusText.setText(R.string.preparing_str);
    }
}
