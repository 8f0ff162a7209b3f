/*
 * On the UI thread, shows which file is about to be deleted and how far the run has got. It is
 * posted before that file's delete call.
 */
package com.zaltetia.ragib.storageorganizer;

class UpdateDeletingStatusRunnable implements Runnable {
    final DeleteFilesRunnable deleteFilesRunnable;
    final String fName;
    final int[] count;
    final int[] max;

    UpdateDeletingStatusRunnable(DeleteFilesRunnable runnable, String fName, final int[] count, final int[] max)
    {
        this.deleteFilesRunnable = runnable;
        this.fName = fName;
        this.count = count;
        this.max = max;
    }

    @Override
    public void run() {
        deleteFilesRunnable.progressListener.fileNameView.setText(deleteFilesRunnable.progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.getString(R.string.deleting_str) + ": " + fName);
        // The pre-increment makes the shown number start at 1: for the first of 5 files, count
        // goes from 0 to 1 and the text reads 1/5. Only this runnable changes count.
        deleteFilesRunnable.progressListener.countView.setText((++count[0]) + "/" + max[0]);
    }

}
