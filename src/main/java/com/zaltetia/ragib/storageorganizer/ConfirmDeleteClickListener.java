/*
 * Confirming a delete dialog builds and shows a progress dialog that cannot be cancelled. The
 * dialog is stored in the dialog field of menuItemListener.overflowListener.resultActivity, so the
 * finish listener and the activity's onDestroy can dismiss it. Deletion starts only when the
 * dialog is on screen, through DeleteFilesProgressShowListener. The finish button closes the
 * screen through FinishAfterDeleteClickListener.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {
    final MenuItemClickListener menuItemListener;

    ConfirmDeleteClickListener(MenuItemClickListener listener)
    {
        this.menuItemListener=listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AlertDialog.Builder progressBuilder
                = new AlertDialog.Builder(menuItemListener.overflowListener.resultActivity, menuItemListener.overflowListener.resultActivity.dialogStyle);

        // The parent is null because the view goes to the dialog builder and is not attached to an
        // existing layout.
        View progressLayout = menuItemListener.overflowListener.resultActivity.getLayoutInflater().inflate(R.layout.progress_layout, null);
        ProgressBar progressBar = progressLayout.findViewById(R.id.progress);
        TextView fileNameTextView = progressLayout.findViewById(R.id.file_name);
        TextView progressCountTextView = progressLayout.findViewById(R.id.progress_count);
        TextView finishBtn = progressLayout.findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(new FinishAfterDeleteClickListener(this));

        progressBuilder.setView(progressLayout);
        // Back presses and outside touches cannot close the dialog while files are being removed,
        // so the finish button is the only way out.
        progressBuilder.setCancelable(false);
        menuItemListener.overflowListener.resultActivity.dialog = progressBuilder.create();
        menuItemListener.overflowListener.resultActivity.dialog.setOnShowListener(new DeleteFilesProgressShowListener(this, fileNameTextView, progressBar, progressCountTextView, finishBtn));
        menuItemListener.overflowListener.resultActivity.dialog.show();
    }
}
