/*
 * Shows a rental splash image whose file path arrives as an intent extra, and tracks with a
 * preferences-backed flag whether it has been shown. The static helpers read and write that flag
 * through one RentalSplash proxy, created with the application context when the class loads.
 * Callers can therefore check or reset the flag without an instance of the screen. A tap starts
 * HomeActivity and finishes the splash; back is swallowed and only logged.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Autour;
import com.brisalio.util.Preferences;
import com.brisalio.util.TristanLogger;

/**
 * The splash a rental device shows once per rental: the pack's rental header image. A tap opens the
 * home screen; back does nothing, since a rental user must not leave the app.
 */
public class RentalActivity extends ActivityBase {
    /**
     * Intent key for the image file path; without it the image view stays empty.
     */
    private static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    /**
     * Kept in preferences, so the splash is not shown again after the app restarts, until the next
     * rental reset.
     */
    private static RentalSplash rentalSplash = Preferences.create(RentalSplash.class, Autour.getAndroidApplication());

    public static boolean hasShownRentalSplash() {
        return rentalSplash.hasShownRentalSplash();
    }

    public static void setHasShownRentalSplash(boolean value) {
        rentalSplash.setHasShownRentalSplash(value);
    }

    /**
     * After this the next start shows the splash again.
     */
    public static void resetRentalSplash() {
        setHasShownRentalSplash(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_rental);

        ImageView image = (ImageView) findViewById(R.id.rental_image);
        String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        if (path != null) {
            // BitmapFactory.decodeFile returns null for a file it cannot read, which leaves the
            // view blank rather than failing.
            image.setImageBitmap(BitmapFactory.decodeFile(path));
        }
        image.setOnClickListener(v -> {
            startActivity(new Intent(RentalActivity.this, HomeActivity.class));
            // Finishing here removes the splash from the back stack, so back from the home screen
            // does not return to it.
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes this screen.
        TristanLogger.log("Device is rental, onBackPressed() cancelled");
    }

    interface RentalSplash {
        boolean hasShownRentalSplash();
        void setHasShownRentalSplash(boolean value);
    }
}
