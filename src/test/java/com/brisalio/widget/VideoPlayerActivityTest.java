/*
 * Checks that VideoPlayerActivity, started with a data URI in its intent, gives that URI to its
 * VideoView and starts playback, as recorded by Robolectric's ShadowVideoView.
 */
package com.brisalio.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsItsDataUri() {
        Intent intent = new Intent().setData(Uri.parse("file:///data/files/15_1.mp4"));
        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.video);
        // The shadow records the URI set on the view and the last playback call, so START means
        // start() was called.
        assertEquals("file:///data/files/15_1.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
