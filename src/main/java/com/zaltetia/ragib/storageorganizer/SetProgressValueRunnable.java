/*
 * Moves the progress bar to the current count on the UI thread. Only UpdateDeletingStatusRunnable
 * advances count, and it is posted just before this runnable for the same file, so after the third
 * file the bar shows 3.
 */
package com.zaltetia.ragib.storageorganizer;

class SetProgressValueRunnable implements Runnable {
    final DeleteFilesRunnable deleteFilesRunnable;
    final int[] count;

    SetProgressValueRunnable(DeleteFilesRunnable runnable, final int[] count)
    {
        this.deleteFilesRunnable = runnable;
        this.count = count;
    }

    @Override
    public void run() {
        deleteFilesRunnable.progressListener.progressBar.setProgress(count[0]);
    }
}
