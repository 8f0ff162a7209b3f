/*
 * Holds the progress dialog's views and starts the deletion once the dialog is on screen, so the
 * background work only updates views that are already showing. The UI runnables later read these
 * views through DeleteFilesRunnable.progressListener.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

class DeleteFilesProgressShowListener implements DialogInterface.OnShowListener {
    final ConfirmDeleteClickListener confirmDeleteListener;
    final TextView fileNameView;
    final ProgressBar progressBar;
    final TextView countView;
    final TextView finishButton;

    DeleteFilesProgressShowListener(ConfirmDeleteClickListener listener, TextView fileNameView, ProgressBar progressBar, TextView countView, TextView finishButton)
    {
        this.confirmDeleteListener=listener;
        this.fileNameView = fileNameView;
        this.progressBar = progressBar;
        this.countView = countView;
        this.finishButton = finishButton;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Each show event starts a new worker thread, which keeps file removal off the UI thread.
        new Thread(new DeleteFilesRunnable(this)).start();
    }
}
