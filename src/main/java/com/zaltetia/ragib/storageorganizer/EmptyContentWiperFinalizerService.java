package com.zaltetia.ragib.storageorganizer;

import android.content.Intent;

/**
 * Started by tapping EmptyContentWiperService's result notification: stops that scan, as its stopper does, and opens
 * its results screen.
 */
public class EmptyContentWiperFinalizerService extends EmptyContentWiperStopperService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startActivity(new Intent(this, EmptyContentWipeResultActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return super.onStartCommand(intent, flags, startId);
    }
}
