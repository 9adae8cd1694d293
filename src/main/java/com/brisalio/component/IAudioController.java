/*
 * Declares play, pause, stop, seek and state queries; seekTo takes its position in milliseconds.
 */
package com.brisalio.component;

/** The playback controls of the app's audio player. */
public interface IAudioController {
    void startPlayer();

    void pause();

    void stop();

    void seekTo(int millisecond);

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();
}
