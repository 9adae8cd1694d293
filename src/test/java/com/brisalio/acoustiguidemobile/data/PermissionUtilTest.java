/*
 * Checks PermissionUtil's request flow on a Robolectric activity. With the rationale flag set, the
 * first NearMe request shows a rationale dialog and requests nothing until its positive button is
 * pressed; after that the rationale is not shown again and the request goes out at once. The
 * shadow activity records the request code of the last request, 125 for NearMe and 122 for Camera.
 */
package com.brisalio.acoustiguidemobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.db.Datastore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void theRationaleShowsOnceThenTheRequestGoesOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        PermissionUtil.requestPermissions(activity, PermissionUtil.PermissionType.NearMe, true);
        ShadowLooper.idleMainLooper();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(S.PERMISSION_RATIONALE_NEARME(), shadowOf(rationale).getMessage().toString());
        // No permission has been requested while the rationale is still open.
        assertNull(shadow.getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(125, shadow.getLastRequestedPermission().requestCode);

        // Clears the recorded dialog, so the null check below sees only dialogs shown after this
        // point.
        ShadowAlertDialog.reset();
        PermissionUtil.requestPermissions(activity, PermissionUtil.PermissionType.Camera, false);
        // With the flag false, the Camera request goes out without a dialog and without running
        // the looper.
        assertEquals(122, shadow.getLastRequestedPermission().requestCode);
        PermissionUtil.requestPermissions(activity, PermissionUtil.PermissionType.NearMe, true);
        ShadowLooper.idleMainLooper();
        // A second NearMe request with the flag set shows no rationale and goes straight to the
        // request with code 125.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(125, shadow.getLastRequestedPermission().requestCode);
    }
}
