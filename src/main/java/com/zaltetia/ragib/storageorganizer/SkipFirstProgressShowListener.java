package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Starts the keep-first worker once its progress dialog is on screen.
 */
class SkipFirstProgressShowListener implements DialogInterface.OnShowListener {
    TextView statusText;
    ProgressBar progressBar;
    TextView countText;
    TextView finishButton;
    final SkipFirstDeleteConfirmClickListener confirmListener;
    /**
     * Creates a new SkipFirstProgressShowListener.
     *
     * @param confirmListener          the outer listener
     * @param statusText  status text view
     * @param progressBar the progress bar
     * @param countText   count text view
     * @param finishButton finish button
     */
    SkipFirstProgressShowListener(SkipFirstDeleteConfirmClickListener confirmListener,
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
        // The worker starts only once the dialog is showing, so the views it updates are on
        // screen. Each onShow call starts another thread.
        Thread thread = new Thread(new SkipFirstDeleteDuplicatesTask(this));
        thread.start();
    }


}
