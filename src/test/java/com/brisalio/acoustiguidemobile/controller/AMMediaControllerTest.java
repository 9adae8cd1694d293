/*
 * Checks AMMediaController's subtitle button. The button stays hidden until setTimedTextView
 * receives tracks. A dialog titled Subtitles then lists Off and the sorted language names and
 * keeps the last choice checked. Each choice becomes a selectTrack or deselectTrack call on the
 * player. TrackPlayer records those calls without touching real tracks, and openDialog and choose
 * click and check that the dialog is shown and then dismissed.
 */
package com.brisalio.acoustiguidemobile.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AMMediaControllerTest {

    /** Records the track calls the controller makes. */
    private static class TrackPlayer extends MediaPlayer {
        final List<String> calls = new ArrayList<>();

        @Override public void selectTrack(int index) { calls.add("select " + index); }
        @Override public void deselectTrack(int index) { calls.add("deselect " + index); }
    }

    private static AlertDialog openDialog(ImageButton button) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void choose(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void subtitleChoiceSelectsAndDeselectsTracks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        AMMediaController controller = new AMMediaController(activity);
        controller.setAnchorView(anchor);
        // The subtitle button is taken to be the controller's last child.
        ImageButton button = (ImageButton) controller.getChildAt(controller.getChildCount() - 1);
        assertEquals(View.INVISIBLE, button.getVisibility());

        // A HashMap keeps no order, so the sorted dialog list shows that the controller sorts the
        // names itself.
        Map<String, Integer> tracks = new HashMap<>();
        tracks.put("English", 3);
        tracks.put("Français", 5);
        tracks.put("Deutsch", 4);
        TrackPlayer player = new TrackPlayer();
        controller.setTimedTextView(tracks, player);
        assertEquals(View.VISIBLE, button.getVisibility());

        AlertDialog dialog = openDialog(button);
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Subtitles", shadow.getTitle().toString());
        List<String> labels = new ArrayList<>();
        for (CharSequence item : shadow.getItems()) labels.add(item.toString());
        // The names follow Off in alphabetical order, so the item indices are 1 Deutsch, 2 English
        // and 3 Français.
        assertEquals(Arrays.asList("Off", "Deutsch", "English", "Français"), labels);
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Item 2 is English, which maps to track 3.
        choose(dialog, 2);
        assertEquals(Arrays.asList("select 3"), player.calls);

        // Reopens with the last pick checked; picking another language selects it.
        dialog = openDialog(button);
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        // Item 3 is Français, track 5, and the trace shows track 3 is not deselected before 5 is
        // selected.
        choose(dialog, 3);
        assertEquals(Arrays.asList("select 3", "select 5"), player.calls);

        // "Off" deselects the last pick; "Off" again has nothing to deselect.
        choose(openDialog(button), 0);
        assertEquals(Arrays.asList("select 3", "select 5", "deselect 5"), player.calls);
        dialog = openDialog(button);
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        choose(dialog, 0);
        assertEquals(Arrays.asList("select 3", "select 5", "deselect 5"), player.calls);
        player.release();
    }
}
