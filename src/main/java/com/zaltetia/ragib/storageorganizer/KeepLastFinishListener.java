package com.zaltetia.ragib.storageorganizer;

import android.view.View;

/**
 * Finish button of the keep-last progress dialog.
 */
class KeepLastFinishListener implements View.OnClickListener{
    final KeepLastConfirmListener confirmListener;
    /**
     * Creates a new KeepLastFinishListener.
     *
     * @param confirmListener the outer listener
     */
    KeepLastFinishListener(KeepLastConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(View v) {
        // The temp file is removed if present. The dialog is dismissed before finish() so its
        // window does not outlive the activity.
        if (AppPaths.duplicateResultFile.exists()) {
            AppPaths.duplicateResultFile.delete();
        }
        confirmListener.menuItemListener.overflowListener.resultActivity.dialog.dismiss();
        confirmListener.menuItemListener.overflowListener.resultActivity.finish();
    }
}
