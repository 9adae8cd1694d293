/*
 * A started service that is never bound: each start intent's action becomes the matching
 * AudioController call, then the service stops itself for that start id.
 */
package com.brisalio.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Carries out the media notification's actions on {@link AudioController}: ACTION_PLAY plays,
 * ACTION_PAUSE pauses and ACTION_STOP (the notification dismissed) stops.
 */
public class AudioService extends Service {

    public static final String ACTION_STOP = "com.brisalio.component.AudioService.ACTION_STOP";
    public static final String ACTION_PAUSE = "com.brisalio.component.AudioService.ACTION_PAUSE";
    public static final String ACTION_PLAY = "com.brisalio.component.AudioService.ACTION_PLAY";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, so nothing is called and the service still stops.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            AudioController.get().startPlayer();
        } else if (ACTION_PAUSE.equals(action)) {
            AudioController.get().pause();
        } else if (ACTION_STOP.equals(action)) {
            AudioController.get().stop();
        }
        // stopSelf(startId) leaves the service running if a newer start has arrived, and
        // START_NOT_STICKY keeps the system from recreating it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
