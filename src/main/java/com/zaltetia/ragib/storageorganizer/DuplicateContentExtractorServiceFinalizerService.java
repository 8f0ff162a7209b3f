package com.zaltetia.ragib.storageorganizer;

import android.content.Intent;
import android.widget.Toast;

/**
 * Started by tapping DuplicateContentExtractorService's result notification: stops that scan, as its stopper does, and opens
 * its results screen while its result file exists, as the main screen's links do (else it toasts that no
 * result is available).
 */
public class DuplicateContentExtractorServiceFinalizerService extends DuplicateContentExtractorServiceStopperService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppPaths.duplicateResultFile.exists())
            startActivity(new Intent(this, DuplicateContentExtractorResultActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        else
            Toast.makeText(this, R.string.scan_res_unavailable_str, Toast.LENGTH_SHORT).show();
        return super.onStartCommand(intent, flags, startId);
    }
}
