/*
 * Makes the app eligible for the default SMS role, which needs a respond-via-message service.
 * This app runs in an Android subsystem without a radio, so a start does no work and stops.
 */
package dev.dan.androidsubsystem.sip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class SmsRoleService extends Service {
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
