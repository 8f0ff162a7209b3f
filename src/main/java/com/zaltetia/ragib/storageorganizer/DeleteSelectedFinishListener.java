/*
 * Closes the screen after a deletion run started from DeleteSelectedConfirmListener. It removes
 * the saved result file that loadDuplicateGroups reads, then dismisses the activity's dialog and
 * finishes the activity.
 */
package com.zaltetia.ragib.storageorganizer;

import android.view.View;

class DeleteSelectedFinishListener implements View.OnClickListener {

    final DeleteSelectedConfirmListener deleteConfirmListener;

    DeleteSelectedFinishListener(DeleteSelectedConfirmListener listener) {
        this.deleteConfirmListener = listener;
    }

    @Override
    public void onClick(View view) {
        if(AppPaths.duplicateResultFile.exists()){
            AppPaths.duplicateResultFile.delete();
        }

        deleteConfirmListener.menuListener.overflowListener.resultActivity.dialog.dismiss();
        deleteConfirmListener.menuListener.overflowListener.resultActivity.finish();
    }
}
