package com.zaltetia.ragib.storageorganizer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by tapping ThumbnailScannerService's result notification: stops that scan and opens its results
 * screen.
 */
public class ThumbnailScannerServiceFinalizerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopService(new Intent(this, ThumbnailScannerService.class));
        startActivity(new Intent(this, ThumbnailScanResultActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        stopSelf();
        return START_NOT_STICKY;
    }
}
