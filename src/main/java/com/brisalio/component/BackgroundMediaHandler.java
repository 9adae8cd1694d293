/*
 * Mirrors the shared AudioController into system media controls: a media notification, backed by a
 * MediaSession on Lollipop and later, and a lock-screen RemoteControlClient on older releases. The
 * static init makes the single instance after tearing down any previous one. onPause shows the
 * controls only if audio is playing, and onResume removes them again. As a controller listener it
 * maps each Event to a playback state, requests audio focus on start, pushes state to the lock
 * screen and session, and rebuilds the notification. On stop, finish or unload it removes the
 * controls and gives up focus, and any focus change other than a gain pauses playback.
 */
package com.brisalio.component;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.brisalio.util.NotificationUtil;

public class BackgroundMediaHandler implements AudioController.AudioPlayerListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Bit flags for handlers, combined with |; HANDLER_NOTIFICATION_CONTROLS |
     * HANDLER_LOCKSCREEN_CONTROLS is 3.
     */
    public static final int HANDLER_NONE = 0;
    public static final int HANDLER_NOTIFICATION_CONTROLS = 1 << 0;
    public static final int HANDLER_LOCKSCREEN_CONTROLS = 1 << 1;

    /**
     * Only one handler exists at a time. init replaces it, and the static hooks do nothing while
     * it is null.
     */
    private static BackgroundMediaHandler instance;

    /**
     * Set to the application context by the static init.
     */
    Context context;
    /**
     * Bitmask of HANDLER_ flags after the constructor's version adjustments.
     */
    int handlers;
    /**
     * Used as the notification title, the session tag and the album metadata.
     */
    String appName;
    /**
     * Three-way state used for both the lock-screen client and the media session.
     */
    private enum AudioState { STOPPED, PLAYING, PAUSED };

    /**
     * Replaces any existing instance. The old one is cleaned up with pFinal true, so it pauses
     * playback and stops listening before the new one registers.
     */
    public static void init(Context pCtx, int pHandlers, String pAppName) {
        // clean up old instance
        cleanup();

        // start up new instance
        instance = new BackgroundMediaHandler(pCtx.getApplicationContext(), pHandlers, pAppName);
        instance.init();
    }

    public static void cleanup() {
        // clean up old instance
        if (instance != null) {
            instance.cleanup(true);
        }
    }

    /**
     * Shows the background controls if audio is playing; does nothing before init.
     */
    public static void onPause() {
        if (instance != null) {
            instance.startBackgroundHandlers();
        }
    }

    /**
     * Removes the notification, lock-screen client and session, but keeps playback and the
     * listener, since pFinal is false.
     */
    public static void onResume() {
        if (instance != null) {
            instance.cleanup(false);
        }
    }

    private BackgroundMediaHandler(Context pCtx, int pHandlers, String pAppName)
    {
        context = pCtx;

        // fix flags if no lockscreen support or invalid handlers
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // RemoteControlClient needs Ice Cream Sandwich, so the lock-screen bit is cleared
            // below it.
            pHandlers &= ~HANDLER_LOCKSCREEN_CONTROLS;
        }
        // On Lollipop and later a lock-screen request becomes a notification request. Example:
        // pHandlers 2 becomes 1, and 3 also becomes 1.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                && (pHandlers & HANDLER_LOCKSCREEN_CONTROLS) != 0)
        {
            pHandlers |= HANDLER_NOTIFICATION_CONTROLS;
            pHandlers &= ~HANDLER_LOCKSCREEN_CONTROLS;
        }

        handlers = pHandlers;
        appName = pAppName;
    }

    public void init()
    {
        // Subscribes to controller events; a final cleanup(true) unsubscribes.
        AudioController.get().addListener(this);
    }

    protected void startBackgroundHandlers() {
        AudioController controller = AudioController.get();

        // Controls are posted only while playing, so a paused or stopped player puts nothing in
        // the background.
        if (controller.isPlaying()) {
            if ((handlers & HANDLER_NOTIFICATION_CONTROLS) != 0) {
                updateNotification();

            }

            if ((handlers & HANDLER_LOCKSCREEN_CONTROLS) != 0) {
                updateLockscreen();
            }
        }
    }

    protected void updateNotification() {
        // Sends ACTION_STOP to AudioService when the notification is dismissed; before Lollipop it
        // also backs the tap and the single button.
        Intent deleteIntent = new Intent(AudioService.ACTION_STOP, null, context, AudioService.class);
        PendingIntent deletePendingIntent = PendingIntent.getService(context, 1, deleteIntent, 0);
        NotificationCompat.Builder builder;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Release the previous session before replacing it
            if (session != null)
            {
                session.release();
            }

            //Set up a MediaSession with playback state information
            session = new MediaSessionCompat(context, appName);
            // Transport controls from the session map onto the controller; a session stop only
            // pauses, so the track stays loaded.
            session.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    AudioController.get().startPlayer();
                }

                @Override
                public void onPause() {
                    super.onPause();
                    AudioController.get().pause();
                }

                @Override
                public void onStop() {
                    super.onStop();
                    AudioController.get().pause();//Note: MediaSession onStop doesn't mean the same thing as AudioController.pause()
                }

                @Override
                public void onSeekTo(long pos) {
                    super.onSeekTo(pos);
                    AudioController.get().seekTo((int) pos);
                }
            });
            // Read once so the session state, the button icon and the intent action all agree.
            boolean isPlaying = AudioController.get().isPlaying();
            setMediaSessionState(isPlaying ? AudioState.PLAYING : AudioState.PAUSED);
            // Title, album, duration in ms and art are read from the controller at build time, so
            // they describe the currently loaded track.
            session.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, AudioController.get().getTrackName()).putString(MediaMetadataCompat.METADATA_KEY_ALBUM, appName).putLong(MediaMetadataCompat.METADATA_KEY_DURATION, AudioController.get().getDuration()).putBitmap(MediaMetadataCompat.METADATA_KEY_ART, AudioController.get().getTrackArt()).build());
            session.setActive(true);

            //MediaStyle notifications show player controls
            MediaStyle style = new MediaStyle();
            style.setMediaSession(session.getSessionToken());
            // Index 0 is the only action added below, the play/pause button, so it also shows in
            // the collapsed view.
            style.setShowActionsInCompactView(0);

            //Setup a pause or play intent depending on playback state
            String intentAction = isPlaying ? AudioService.ACTION_PAUSE : AudioService.ACTION_PLAY;
            Intent playPauseIntent = new Intent(intentAction, null, context, AudioService.class);
            // Uses the same request code 1 as the delete intent, but the actions differ, so the
            // two stay separate PendingIntents.
            PendingIntent play = PendingIntent.getService(context, 1, playPauseIntent, 0);

            builder = new NotificationCompat.Builder(context, NotificationUtil.MAIN_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(appName)
                    .setContentText(AudioController.get().getTrackName())
                    .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
                    .setLargeIcon(AudioController.get().getTrackArt())
                    .setAutoCancel(true)
                    .setDeleteIntent(deletePendingIntent)
                    .setStyle(style);

            if (isPlaying)
            {
                builder.addAction(android.R.drawable.ic_media_pause, "", play);
            }
            else
            {
                builder.addAction(android.R.drawable.ic_media_play, "", play);
            }
        }
        else {
            // Before Lollipop there is no session: tap, dismiss and the single pause-icon button
            // all send ACTION_STOP.
            builder = new NotificationCompat.Builder(context, NotificationUtil.MAIN_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(appName)
                    .setContentText(AudioController.get().getTrackName())
                    .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
                    .setAutoCancel(true)
                    .setContentIntent(deletePendingIntent)
                    .setDeleteIntent(deletePendingIntent)
                    .addAction(android.R.drawable.ic_media_pause, "", deletePendingIntent);
        }

        NotificationManager man = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (man != null)
        {
            // Tag and id 0 match the cancel in cleanup, and posting again replaces this
            // notification rather than adding a second one.
            man.notify(BackgroundMediaHandler.class.getName(), 0, builder.build());
        }
    }

    //Only called if Android version >= ICE_CREAM_SANDWICH
    private void updateLockscreen()
    {
        // Repeats the constructor's rule, since RemoteControlClient needs Ice Cream Sandwich.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Media button presses go to AudioBroadcastReceiver; cleanup unregisters the same
            // component.
            am.registerMediaButtonEventReceiver(new ComponentName(context, AudioBroadcastReceiver.class));

            PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(context, 0, new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, AudioBroadcastReceiver.class), 0);

            rcc = new RemoteControlClient(mediaButtonIntent);
            // Starts as playing because startBackgroundHandlers calls this only while playing;
            // later changes come through onAudioEvent.
            rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            rcc.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

            // Passing true starts from empty metadata, so nothing from an earlier track carries
            // over.
            RemoteControlClient.MetadataEditor mde = rcc.editMetadata(true);
            mde.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, AudioController.get().getTrackName());
            mde.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, appName);
            mde.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, AudioController.get().getDuration());

            mde.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, AudioController.get().getTrackArt());
            mde.apply();

            am.registerRemoteControlClient(rcc);
        }
    }

    /**
     * Lock-screen client; non-null only between updateLockscreen and the next cleanup.
     */
    RemoteControlClient rcc;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void cleanup(boolean pFinal)
    {
        // Cancels by the same tag and id used in updateNotification; this has no effect if nothing
        // is posted.
        NotificationManager man = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        man.cancel(BackgroundMediaHandler.class.getName(), 0);

        if (rcc != null)
        {
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            am.unregisterMediaButtonEventReceiver(new ComponentName(context, AudioBroadcastReceiver.class));
            am.unregisterRemoteControlClient(rcc);
            rcc = null;
        }

        if (session != null)
        {
            session.release();
            session = null;
        }

        // Only a final cleanup pauses and detaches. A non-final one, from onResume or a stop
        // event, leaves playback and listening as they are.
        if (pFinal)
        {
            AudioController.get().pause();
            AudioController.get().removeListener(this);
        }
    }

    /**
     * Current media session on Lollipop and later; it is recreated on each notification build and
     * null after cleanup.
     */
    MediaSessionCompat session;

    /**
     * Called from AudioController.fireEvent with the controller's monitor held, so calls back into
     * the controller re-enter that lock on the same thread.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onAudioEvent(AudioController.Event evt)
    {
        // Stays null for LOADED, so that event changes neither the lock screen, nor focus, nor the
        // notification.
        BackgroundMediaHandler.AudioState state = null;

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        switch (evt)
        {
            case STARTED:
            {
                // Focus is requested on every start, and focus changes then arrive in
                // onAudioFocusChange.
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                state = AudioState.PLAYING;
            }
            break;

            case PAUSED:
                state = AudioState.PAUSED;
                break;

            case LOADED:
                break;

            case STOPPED:
            case UNLOADED:
            case FINISHED:
                state = AudioState.STOPPED;
                break;
        }

        // Lock-screen state is pushed before the cleanup below, so a stop shows as stopped just
        // before the client is unregistered.
        if (rcc != null && state != null)
        {
            switch (state)
            {
                case PLAYING:
                {
                    rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
                break;

                case PAUSED:
                    rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    break;

                case STOPPED:
                    rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    break;
            }
        }

        // Stop, finish and unload all remove the background controls and give up focus, but keep
        // this listener registered for the next start.
        if (state == BackgroundMediaHandler.AudioState.STOPPED)
        {
            cleanup(false);
            audioManager.abandonAudioFocus(this);
        }

        // Update session
        if (session != null && state != null)
        {
            // For a stop, cleanup has already nulled the session, so this runs only for playing
            // and paused. It refreshes the session and rebuilds the notification so its button
            // flips.
            setMediaSessionState(state);
            updateNotification();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            // Gaining focus needs no action; playback is not resumed automatically.
            case AudioManager.AUDIOFOCUS_GAIN:
            {
            }
            break;

            // Every other change, whether a loss, a transient loss or one that allows ducking,
            // pauses playback.
            default:
                AudioController.get().pause();
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setMediaSessionState(AudioState audioState)
    {
        // Example: PAUSED maps to STATE_PAUSED; anything that is not PLAYING or PAUSED, including
        // STOPPED, maps to STATE_STOPPED.
        int state = audioState == AudioState.PLAYING ? PlaybackStateCompat.STATE_PLAYING : (audioState == AudioState.PAUSED ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED);

        //Build the playback state
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        // Play, pause and seek are advertised whatever the current state.
        playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO);
        // The position is read from the controller now, with speed 1 so the system can advance it
        // in real time.
        playbackStateBuilder.setState(state, AudioController.get().getCurrentPosition(), 1);
        PlaybackStateCompat stateCompat = playbackStateBuilder.build();
        // Requires a non-null session, which both callers ensure.
        session.setPlaybackState(stateCompat);
    }
}
