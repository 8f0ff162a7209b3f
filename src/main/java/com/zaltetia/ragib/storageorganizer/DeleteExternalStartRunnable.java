/*
 * DeleteExternalWorker posts this first to show preparing_str with an indeterminate bar, because
 * no total is computed before deleting.
 */
package com.zaltetia.ragib.storageorganizer;

class DeleteExternalStartRunnable implements Runnable {
    final DeleteExternalWorker worker;

    DeleteExternalStartRunnable(DeleteExternalWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.showListener.fileNameView.setText(R.string.preparing_str);
        worker.showListener.progressBar.setIndeterminate(true);
    }
}
