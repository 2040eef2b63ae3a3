/*
 * Opens a stop or a web page from a QR code photographed with the camera. onCreate starts the
 * first capture, and the retry button starts the next. The inherited flow returns the picture to
 * onPicture, which decodes it with ZXing's QR reader. The decoded text is first tried as a stop
 * URI and then as a web link; anything else gives a message with the retry button. Leaving the
 * camera without a picture closes this screen.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.TristanLogger;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * QR code reader: the camera takes a picture, the QR code in it is decoded and what it names is
 * opened: a stop (by uid or code, as AutourApp.getStopsForUri reads it) or a web page.
 */
public class MLKitQRCodeActivity extends CameraPictureActivity {
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_qr_code);

        messageView = (TextView) findViewById(R.id.qr_message);
        // Retry reruns the whole capture flow, the permission check included.
        findViewById(R.id.qr_retry).setOnClickListener(v -> takePicture());

        // Only a fresh start opens the camera; a recreated activity is already waiting for the
        // camera's result.
        if (savedInstanceState == null) {
            takePicture();
        }
    }

    @Override
    protected boolean takePicture() {
        // False means the permission request is still pending or there is no camera app, which has
        // already been reported, so the reading message must not replace it.
        if (!super.takePicture()) {
            return false;
        }
        showMessage(R.string.qr_reading);
        return true;
    }

    @Override
    protected void onPicture(@Nullable Bitmap picture) {
        // Without a picture the visitor left the camera: so does this screen.
        if (picture == null) {
            // Closes this screen.
            finish();
            return;
        }

        String text = decode(picture);
        if (text == null) {
            showMessage(R.string.qr_not_found);
        } else {
            open(text);
        }
    }

    /**
     * The text of the QR code in the picture, or null when there is none.
     */
    private static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // One ARGB int per pixel, the format RGBLuminanceSource takes; a 640×480 picture needs
        // 307200 entries.
        int[] pixels = new int[width * height];
        // The stride equals the width, so rows sit back to back in the array.
        picture.getPixels(pixels, 0, width, 0, 0, width, height);

        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            // TRY_HARDER has the reader search the picture more thoroughly at the cost of speed.
            return new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (Exception e) {
            TristanLogger.log("No QR code in the picture: " + e);
            return null;
        }
    }

    private void open(String text) {
        Analytics.cameraQREvent(text);

        List<Stop> stops;
        try {
            // A text that getStopsForUri fails to read as a number raises NumberFormatException,
            // and it is treated as naming no stop.
            stops = AutourApp.getStopsForUri(text);
        } catch (NumberFormatException e) {
            stops = Collections.emptyList();
        }

        Uri uri = Uri.parse(text);
        if (!stops.isEmpty()) {
            Stop stop = stops.get(0);
            // The caller's tour is kept when it holds the stop; otherwise tourByStop chooses, and
            // a null result opens the stop without a tour.
            Tour tour = Datastore.getTour(getIntent().getLongExtra("tourid", 0));
            if (tour == null || !TourData.getTourStopID(tour).contains(stop.uid)) {
                tour = TourData.tourByStop(stop);
            }
            HomeActivity.goToStop(this, stop.uid, tour != null ? tour.uid : null);
            finish();
        } else if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            AutourApp.launchUri(this, text);
            finish();
        } else {
            showMessage(R.string.qr_unknown);
        }
    }

    @Override
    protected void showMessage(int message) {
        messageView.setText(message);
        // Retry is hidden only while reading, so every outcome message (not found, unknown, no
        // camera) offers another try.
        findViewById(R.id.qr_retry).setVisibility(message == R.string.qr_reading ? View.GONE : View.VISIBLE);
    }
}
