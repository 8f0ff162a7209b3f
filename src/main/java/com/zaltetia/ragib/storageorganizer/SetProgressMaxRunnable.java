/*
 * Sets the progress bar's maximum on the UI thread, reading the shared max array when the runnable
 * runs. DeleteFilesRunnable posts it once, before any file is processed.
 */
package com.zaltetia.ragib.storageorganizer;

class SetProgressMaxRunnable implements Runnable {

    final DeleteFilesRunnable deleteFilesRunnable;
    final int[] max;

    SetProgressMaxRunnable(DeleteFilesRunnable runnable, final int[] max)
    {
        this.deleteFilesRunnable = runnable;
        this.max = max;
    }

    @Override
    public void run() {
        deleteFilesRunnable.progressListener.progressBar.setMax(max[0]);
    }
}
