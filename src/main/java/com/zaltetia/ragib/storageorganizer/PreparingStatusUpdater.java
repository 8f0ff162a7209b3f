package com.zaltetia.ragib.storageorganizer;

class PreparingStatusUpdater implements Runnable {

    final DeleteSelectedWorker task;

    PreparingStatusUpdater(DeleteSelectedWorker task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Sets the same preparing text, reached through the listener chain of
        // DeleteSelectedWorker.
        task.progressListener.statusText.setText(task.progressListener.confirmListener.menuListener.overflowListener.resultActivity.getString(R.string.preparing_str));
    }

}
