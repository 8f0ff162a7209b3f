package com.zaltetia.ragib.storageorganizer;

import android.view.View;

/**
 * Anonymous OnClickListener for Finish button in progress dialog.
 */
class SetupFinishAndDeleteClickListener implements View.OnClickListener{
    final DeleteAllConfirmListener confirmListener;
    /**
     * Creates a new SetupFinishAndDeleteClickListener.
     *
     * @param confirmListener the outer listener
     */
    SetupFinishAndDeleteClickListener(DeleteAllConfirmListener confirmListener) {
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
