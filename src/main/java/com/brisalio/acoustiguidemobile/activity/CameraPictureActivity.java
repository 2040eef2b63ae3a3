/*
 * Takes a picture through the system camera app, asking for the camera permission first, and hands
 * the result to the subclass. takePicture checks the permission. Without it, takePicture requests
 * the permission and returns false, and onRequestPermissionsResult calls takePicture again once it
 * is granted. With the permission, the image-capture intent is started under REQUEST_PHOTO, and
 * onActivityResult passes the returned bitmap, or null, to onPicture. Subclasses supply onPicture
 * and showMessage; showMessage also reports a refused permission or a missing camera app.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.util.TristanLogger;

import javax.annotation.Nullable;

/**
 * A screen that takes a picture with the camera app, asking for the camera permission first.
 */
public abstract class CameraPictureActivity extends ActivityBase {
    /**
     * Request codes that tell the two callbacks below apart from other results reaching this
     * activity.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    /**
     * @return whether the camera app was asked for a picture
     */
    protected boolean takePicture() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            // False here means the picture is only pending: the permission callback retries
            // takePicture once the permission is granted.
            return false;
        }
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
            return true;
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the image-capture intent.
            TristanLogger.error(e);
            showMessage(R.string.qr_no_camera);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array is treated the same as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                showMessage(R.string.qr_no_camera);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTO) {
            // A cancelled capture, a null intent or missing extras all reach onPicture as null, so
            // subclasses need only the one null check.
            onPicture((resultCode == RESULT_OK && data != null && data.getExtras() != null) ? (Bitmap) data.getExtras().get("data") : null);
        }
    }

    /**
     * @param picture the picture taken, or null when the camera app gave none
     */
    protected abstract void onPicture(@Nullable Bitmap picture);

    protected abstract void showMessage(int message);
}
