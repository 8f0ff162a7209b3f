package com.zaltetia.ragib.storageorganizer;

import android.content.Intent;

/**
 * Started by tapping DuplicateContentExtractorService's result notification: stops that scan, as its stopper does, and opens
 * its results screen.
 */
public class DuplicateContentExtractorServiceFinalizerService extends DuplicateContentExtractorServiceStopperService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startActivity(new Intent(this, DuplicateContentExtractorResultActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return super.onStartCommand(intent, flags, startId);
    }
}
