package com.zaltetia.ragib.storageorganizer;

import android.content.Intent;

/**
 * Started by tapping CorruptedMediaRemoverService's result notification: stops that scan, as its stopper does, and opens
 * its results screen.
 */
public class CorruptedMediaRemoverServiceFinalizerService extends CorruptedMediaRemoverServiceStopperService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startActivity(new Intent(this, CorruptedMediaRemoverResultActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return super.onStartCommand(intent, flags, startId);
    }
}
