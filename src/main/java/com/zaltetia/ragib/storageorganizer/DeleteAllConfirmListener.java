package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * On confirmation, builds the progress dialog used while all but the last item of each group are
 * deleted.
 */
class DeleteAllConfirmListener implements DialogInterface.OnClickListener {
    final MenuItemClickListener menuItemListener;

    DeleteAllConfirmListener(MenuItemClickListener menuItemListener) {
        this.menuItemListener = menuItemListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(menuItemListener.handler.activity, menuItemListener.handler.activity.dialogStyle);
        View progressView = menuItemListener.handler.activity.getLayoutInflater().inflate(R.layout.progress_layout, null);
        ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progress);
        TextView fileNameView = (TextView) progressView.findViewById(R.id.file_name);
        TextView progressCountView = (TextView) progressView.findViewById(R.id.progress_count);
        TextView finishButton = (TextView) progressView.findViewById(R.id.finish_btn);


        // Wired here while the inflated views are in hand. The worker reaches them only through
        // the show listener.
        finishButton.setOnClickListener(new SetupFinishAndDeleteClickListener(this));

        builder.p(progressView);
        builder.d(false);
        // Stored on the activity so the finish listener can dismiss it later.
        menuItemListener.handler.activity.dialog = builder.a();
        // Must be set before show(), otherwise the worker never starts.
        menuItemListener.handler.activity.dialog.setOnShowListener(new DeleteAllShowListener(this, fileNameView, progressBar, progressCountView, finishButton));
        menuItemListener.handler.activity.dialog.show();
    }
}
