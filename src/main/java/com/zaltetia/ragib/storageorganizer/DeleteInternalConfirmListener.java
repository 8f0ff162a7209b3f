/*
 * Reacts to confirming the internal-storage deletion by replacing the prompt with a progress
 * dialog. It inflates progress_layout, wires the finish button to DeleteInternalFinishListener,
 * and hands the four views to DeleteInternalShowListener, which starts the deleting thread once
 * the dialog appears.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

class DeleteInternalConfirmListener implements DialogInterface.OnClickListener {
    final MenuItemClickListener menuItemListener;

    DeleteInternalConfirmListener(MenuItemClickListener menuItemListener) {
        this.menuItemListener = menuItemListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The activity's dialogStyle is passed as the builder theme, so this dialog matches the
        // activity's other dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(menuItemListener.overflowListener.resultActivity, menuItemListener.overflowListener.resultActivity.dialogStyle);
        View progressView = menuItemListener.overflowListener.resultActivity.getLayoutInflater().inflate(R.layout.progress_layout, null);
        ProgressBar progressBar = progressView.findViewById(R.id.progress);
        TextView fileNameView = progressView.findViewById(R.id.file_name);
        TextView progressCountView = progressView.findViewById(R.id.progress_count);
        TextView finishButton = progressView.findViewById(R.id.finish_btn);

        finishButton.setOnClickListener(new DeleteInternalFinishListener(this));

        builder.setView(progressView);
        // Because the dialog is not cancelable, back and outside taps cannot close it
        // mid-deletion; only the finish listener's dismiss() closes it.
        builder.setCancelable(false);
        // Kept on the activity so DeleteInternalFinishListener can dismiss it later; this replaces
        // whatever dialog was held there.
        menuItemListener.overflowListener.resultActivity.dialog = builder.create();
        // The show listener must be attached before show(), or the worker would never start.
        menuItemListener.overflowListener.resultActivity.dialog.setOnShowListener(new DeleteInternalShowListener(this, fileNameView, progressBar, progressCountView, finishButton));
        menuItemListener.overflowListener.resultActivity.dialog.show();
    }
}
