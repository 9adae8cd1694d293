/*
 * Robolectric tests of StopActivity over a store filled through DatastoreTest: tour 1 with stops 2
 * and 3, sections built by section(), image 12, audio 15, video 16 and a map named Main map. Each
 * test opens a stop with open(). It then clicks header and footer views and checks titles, view
 * visibility, the shared AudioController and the intents the activity starts. @Before writes the
 * store and an empty local audio file. @After unloads the shared player and stops the Datastore,
 * so no state leaks into the next test.
 */
package com.brisalio.acoustiguidemobile.activity;

import static com.brisalio.autour.db.DatastoreTest.store;
import static com.brisalio.autour.db.DatastoreTest.v;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.StopSectionView;
import com.brisalio.autour.Project;
import com.brisalio.autour.Theme;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AudioController;
import com.brisalio.util.Platform;
import com.brisalio.widget.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StopActivityTest {

    /**
     * Builds one section's JSON with its title, the text "About <title>", the given media file id
     * and image 12; section("Floor", 15) gives a section titled Floor whose media is audio file
     * 15.
     */
    private static String section(String title, long media) {
        return "{\"title\":\"" + title + "\",\"text\":\"About " + title + "\",\"media\":" + media + ",\"images\":[12]}";
    }

    @Before
    public void content() throws Exception {
        // Every media source reports a 5000 ms duration and no preparation delay, so
        // ShadowMediaPlayer can prepare and play the stop audio without decoding anything.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Stop 2 has two audio sections, Walls and Floor, and a pin on Main map. Stop 3 is a video
        // stop whose only section plays file 16.
        store(v(1, "tour", "T", "linear, gps", ",\"stops\":[2,3]"),
              v(2, "stop", "Hall", "", ",\"location\":\"Main map:20,30\",\"i18n\":{\"en\":{\"title\":\"Hall\",\"sections\":["
                      + section("Walls", 15) + "," + section("Floor", 15) + "]}}"),
              v(3, "stop", "Room", "", ",\"stop_type\":\"video\",\"i18n\":{\"en\":{\"title\":\"Room\",\"sections\":["
                      + section("Film", 16) + "]}}"),
              v(12, "file", "a.png", "", ",\"size\":1"), v(15, "file", "a.wav", "", ",\"size\":4"),
              v(16, "file", "b.mp4", "", ",\"size\":4"), v(5, "map", "Main map", "", ""));
        // An empty local file for media 15 makes the stop's audio available on the device; its
        // path is what loadedFile must return.
        Platform.openFileOutput("files/15_1.wav").close();
    }

    @After
    public void stop() {
        // AudioController.get() is shared by all tests, so its player is unloaded before the next
        // test opens a stop.
        AudioController.get().unloadPlayer();
        Datastore.stop();
    }

    private static ActivityController<StopActivity> open(long stop) {
        // Opens the stop with the given id through the full Robolectric setup sequence, with no
        // tour extra.
        return Robolectric.buildActivity(StopActivity.class, new Intent().putExtra(StopActivity.EXTRA_STOPID, stop)).setup();
    }

    @Test
    public void showsTheStopRecordsTheVisitAndAutoplaysOnce() {
        StopActivity activity = open(2).get();
        assertEquals("Hall", activity.getTitle().toString());
        assertEquals("Walls", ((TextView) activity.findViewById(R.id.section_title)).getText().toString());
        assertTrue(TourData.wasStopVisited(2));
        assertTrue(AudioController.get().isPlaying());
        assertEquals(Platform.getFile("files/15_1.wav"), AudioController.get().loadedFile());

        // Calling onStart again after a pause must not restart playback, because autoplay fires
        // only once for an opened stop.
        AudioController.get().pause();
        activity.onStart();
        assertFalse(AudioController.get().isPlaying());
    }

    @Test
    public void backClosesThePanelThenGoesToTheFirstSectionThenFinishes() {
        StopActivity activity = open(2).get();
        // Share opens a panel and turns the back button's tag to "x". The first onBack only closes
        // that panel, so the activity keeps running.
        activity.findViewById(R.id.share).performClick();
        assertEquals("x", activity.findViewById(R.id.back).getTag());
        activity.onBack(activity.findViewById(R.id.back));
        assertFalse(activity.isFinishing());

        ((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(1).performClick();
        // The second footer child selects the second section, Floor.
        assertEquals("Floor", ((TextView) activity.findViewById(R.id.section_title)).getText().toString());
        // Back from a later section returns to the first section instead of finishing.
        activity.onBackPressed();
        assertEquals("Walls", ((TextView) activity.findViewById(R.id.section_title)).getText().toString());
        assertFalse(activity.isFinishing());
        // From the first section with no panel open, onBack finishes the activity.
        activity.onBack(activity.findViewById(R.id.back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void zoomMapAndVideoOpenTheirScreensWithTheirExtras() throws Exception {
        StopActivity activity = open(2).get();
        activity.findViewById(R.id.zoom).performClick();
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());
        // Zoom carries the stop id and the current image index, which is 0 for the single image of
        // Walls.
        assertEquals(2, zoom.getLongExtra("StopId", 0));
        assertEquals(0, zoom.getIntExtra("ImageIndex", -1));

        activity.findViewById(R.id.map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowOnMapActivity.class.getName(), map.getComponent().getClassName());
        // The map screen receives tour id 1, the tour whose stops list contains stop 2.
        assertEquals(1, map.getLongExtra("TourId", 0));

        // Project.ONLINE_MAP is static, so it is set only around the click and reset to 0 before
        // the assertions, leaving the other tests on the offline map.
        Project.ONLINE_MAP = 1;
        // Location permissions are granted first, so that the click reaches the online map screen.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.map).performClick();
        Project.ONLINE_MAP = 0;
        map = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowOnOnlineMapActivity.class.getName(), map.getComponent().getClassName());

        StopActivity video = open(3).get();
        StopSectionView section = video.findViewById(R.id.section_view);
        assertTrue(section.isVideoStop());
        section.playVideo();
        Intent play = shadowOf(video).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // With no local copy of file 16, the player receives a server blob URL built from
        // SERVER_ADDRESS, the file id 16 and 1.
        assertEquals(Project.SERVER_ADDRESS + "/blob/16/1", play.getData().toString());
        // Once files/16_1.mp4 exists, playVideo hands the player a file Uri for that local copy
        // instead.
        Files.write(Platform.getFile("files/16_1.mp4").toPath(), "film".getBytes());
        section.playVideo();
        assertEquals(Uri.fromFile(Platform.getFile("files/16_1.mp4")), shadowOf(video).getNextStartedActivity().getData());
    }

    @Test
    public void aCameraResultReachesTheHeadersShare() {
        StopActivity activity = open(2).get();
        activity.findViewById(R.id.photo).performClick();
        assertEquals(PhotoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // receiveResult routes the PhotoActivity result back to onActivityResult. Its PhotoUri
        // extra becomes the EXTRA_STREAM of the send intent wrapped in the chooser.
        shadowOf(activity).receiveResult(new Intent(activity, PhotoActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("PhotoUri", "file:///photo.jpg"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///photo.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A camera result carrying a data Uri is shared as that Uri.
        activity.onActivityResult(StopActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://image/2")));
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://image/2"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        activity.onActivityResult(StopActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null); // photo kept where asked
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theHeaderTakesItsBackgroundAndTitleColourFromTheTheme() {
        // Theme fields are static, so the finally block restores the values the other tests run
        // with.
        Theme.STOPHEADERBACKGROUND = "#AA0000";
        Theme.COLORTEXT = "#FFFF00";
        try {
            StopActivity activity = open(2).get();
            // The background colour sits on the header's parent, not on the header view itself.
            View header = (View) activity.findViewById(R.id.header).getParent();
            assertEquals(Color.parseColor("#AA0000"), ((ColorDrawable) header.getBackground()).getColor());
            // "#FFFF00" parses to the same int as Color.YELLOW.
            assertEquals(Color.YELLOW, ((TextView) activity.findViewById(R.id.title)).getCurrentTextColor());
        } finally {
            Theme.STOPHEADERBACKGROUND = "theme_header";
            Theme.COLORTEXT = "#FFFFFF";
        }
    }

    @Test
    public void theOnlineMapScreenOpens() {
        StopActivity activity = open(2).get();
        Project.ONLINE_MAP = 1;
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.map).performClick();
        Project.ONLINE_MAP = 0;
        // The started intent is built with setup, so the online map activity and its online_map
        // fragment must reach the resumed state.
        Activity map = Robolectric.buildActivity(ShowOnOnlineMapActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(map.getFragmentManager().findFragmentById(R.id.online_map).isResumed());
    }

    @Test
    public void nextLeavesTheNextStopsAudioPlaying() throws Exception {
        // Tour 4 puts stop 6, with audio 17, after stop 2; the EXTRA_TOURID extra makes the
        // activity use this tour rather than tour 1.
        store(v(4, "tour", "T", "linear", ",\"stops\":[2,6]"), v(17, "file", "b.wav", "", ",\"size\":4"),
              v(6, "stop", "Yard", "", ",\"i18n\":{\"en\":{\"title\":\"Yard\",\"sections\":[" + section("Gate", 17) + "]}}"));
        Platform.openFileOutput("files/17_1.wav").close();
        ActivityController<StopActivity> first = Robolectric.buildActivity(StopActivity.class,
                new Intent().putExtra(StopActivity.EXTRA_STOPID, 2L).putExtra(StopActivity.EXTRA_TOURID, 4L)).setup();
        // Next starts the following stop. The steps below follow the real hand-over order: the
        // first stop pauses, the next stop is set up and starts its audio, then the first stop
        // stops. Audio 17 must still be playing after the first stop's onStop.
        first.get().findViewById(R.id.next).performClick();
        first.pause();
        Robolectric.buildActivity(StopActivity.class, shadowOf(first.get()).getNextStartedActivity()).setup();
        first.stop();
        assertTrue(AudioController.get().isPlaying());
        assertEquals(Platform.getFile("files/17_1.wav"), AudioController.get().loadedFile());
    }

    @Test
    public void zoomIsShownOnlyForASectionWithImages() throws Exception {
        // Stop 7's second section has only a title, with no images and no media.
        store(v(7, "stop", "Door", "", ",\"i18n\":{\"en\":{\"title\":\"Door\",\"sections\":["
                + section("Walls", 15) + ",{\"title\":\"Step\"}]}}"));
        StopActivity activity = open(7).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoom).getVisibility());
        ((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(1).performClick();
        // Selecting the section without images hides both the zoom button and the section image.
        assertEquals(View.GONE, activity.findViewById(R.id.zoom).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.section_image).getVisibility());
    }
}
