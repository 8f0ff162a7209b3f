/*
 * Holds the progress dialog's views and the confirm listener for KeepLastWorker, which reaches
 * them through its showListener field. onShow is called on the UI thread and hands the deleting to
 * a new thread, so the dialog keeps drawing while files are removed. Each call starts its own
 * thread.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Starts the keep-last worker once its progress dialog is on screen.
 */
class KeepLastShowListener implements DialogInterface.OnShowListener {
    final KeepLastConfirmListener confirmListener;
    final TextView fileNameView;
    final ProgressBar progressBar;
    final TextView progressCountView;
    final TextView finishButton;

    KeepLastShowListener(KeepLastConfirmListener confirmListener, TextView fileNameView, ProgressBar progressBar, TextView progressCountView, TextView finishButton) {
        this.confirmListener = confirmListener;
        this.fileNameView = fileNameView;
        this.progressBar = progressBar;
        this.progressCountView = progressCountView;
        this.finishButton = finishButton;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Thread t = new Thread(new KeepLastWorker(this));
        t.start();
    }
}
