/*
 * Shows one section of a stop and drives the shared AudioController for that section's audio. Tab
 * changes from the footer call onSectionSelected, which refills the title, text, image and player
 * visibility. play starts audio that is already loaded, loads a file that is on the device, or
 * downloads it first behind a spinner. The view listens to the controller only while attached,
 * posts every callback to the main thread, and updates the player only when the loaded file is
 * this section's audio. The first start per view is logged once with the stop id and the autoplay
 * flag.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VideoStop;
import com.brisalio.component.AudioController;
import com.brisalio.threading.FileDownloadTask;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.FileImageView;
import com.google.common.collect.ImmutableMap;

import java.io.File;

import javax.annotation.Nullable;

/**
 * A section of a stop: its title, image and text, and the player of its audio, bound to the
 * AudioController (a spinner while the audio comes, elapsed and remaining times, a seek bar).
 */
public class StopSectionView extends LinearLayout implements StopFooterView.SectionListener,
        AudioController.AudioPlayerPositionListener {

    /**
     * The seek bar's range, where progress is position * 1000 / duration. For example, 30000 of
     * 120000 ms gives 250.
     */
    private static final int SEEK_MAX = 1000;

    /**
     * A main-looper handler, so controller callbacks touch the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Stop stop;
    private Stop.StopSectionByLanguage section;
    private int sectionIndex;
    private boolean audioAutoPlayed;
    /**
     * Set after the first logged start; setFlurryStarted can preset it to skip the log.
     */
    private boolean flurryStarted;

    public StopSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        SeekBar seekBar = findViewById(R.id.player_seekbar);
        seekBar.setMax(SEEK_MAX);
        // The controller itself handles the user's drags on the seek bar.
        seekBar.setOnSeekBarChangeListener(AudioController.get());
        findViewById(R.id.play).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button pauses only when the playing file is this section's. If another file
                // plays, a tap plays this section's audio instead.
                if (AudioController.get().isPlaying() && getLoadedAudioID() != 0) {
                    AudioController.get().pause();
                } else {
                    play(false);
                }
            }
        });
        findViewById(R.id.section_image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StopActivity.startZooming(getContext(), stop, sectionIndex, 0);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while attached, and removed on detach, so a view off
        // screen gets no updates.
        AudioController.get().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        AudioController.get().removeListener(this);
        super.onDetachedFromWindow();
    }

    public void setTourAndStop(Tour tour, Stop stop, long playingAudioId) {
        this.stop = stop;
        // A new stop always opens on its first section.
        onSectionSelected(0);
    }

    @Override
    public void onSectionSelected(int index) {
        Stop.StopByLanguage texts = stop.byLanguage();
        // When there are no texts, or the index is past the section count, section becomes null
        // and the title and text are empty.
        section = texts == null || texts.sections == null || texts.sections.size() <= index ? null : texts.sections.get(index);
        sectionIndex = index;
        ((TextView) findViewById(R.id.section_title)).setText(AMConfig.htmlLight(section == null ? "" : section.title));
        ((TextView) findViewById(R.id.section_text)).setText(AMConfig.htmlLight(section == null ? "" : section.text));
        FileImageView image = findViewById(R.id.section_image);
        // The previous section's image is cleared before a download that may be slow.
        image.setImageDrawable(null);
        // A section without images shows no image area, so nothing opens an empty zoom.
        boolean images = section != null && section.images != null && !section.images.isEmpty();
        // With no images, the image area is hidden.
        image.setVisibility(images ? VISIBLE : GONE);
        if (images) {
            new ImageDownloader(section.images.get(0), image).start();
        }
        // The player is hidden for video stops and for sections with no file record.
        findViewById(R.id.player).setVisibility(audio() == null ? GONE : VISIBLE);
    }

    @Nullable
    private FileVersion audio() {
        // Video stops never yield audio here.
        return section == null || isVideoStop() ? null : Datastore.get_file(section.media);
    }

    /** Plays the section's audio, fetching it first when it is not on the device yet. */
    public void play(final boolean autoplay) {
        FileVersion audio = audio();
        if (audio == null) {
            return;
        }
        File file = Platform.getFile(audio.get_path());
        // File.equals compares paths, so this matches the file the controller already has loaded.
        if (file.equals(AudioController.get().loadedFile())) {
            start();
        } else if (file.exists()) {
            load(file);
        } else {
            // The spinner stays up until the download callback. A failed download, where
            // downloaded is null, hides it without playing.
            findViewById(R.id.media_spinner).setVisibility(VISIBLE);
            new FileDownloadTask(handler, audio.uid) {
                @Override
                protected void onFileDownloaded(@Nullable File downloaded) {
                    findViewById(R.id.media_spinner).setVisibility(GONE);
                    if (downloaded != null) {
                        load(downloaded);
                    }
                }
            }.start();
        }
    }

    private void load(File file) {
        // start runs only when loadPlayer reports success. The section's title is read when
        // loading happens, not when play was called.
        if (AudioController.get().loadPlayer(file, section.title, null)) {
            start();
        }
    }

    private void start() {
        // The context is handed over before every start.
        AudioController.get().setContext(getContext());
        AudioController.get().startPlayer();
        if (!flurryStarted) {
            flurryStarted = true;
            // The autoplay value logged is whatever setAudioAutoPlayed last set.
            TristanLogger.logEvent(Flurry.FLURRY_EVENT_STOP_AUDIO_PLAYED, ImmutableMap.of(Flurry.FLURRY_EVENT_STOP_VIEWED_PARAM_ID, String.valueOf(stop.uid),
                    Flurry.FLURRY_EVENT_STOP_AUDIO_PLAYED_PARAM_AUTOPLAY, String.valueOf(audioAutoPlayed)), false);
        }
    }

    public void playVideo() {
        if (section != null) {
            StopActivity.startVideo(getContext(), section);
        }
    }

    public void setAudioAutoPlayed(boolean audioAutoPlayed) {
        this.audioAutoPlayed = audioAutoPlayed;
    }

    /** Marks the audio's start as already counted, so it is not logged again. */
    public void setFlurryStarted(boolean flurryStarted) {
        this.flurryStarted = flurryStarted;
    }

    public boolean isVideoStop() {
        // A stop counts as video either by its class or by its stop_type string.
        return stop instanceof VideoStop || "video".equals(stop.stop_type);
    }

    /** The id of the section's audio when it is the one loaded, else 0. */
    public long getLoadedAudioID() {
        FileVersion audio = audio();
        // Returns 0 both when the section has no audio and when a different file is loaded.
        return audio != null && Platform.getFile(audio.get_path()).equals(AudioController.get().loadedFile()) ? audio.uid : 0;
    }

    @Override
    public void onAudioEvent(AudioController.Event evt) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((Button) findViewById(R.id.play)).setText(AudioController.get().isPlaying() && getLoadedAudioID() != 0
                        ? R.string.PAUSE : R.string.PLAY);
            }
        });
    }

    @Override
    public void onAudioPositionUpdate(final int position, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Updates for another section's or stop's audio are ignored.
                if (getLoadedAudioID() != 0) {
                    ((TextView) findViewById(R.id.player_time_elapsed)).setText(AudioController.msToString(position));
                    ((TextView) findViewById(R.id.player_time_remaining)).setText("-" + AudioController.msToString(duration - position));
                    ((SeekBar) findViewById(R.id.player_seekbar)).setProgress(duration == 0 ? 0 : (int) ((long) position * SEEK_MAX / duration));
                }
            }
        });
    }
}
