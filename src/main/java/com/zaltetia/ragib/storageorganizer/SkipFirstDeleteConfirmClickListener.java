/*
 * Handles confirmation of the keep-first action. It inflates the progress layout, connects the
 * finish button to SkipFirstFinishListener and builds a dialog that is stored in the result
 * activity's dialog field. The show listener gets the four views so the task it starts can write
 * to them. show() comes last so that listener is attached in time.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * On confirmation, builds the progress dialog used while all but the first item of each group are
 * deleted.
 */
class SkipFirstDeleteConfirmClickListener implements DialogInterface.OnClickListener {
    final MenuItemClickListener menuListener;
    /**
     * Creates a new SkipFirstDeleteConfirmClickListener.
     *
     * @param menuListener the outer menu listener
     */
    SkipFirstDeleteConfirmClickListener(MenuItemClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(final DialogInterface d, int which) {
        final AlertDialog.Builder progressBuilder =
                new AlertDialog.Builder(this.menuListener.overflowListener.resultActivity,
                        this.menuListener.overflowListener.resultActivity.dialogStyle);
        final View progressLayout = this.menuListener.overflowListener.resultActivity
                .getLayoutInflater().inflate(R.layout.progress_layout,
                        null);

        final ProgressBar progressBar = progressLayout.findViewById(R.id.progress);
        final TextView statusText = progressLayout.findViewById(R.id.file_name);
        final TextView countText = progressLayout.findViewById(R.id.progress_count);
        final TextView finishButton =
                progressLayout.findViewById(R.id.finish_btn);

        // The finish listener deletes the saved duplicate result file if it exists, dismisses this
        // dialog and finishes the activity.
        finishButton.setOnClickListener(new SkipFirstFinishListener(this));

        progressBuilder.setView(progressLayout);
        // Not cancelable, so the dialog cannot be dismissed while the deletion thread is still
        // posting to its views.
        progressBuilder.setCancelable(false);
        this.menuListener.overflowListener.resultActivity.dialog = progressBuilder.create();
        this.menuListener.overflowListener.resultActivity.dialog
                .setOnShowListener(new SkipFirstProgressShowListener(this,
                        statusText,
                        progressBar, countText, finishButton));
        this.menuListener.overflowListener.resultActivity.dialog.show();
    }
}
