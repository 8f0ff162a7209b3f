/*
 * Puts the preparing text in the file-name line of the progress dialog. DeleteFilesRunnable posts
 * it first, before the maximum is set and before any file is touched.
 */
package com.zaltetia.ragib.storageorganizer;

class ShowPreparingStatusRunnable implements Runnable {

    final DeleteFilesRunnable deleteFilesRunnable;

    ShowPreparingStatusRunnable(DeleteFilesRunnable runnable){
        this.deleteFilesRunnable = runnable;
    }

    @Override
    public void run() {
        deleteFilesRunnable.progressListener.fileNameView.setText(deleteFilesRunnable.progressListener.confirmDeleteListener.menuItemListener.overflowListener.resultActivity.getString(R.string.preparing_str));
    }
}
