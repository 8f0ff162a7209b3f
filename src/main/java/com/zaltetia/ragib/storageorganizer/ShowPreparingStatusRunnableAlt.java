package com.zaltetia.ragib.storageorganizer;

class ShowPreparingStatusRunnableAlt implements Runnable {

    final DeleteAllDuplicatesTask task;

    ShowPreparingStatusRunnableAlt(DeleteAllDuplicatesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Sets the same preparing text, reached through the listener chain of
        // DeleteAllDuplicatesTask.
        task.progressListener.statusText.setText(task.progressListener.confirmListener.menuListener.overflowListener.resultActivity.getString(R.string.preparing_str));
    }

}
