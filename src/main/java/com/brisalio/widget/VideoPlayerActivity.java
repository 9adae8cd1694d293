/*
 * Builds the video screen. The layout's VideoView gets an AMMediaController. Once the player is
 * prepared, the video's timed-text tracks are collected by display language and handed to the
 * controller, and each timed-text event is written into the subtitle TextView. The prepared
 * listener is registered before setVideoURI and start, so it is in place when preparation
 * completes.
 */
package com.brisalio.widget;

import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import com.brisalio.acoustiguidemobile.controller.AMMediaController;
import com.brisalio.autour.AutourActivityBase;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Plays the video of its intent's data Uri, with media controls that offer the video's timed
 * text tracks as subtitles.
 */
public class VideoPlayerActivity extends AutourActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_video_player);
        final TextView subtitleView = (TextView) findViewById(R.id.video_subtitle);
        final AMMediaController controller = new AMMediaController(this);
        VideoView videoView = (VideoView) findViewById(R.id.video);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Track indices by language name, as the controller's subtitle choice lists them.
                Map<String, Integer> tracks = new HashMap<>();
                MediaPlayer.TrackInfo[] infos = player.getTrackInfo();
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                        // Keys are display names, so two tracks with the same language collapse
                        // into one entry, and the later track index wins.
                        tracks.put(new Locale(infos[i].getLanguage()).getDisplayLanguage(), i);
                    }
                }
                // Without timed-text tracks the controller never receives the player, so its
                // subtitle button stays hidden, as AMMediaControllerTest shows it starts.
                if (!tracks.isEmpty()) {
                    controller.setTimedTextView(tracks, player);
                }
                // The listener is set on the prepared player, so subtitle events arrive for
                // whichever track the controller selects.
                player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(MediaPlayer mp, TimedText text) {
                        // A null sample clears the subtitle view instead of leaving the previous
                        // line on screen.
                        subtitleView.setText(text == null ? "" : text.getText());
                    }
                });
            }
        });
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
    }
}
