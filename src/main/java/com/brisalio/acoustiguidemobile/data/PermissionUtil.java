/*
 * Checks and requests Android runtime permissions in groups, where each PermissionType holds a
 * request code, a rationale text and the permission names it needs. requestPermissions returns at
 * once if every permission in the group is granted. When both the AMConfig flag and the caller
 * allow it, it shows the rationale dialog once per activity class and type, and asks the system
 * only after that dialog is dismissed. In every other case it asks the system directly.
 * checkSelfPermissions is a separate check that first puts the app's package name in place of the
 * placeholder.
 */
package com.brisalio.acoustiguidemobile.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.Autour;
import com.brisalio.autour.dialogs.AGDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.util.Preferences;

public class PermissionUtil {

	/**
	 * Boolean flags backed by preferences, each read with a default and a key; the key is the
	 * activity's simple class name joined to the type name.
	 */
	interface Prefs {
		boolean isAlreadyBeenShown(boolean defValue, String key);
		void setAlreadyBeenShown(boolean value, String key);
	}
	/**
	 * Built once when the class loads, from the application object given by Autour, and shared by
	 * every call.
	 */
	private static final Prefs prefs = Preferences.create(Prefs.class, Autour.getAndroidApplication());

	/**
	 * The code is passed to ActivityCompat.requestPermissions, so it comes back with the result of
	 * that request and tells the groups apart.
	 */
	public enum PermissionType {
		Camera(122, "", Manifest.permission.CAMERA),
		GoogleMap(123, "", "com.google.android.providers.gsf.permission.READ_GSERVICES"),
		OnlineMapOrGPS(124, "", Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
		NearMe(125, S.PERMISSION_RATIONALE_NEARME(), Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.ACCESS_FINE_LOCATION),
		GCMNotifications(126, "", "com.google.android.c2dm.permission.RECEIVE", "[apppackagename].permission.C2D_MESSAGE"),
		Alerts(127, "", "android.permission.BROADCAST_STICKY");

		private final int code;
		private final String rationale;
		private final String[] permissions;

		private PermissionType(int code, String rationale, String ... permissions) {
			this.code = code;
			this.rationale = rationale;
			this.permissions = permissions;
		}

		public int getCode() {
			return code;
		}

		public String getRationale() {
			return rationale;
		}

		public String[] getPermissions() {
			return permissions;
		}

	}

	/**
	 * For example, "[apppackagename].permission.C2D_MESSAGE" becomes the running package name
	 * followed by ".permission.C2D_MESSAGE".
	 */
	public static final String PACKAGE_NAME_PLACEHOLDER = "[apppackagename]";

	/**
	 * True only when every name in the group is granted; it stops at the first one that is not.
	 */
	public static boolean checkSelfPermissions(Context context, PermissionType type) {
		String[] permissions = type.getPermissions();
		for(String p : permissions) {
			// Only the loop variable is rewritten, so the array held by the enum keeps the
			// placeholder.
			if(p.contains(PACKAGE_NAME_PLACEHOLDER))
				p = p.replace(PACKAGE_NAME_PLACEHOLDER, context.getPackageName());

			if(context.checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
				return false;
		}

		return true;
	}

	public static void requestPermissions(final Activity context, final PermissionType permissionType,
										  boolean showRationaleMessage) {

		// Returning early means no dialog and no system prompt appear for a group that is already
		// fully granted.
		if(hasPermission(context, permissionType)) {
			return;
		}

		if(AMConfig.shouldShowPermissionRationaleMessages() && showRationaleMessage) {
			if(!prefs.isAlreadyBeenShown(false,
					context.getClass().getSimpleName() + permissionType.name())) { //first time, show rationale message
				// The flag is set before the dialog shows, so the rationale appears at most once
				// per activity class and type, even if the user then denies the request.
				prefs.setAlreadyBeenShown(true,
						context.getClass().getSimpleName() + permissionType.name());

				AGDialog dialog = new AGMessageDialog(null, permissionType.getRationale(), S.PROCEED());
				dialog.addListener(new AGDialog.Listener() {
					public void onDialogChanged(AGDialog dialog) {
					}
					// The request waits until the dialog is dismissed, so the system prompt does
					// not open over the rationale.
					public void onDialogDismissed(AGDialog dialog) {
						ActivityCompat.requestPermissions(context,
								permissionType.getPermissions(), permissionType.getCode());
					}
				});
				AGDialogController.presentDialog(dialog);
			} else {
				ActivityCompat.requestPermissions(context, permissionType.getPermissions(), permissionType.getCode());
			}
		} else {
			ActivityCompat.requestPermissions(context, permissionType.getPermissions(), permissionType.getCode());
		}
	}


	/**
	 * Passes the names exactly as stored in the enum to ContextCompat.checkSelfPermission.
	 */
	private static boolean hasPermission(Activity context, PermissionType type) {
		String[] permissions = type.getPermissions();
		for(String p : permissions) {
			if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}
}
