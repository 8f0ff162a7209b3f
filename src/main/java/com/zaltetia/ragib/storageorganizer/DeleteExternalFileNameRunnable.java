/*
 * Posted by DeleteExternalWorker before each delete, so the dialog's name line reads deleting_str
 * followed by the item's name. It runs on the UI thread and changes only fileNameView.
 */
package com.zaltetia.ragib.storageorganizer;

class DeleteExternalFileNameRunnable implements Runnable {
    final DeleteExternalWorker worker;
    final String fileName;

    DeleteExternalFileNameRunnable(DeleteExternalWorker worker, String fileName) {
        this.worker = worker;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        worker.showListener.fileNameView.setText
                (worker.showListener.confirmListener.menuItemListener.overflowListener.resultActivity.
                getString(R.string.deleting_str) + ": " + fileName);
    }
}
