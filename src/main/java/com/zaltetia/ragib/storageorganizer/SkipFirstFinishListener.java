package com.zaltetia.ragib.storageorganizer;

import android.view.View;

/**
 * Finish button of the keep-first progress dialog.
 */
class SkipFirstFinishListener implements View.OnClickListener {
    final SkipFirstDeleteConfirmClickListener confirmListener;
    /**
     * Creates a new SkipFirstFinishListener.
     *
     * @param confirmListener the outer listener
     */
    SkipFirstFinishListener(SkipFirstDeleteConfirmClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(View v) {
        // The temp file is removed first, if present. The dialog is then dismissed before finish()
        // so its window does not outlive the activity.
        if (AppPaths.duplicateResultFile.exists()) {
            AppPaths.duplicateResultFile.delete();
        }
        confirmListener.menuListener.overflowListener.resultActivity.dialog.dismiss();
        confirmListener.menuListener.overflowListener.resultActivity.finish();
    }
}
