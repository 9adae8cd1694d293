/*
 * Drives the content-unlock flow under Robolectric against the sample server, with each test
 * calling openLock or tryUnlock and then running the main looper so prompts, message dialogs and
 * callbacks take place. A listener registered in setUp records every model the lock reports as
 * unlocked, and the tests compare that whole list, so both order and count matter. tearDown waits
 * for the server's content, unregisters the listener, clears unlock_url and keys and stops the
 * Datastore, so no test inherits another's way of checking codes.
 */
package com.brisalio.acoustiguidemobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.Project;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.contentserver.SampleServer;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentLockTest {

    @ClassRule
    public static SampleServer server = new SampleServer();

    private final ContentLock lock = ContentLock.get();
    private final List<VersionedModel> unlocked = new ArrayList<>();
    /**
     * Appends each unlocked model in the order the lock reports it, so a failed attempt leaves the
     * list unchanged.
     */
    private final ContentLock.Listener listener = unlocked::add;

    private static VersionedModel model(long uid, String tags) {
        VersionedModel model = new VersionedModel();
        model.uid = uid;
        model.tags = tags;
        // The application id of 1 matters in the last case of eachFailedPathReachesItsMessage,
        // where code "1" unlocks and "2" does not.
        model.application = 1;
        return model;
    }

    private static ContentLock.Key key(String begin, String end, String code) {
        ContentLock.Key key = new ContentLock.Key();
        key.begin_date = begin;
        key.end_date = end;
        key.code = code;
        return key;
    }

    /** The message of the next dialog shown, after the main thread has run. */
    private static String shown() throws Exception {
        // A one-element array lets the polling lambda hand the dialog out, and each poll runs the
        // main looper first, because the dialog appears only after queued work runs. The reset
        // then clears the latest dialog, so the next call cannot return this one again.
        AlertDialog[] dialog = new AlertDialog[1];
        SampleServer.await(() -> {
            ShadowLooper.idleMainLooper();
            dialog[0] = ShadowAlertDialog.getLatestAlertDialog();
            return dialog[0] != null;
        });
        ShadowAlertDialog.reset();
        return shadowOf(dialog[0]).getMessage().toString();
    }

    @Before
    public void setUp() {
        // Sets up an activity before each test, ahead of any prompt or message dialog the lock
        // shows.
        Robolectric.buildActivity(Activity.class).setup();
        lock.register(listener);
    }

    @After
    public void tearDown() throws Exception {
        SampleServer.awaitContent();
        lock.unregister(listener);
        lock.unlock_url = null;
        lock.keys = null;
        Datastore.stop();
    }

    @Test
    public void aPinFromTheLockedTagUnlocksThroughThePromptAndPersists() throws Exception {
        VersionedModel tour = model(31, "locked=1234");
        assertFalse(lock.isUnlocked(tour));
        lock.openLock(tour);
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(" 1234 ");
        // The prompt text was set with spaces around the PIN, and confirming it still unlocks, so
        // the entered code is trimmed before it is compared.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(tour), unlocked);
        // The unlock lasts beyond the model object: a new model with uid 31 is unlocked, and so is
        // uid 32, which has no lock tag at all.
        assertTrue(lock.isUnlocked(model(31, "locked=1234")));
        assertTrue(lock.isUnlocked(model(32, "")));
    }

    @Test
    public void eachFailedPathReachesItsMessage() throws Exception {
        // A bare "locked" tag carries no PIN, so confirming the empty prompt ends at the incorrect
        // message.
        VersionedModel tour = model(33, "locked");
        lock.openLock(tour);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(S.CONTENT_UNLOCK_INCORRECT(), shown());

        // A code that differs from the PIN in the tag gives the wrong-code message instead.
        lock.tryUnlock(model(34, "locked=1234"), "9999");
        assertEquals(S.CONTENT_UNLOCK_WRONG(), shown());

        // With unlock_url set, the code is checked over the network: a refused request gives the
        // incorrect message, and an address where nothing listens gives the timeout message.
        lock.unlock_url = Project.SERVER_ADDRESS + "/unlock";
        lock.tryUnlock(tour, "1234");
        assertEquals(S.CONTENT_UNLOCK_INCORRECT(), shown()); // the stand-in refuses: 404
        lock.unlock_url = "http://127.0.0.1:0/unlock"; // nothing listens
        lock.tryUnlock(tour, "1234");
        assertEquals(S.CONTENT_UNLOCK_TIMEOUT(), shown());

        lock.unlock_url = null;
        // With keys set, only a key whose date range covers today counts: "old" ended in 2000 and
        // is rejected, while "now" runs to 2999 and unlocks model 35 with no dialog awaited.
        lock.keys = Arrays.asList(key("2000-01-01", "2000-12-31", "old"), key("2000-01-01", "2999-12-31", "now"));
        lock.tryUnlock(tour, "old");
        assertEquals(S.CONTENT_UNLOCK_WRONG(), shown());
        lock.tryUnlock(model(35, "locked"), "now");

        // With neither url nor keys, the code is compared with the model's application id.
        lock.keys = null;
        lock.tryUnlock(tour, "2"); // not the application id
        assertEquals(S.CONTENT_UNLOCK_WRONG(), shown());
        lock.tryUnlock(tour, "1");
        ShadowLooper.idleMainLooper();
        // Only the two successes were recorded: model 35 through a key, then the tour through its
        // application id.
        assertEquals(Arrays.asList(model(35, ""), tour), unlocked);
    }
}
