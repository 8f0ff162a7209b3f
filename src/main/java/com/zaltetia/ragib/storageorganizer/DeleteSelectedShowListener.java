package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Starts the delete-selected worker once its progress dialog is on screen.
 */
class DeleteSelectedShowListener implements DialogInterface.OnShowListener {
    TextView statusText;
    ProgressBar progressBar;
    TextView countText;
    TextView finishButton;
    final DeleteSelectedConfirmListener confirmListener;
    /**
     * Creates a new DeleteSelectedShowListener.
     *
     * @param confirmListener the outer listener
     * @param statusText      status text view
     * @param progressBar     the progress bar
     * @param countText       count text view
     * @param finishButton    finish button
     */
    DeleteSelectedShowListener(DeleteSelectedConfirmListener confirmListener,
                               TextView statusText,
                               ProgressBar progressBar,
                               TextView countText,
                               TextView finishButton) {
        this.confirmListener = confirmListener;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.countText = countText;
        this.finishButton = finishButton;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        // Starting the worker from onShow means the dialog's views are showing before the first
        // update is posted. Each onShow call starts another thread.
        Thread thread = new Thread(new DeleteSelectedWorker(this));
        thread.start();
    }


}
