/*
 * Filters media-button intents down to key-down events and maps each key code to a call on the
 * AudioController singleton. The toggle keys choose pause or play from isPlaying.
 */
package com.brisalio.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media buttons (headset, lock screen) and hands each press to
 * {@link AudioController}: play, pause, play/pause (also the headset hook) and stop.
 */
public class AudioBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only ACTION_DOWN passes, so a press and its release trigger one command, not two.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null
                || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        AudioController controller = AudioController.get();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                controller.startPlayer();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                controller.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Example: while playing, a headset hook press pauses, and the next press starts
                // the player again.
                if (controller.isPlaying()) {
                    controller.pause();
                } else {
                    controller.startPlayer();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                controller.stop();
                break;
            // Other keys, such as next or previous, are ignored.
            default:
                break;
        }
    }
}
