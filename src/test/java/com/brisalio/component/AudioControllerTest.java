/*
 * Tests AudioController with Robolectric's ShadowMediaPlayer. Each test file's text becomes its
 * data source key, so a test chooses the duration each file plays for. The first test drives load,
 * start, pause, stop, play to the end and unload, and checks state, positions, progress callbacks
 * and the event sequence. Another test lets a listener unload from inside its progress callback.
 * The last test checks that missing or unplayable files never load, reads lengths through
 * MediaMetadataRetriever and formats times.
 */
package com.brisalio.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh controller, which
     * unload() releases afterwards.
     */
    private final AudioController controller = new AudioController();

    /**
     * The controller hands MediaPlayer a file descriptor, whose default Robolectric key is the
     * descriptor object itself. Keying it by the file's text instead lets a test say which file
     * "plays" what.
     */
    @Before
    public void keyDescriptorsByFileText() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // This key has to equal the one audioFile registers, "file:" plus the same text.
                return "file:" + new String(new FileInputStream(fd).readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // The lambda cannot throw a checked IOException, so it is wrapped.
                throw new IllegalStateException(e);
            }
        });
    }

    @After
    public void unload() {
        controller.unloadPlayer();
    }

    private File audioFile(String name, String text, int durationMs) throws IOException {
        File f = folder.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Registering media info under the file's text key lets the shadow player prepare that
        // file with the given duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:" + text),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return f;
    }

    private static void idle(long ms) {
        // Advances the main looper clock by the given time. This runs posted callbacks and moves
        // the shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesStopsFinishesAndReportsProgress() throws Exception {
        File track = audioFile("stop1.mp3", "stop one", 10_000);
        List<AudioController.Event> events = new CopyOnWriteArrayList<>();
        // A latch is used because position updates arrive on another thread.
        CountDownLatch reachedThreeSeconds = new CountDownLatch(1);
        controller.addListener(new AudioController.AudioPlayerPositionListener() {
            @Override public void onAudioEvent(AudioController.Event evt) { events.add(evt); }
            @Override public void onAudioPositionUpdate(int position, int duration) {
                if (position == 3_000 && duration == 10_000) reachedThreeSeconds.countDown();
            }
        });

        assertTrue(controller.loadPlayer(track, "Stop one", null));
        idle(0); // the player's prepared callback
        assertTrue(controller.isLoaded());
        assertSame(track, controller.loadedFile());
        assertEquals("Stop one", controller.getTrackName());
        assertEquals(10_000, controller.getDuration());
        assertTrue(controller.isStopped());
        assertFalse(controller.isPlaying());

        controller.startPlayer();
        controller.startPlayer(); // a second start while playing fires nothing
        assertTrue(controller.isPlaying());
        assertFalse(controller.isStopped());
        idle(3_000);
        controller.pause();
        assertFalse(controller.isPlaying());
        assertFalse(controller.isStopped());
        // The position equals the 3 seconds the clock was idled while playing.
        assertEquals(3_000, controller.getCurrentPosition());
        // The "SeekBarUpdater" thread reports the paused position to position listeners.
        assertTrue(reachedThreeSeconds.await(5, TimeUnit.SECONDS));

        controller.stop();
        assertTrue(controller.isStopped());
        idle(0); // stop() prepares again: the player calls back, but its updater already runs

        controller.startPlayer();
        // Idling the full 10 seconds plays to the end. The controller then reports stopped at
        // position 0.
        idle(10_000); // plays to the end
        assertFalse(controller.isPlaying());
        assertTrue(controller.isStopped());
        assertEquals(0, controller.getCurrentPosition());

        controller.unloadPlayer();
        assertFalse(controller.isLoaded());
        assertNull(controller.getTrackName());

        // The second start and the re-preparation after stop() add nothing, so there is one LOADED
        // and STARTED appears only for real starts.
        assertEquals(Arrays.asList(
                AudioController.Event.LOADED,
                AudioController.Event.STARTED,
                AudioController.Event.PAUSED,
                AudioController.Event.STOPPED,
                AudioController.Event.STARTED,
                AudioController.Event.FINISHED,
                AudioController.Event.UNLOADED), events);
    }

    @Test
    public void aListenerMayUnloadFromItsProgressCallback() throws Exception {
        AudioController audio = new AudioController(); // a deadlocked one would hold up unload()
        CountDownLatch unloaded = new CountDownLatch(1);
        audio.addListener(new AudioController.AudioPlayerPositionListener() {
            @Override public void onAudioEvent(AudioController.Event evt) { }
            @Override public void onAudioPositionUpdate(int position, int duration) {
                audio.unloadPlayer(); // on the updater thread, holding the controller's monitor
                unloaded.countDown();
            }
        });
        assertTrue(audio.loadPlayer(audioFile("stop3.mp3", "stop three", 10_000)));
        idle(0);
        // The callback must be able to finish an unload from the updater thread within 5 seconds.
        assertTrue(unloaded.await(5, TimeUnit.SECONDS));
        assertFalse(audio.isLoaded());
    }

    @Test
    public void missingOrUnplayableFilesDoNotLoadAndGetLengthReadsTheDuration() throws Exception {
        List<AudioController.Event> events = new CopyOnWriteArrayList<>();
        controller.addListener(events::add);

        // With nothing loaded yet, the controls do nothing.
        controller.startPlayer();
        controller.pause();
        controller.stop();
        assertFalse(controller.isPlaying());
        assertEquals(0, controller.getCurrentPosition());
        assertEquals(0, controller.getDuration());

        // A missing file, a null file and a file without media info all return false, leave
        // nothing loaded and fire no events.
        assertFalse(controller.loadPlayer(new File(folder.getRoot(), "missing.mp3")));
        assertFalse(controller.isLoaded());
        assertFalse(controller.loadPlayer(null));
        assertFalse(controller.isLoaded());
        File noMedia = folder.newFile("not-audio.mp3"); // no media info: the player refuses it
        assertFalse(controller.loadPlayer(noMedia));
        assertFalse(controller.isLoaded());
        assertNull(controller.loadedFile());
        assertTrue(events.isEmpty());

        File track = audioFile("stop2.mp3", "stop two", 125_000);
        // getLength reads the duration key, which is registered under the same file-text data
        // source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("file:stop two"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        assertEquals(125_000, AudioController.getLength(track));
        // A missing file and a file with no metadata both give 0.
        assertEquals(0, AudioController.getLength(new File(folder.getRoot(), "missing.mp3")));
        assertEquals(0, AudioController.getLength(noMedia));
        boolean logged = false;
        // At least one log entry must carry the FileNotFoundException raised for the missing file.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tristan")) {
            logged |= item.throwable instanceof java.io.FileNotFoundException;
        }
        assertTrue(logged);

        // 125999 ms counts as 125 whole seconds, which is 2 minutes 5 seconds, with the seconds
        // padded to two digits.
        assertEquals("2:05", AudioController.msToString(125_999));
        // get() always returns one shared instance.
        assertSame(AudioController.get(), AudioController.get());
    }
}
