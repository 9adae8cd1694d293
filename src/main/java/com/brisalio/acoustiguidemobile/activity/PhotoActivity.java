/*
 * Asks for camera permission and shows a live preview. A tap saves the captured bitmap as a JPEG
 * at one fixed path, sets its content Uri as the result and closes the screen. When the grant
 * arrives, the screen is recreated so the preview can open the camera. Each photo overwrites the
 * previous one at the same path.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.FileProvider;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.CameraPreview;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes a photo with the camera and returns it to StopActivity (request code 9) as extra
 * "PhotoUri", the content Uri (this app's FileProvider) of the JPEG it saved under the app's files,
 * which the apps it is shared with can read. A capture that does not decode returns no photo.
 */
@SuppressWarnings("deprecation")
public class PhotoActivity extends AutourActivityBase {
    /**
     * A path relative to the app's files. FileProvider.getUriForFile throws unless the given
     * authority is configured for this directory.
     */
    private static final String PHOTO = "photos/photo.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo);
        PermissionUtil.requestPermissions(this, PermissionUtil.PermissionType.Camera, false);
        final CameraPreview preview = (CameraPreview) findViewById(R.id.camera_preview);
        findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preview.takePicture(new CameraPreview.CameraResultListener() {
                    @Override
                    public void onPictureTaken(Bitmap image, boolean camWasFront) {
                        savePhoto(image);
                    }
                });
            }
        });
    }

    private void savePhoto(Bitmap image) {
        // Finishing without setResult leaves the caller with RESULT_CANCELED and no PhotoUri
        // extra.
        if (image == null) {
            finish();
            return;
        }
        try (OutputStream out = Platform.openFileOutput(PHOTO)) {
            // Quality 90 on JPEG's 0 to 100 scale. The try-with-resources closes the stream before
            // the Uri is handed out.
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            TristanLogger.error(e);
            // After a write error, no result is set and the screen stays open.
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("PhotoUri",
                FileProvider.getUriForFile(this, "com.brisalio.acoustiguidemobile.photos", Platform.getFile(PHOTO)).toString()));
        finish();
    }

    /** The preview could not open the camera before the grant; the screen made anew does. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, because Camera is the only permission requested. A
        // denial leaves the screen as it is.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }
}
