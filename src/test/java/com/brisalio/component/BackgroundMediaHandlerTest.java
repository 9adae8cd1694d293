/*
 * Checks that audio playing while the activity is paused gets a notification on the main channel,
 * and that its controls reach the shared AudioController. The run helper does not send a
 * notification's PendingIntent; it takes the intent saved in it, checks that it targets
 * AudioService and hands it to a service built for that one command. The test runs in a fixed
 * order: load and start the player, pause the activity so the notification appears, press its
 * action twice, send a media-button broadcast, restart, delete the notification, and finally
 * resume the activity so the notification goes away.
 */
package com.brisalio.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.NotificationUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMediaHandlerTest {

    /**
     * The player and the datastore are reached through static calls, so unloading and stopping
     * them after each test keeps one test's state out of the next.
     */
    @After
    public void stop() {
        AudioController.get().unloadPlayer();
        Datastore.stop();
    }

    private static void run(PendingIntent action) {
        Intent intent = shadowOf(action).getSavedIntent();
        assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        // Building the service and calling startCommand runs the command before this returns, so
        // the assertions that follow see its effect on the controller.
        Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void inTheBackgroundThePlayingAudioGetsControlsThatReachTheController() throws Exception {
        AutourApplication app = AutourApplication.getInstance();
        File track = new File(app.getFilesDir(), "track.mp3");
        // The file only has to exist with some content, because Robolectric's media player plays
        // nothing; one byte is enough.
        Files.write(track.toPath(), new byte[] {1});
        // The shadow player finds media info by DataSource key; mapping every file descriptor to
        // "track" ties the loaded file to the 60 000 ms media registered next.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("track"), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        AudioController audio = AudioController.get();
        assertTrue(audio.loadPlayer(track, "Hall", null));
        // Runs the work that loading posted to the main looper, so the player is ready before
        // startPlayer is called.
        ShadowLooper.idleMainLooper();
        audio.startPlayer();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(NotificationUtil.MAIN_NOTIFICATION_CHANNEL_ID));

        ActivityController<AutourActivityBase> activity = Robolectric.buildActivity(AutourActivityBase.class).setup();
        // With the activity in the foreground nothing is shown; only pausing it while audio plays
        // posts the notification.
        assertEquals(0, shadowOf(notifications).size());
        activity.pause();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(NotificationUtil.MAIN_NOTIFICATION_CHANNEL_ID, shown.getChannelId());

        // From playing, the first action pauses playback.
        run(shown.actions[0].actionIntent);
        assertFalse(audio.isPlaying());
        // The notification is read again rather than reusing shown, whose actions were set up
        // while audio was playing; its first action now resumes.
        run(shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent);
        assertTrue(audio.isPlaying());
        // A PLAY_PAUSE key-down sent straight to the receiver toggles the playback that the
        // notification had just resumed.
        new AudioBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertFalse(audio.isPlaying());
        audio.startPlayer();
        // The delete intent of the notification first shown stops playback fully, where the action
        // above only paused it.
        run(shown.deleteIntent);
        assertTrue(audio.isStopped());

        activity.resume();
        // Resuming the activity removes the notification again.
        assertEquals(0, shadowOf(notifications).size());
    }
}
