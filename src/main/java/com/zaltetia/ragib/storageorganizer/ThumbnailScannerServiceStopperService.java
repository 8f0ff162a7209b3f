package com.zaltetia.ragib.storageorganizer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the Stop and Dismiss actions of ThumbnailScannerService's notification: stops that scan, which ends a
 * running scan without a result or removes the result notification, and then itself.
 */
public class ThumbnailScannerServiceStopperService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopService(new Intent(this, ThumbnailScannerService.class));
        stopSelf();
        return START_NOT_STICKY;
    }
}
