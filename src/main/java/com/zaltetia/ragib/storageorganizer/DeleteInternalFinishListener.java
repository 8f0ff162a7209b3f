/*
 * Handles the finish button of the internal-deletion dialog. It removes
 * AppPaths.duplicateResultFile when that file exists, then dismisses the dialog and closes the
 * result activity.
 */
package com.zaltetia.ragib.storageorganizer;

import android.view.View;

class DeleteInternalFinishListener implements View.OnClickListener {
    final DeleteInternalConfirmListener confirmListener;

    DeleteInternalFinishListener(DeleteInternalConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(View view) {
        if(AppPaths.duplicateResultFile.exists())
            AppPaths.duplicateResultFile.delete();

        // Dismissing before finish() keeps the dialog from outliving the activity's window.
        confirmListener.menuItemListener.overflowListener.resultActivity.dialog.dismiss();
        confirmListener.menuItemListener.overflowListener.resultActivity.finish();
    }
}
