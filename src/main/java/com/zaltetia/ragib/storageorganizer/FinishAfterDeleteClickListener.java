/*
 * Handles the progress dialog's finish button, which ShowDeletionResultRunnable makes visible at
 * the end. It removes the saved result file that loadDuplicateGroups reads, then dismisses the
 * activity's dialog and finishes the activity.
 */
package com.zaltetia.ragib.storageorganizer;

import android.view.View;

class FinishAfterDeleteClickListener implements View.OnClickListener {

    final ConfirmDeleteClickListener confirmDeleteListener;

    FinishAfterDeleteClickListener(ConfirmDeleteClickListener listener){
        this.confirmDeleteListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (AppPaths.duplicateResultFile.exists()) {
            AppPaths.duplicateResultFile.delete();
        }
        confirmDeleteListener.menuItemListener.overflowListener.resultActivity.dialog.dismiss();
        confirmDeleteListener.menuItemListener.overflowListener.resultActivity.finish();
    }
}
