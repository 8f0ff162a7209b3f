/*
 * Handles confirmation of the delete-selected action. It inflates the progress layout, wires its
 * finish button and builds a non-cancelable dialog that is stored on the result activity. The
 * dialog's show listener receives the status text, bar, count text and finish button, so the
 * worker it starts can update them. show() is called last so that this listener is already
 * attached.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * On confirmation, builds the progress dialog used while the selected items are deleted.
 */
class DeleteSelectedConfirmListener implements DialogInterface.OnClickListener {
    final MenuItemClickListener menuListener;
    /**
     * Creates a new DeleteSelectedConfirmListener.
     *
     * @param menuListener the outer menu listener
     */
    DeleteSelectedConfirmListener(MenuItemClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(final DialogInterface d, int which) {
        final AlertDialog.Builder progressBuilder = new AlertDialog
                .Builder(this.menuListener.overflowListener.resultActivity,
                this.menuListener.overflowListener.resultActivity.dialogStyle);
        View progressLayout = this.menuListener.overflowListener.resultActivity
                .getLayoutInflater().inflate(R.layout.progress_layout, null);

        final ProgressBar progressBar = progressLayout
                .findViewById(R.id.progress);
        final TextView statusText = progressLayout
                .findViewById(R.id.file_name);
        final TextView countText = progressLayout
                .findViewById(R.id.progress_count);
        final TextView finishButton = progressLayout
                .findViewById(R.id.finish_btn);

        finishButton.setOnClickListener(new DeleteSelectedFinishListener(this));

        progressBuilder.setView(progressLayout);
        // Not cancelable, so back presses or outside touches cannot dismiss the dialog while the
        // background deletion is still posting updates to its views.
        progressBuilder.setCancelable(false);
        this.menuListener.overflowListener.resultActivity.dialog = progressBuilder.create();
        // Attached before show(), so the deletion thread starts only once the dialog is on screen.
        this.menuListener.overflowListener.resultActivity.dialog
                .setOnShowListener(new DeleteSelectedShowListener(this,
                        statusText, progressBar, countText, finishButton));
        this.menuListener.overflowListener.resultActivity.dialog.show();
    }
}
