/*
 * Loads the tour named by the tourid extra, then fills in its picture, texts, item count and quiz
 * shortcut once in onCreate. Each onResume calls refresh, which resets the action area and picks
 * one state in order: purchase, locked, download or start. The download path takes the tour's
 * DownloadSet for the current language and shows progress while it is queued or downloading. It
 * also listens for progress and completion: a failed download goes back through refresh, and a
 * finished one goes to downloaded.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMInAppProduct;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.InAppProduct;
import com.brisalio.widget.FileImageView;

import java.io.File;

/**
 * A tour's intro: its picture, title, description and number of items, and the one thing to do
 * next: buy it, download it, or start it. A finished download returns DOWNLOAD_RESULT 1 with the
 * tour's id to the screen that asked for it, or opens the tour.
 */
public class TourIntroActivity extends ActivityBase {

    private Tour tour;
    private Button actionButton;
    private ProgressBar progressBar;
    private TextView statusView;
    /**
     * Set once listeners are on the DownloadSet and never reset, so later refreshes add no
     * duplicates.
     */
    private boolean listening;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tour_intro);

        tour = Datastore.getTour(getIntent().getLongExtra("tourid", 0));
        if (tour == null || !tour.hasLanguage()) {
            finish();
            return;
        }

        // An image id of 0 or less means the tour has no picture.
        File image = tour.byLanguage().image_id > 0 ? Datastore.getFile(tour.byLanguage().image_id) : null;
        if (image != null && image.exists()) {
            ((FileImageView) findViewById(R.id.tour_intro_image)).setFile(image);
        }
        ((TextView) findViewById(R.id.tour_intro_title)).setText(tour.byLanguage().title);
        ((TextView) findViewById(R.id.tour_intro_description)).setText(tour.byLanguage().description);
        ((TextView) findViewById(R.id.tour_intro_items)).setText(getString(R.string.tour_intro_items, TourData.getNumberOfItems(tour.uid)));

        final long quizId = TourData.getFirstQuizId(tour.uid);
        View quizButton = findViewById(R.id.tour_intro_quiz);
        // A quiz id of 0 means the tour has no quiz, so the button is hidden.
        quizButton.setVisibility(quizId != 0 ? View.VISIBLE : View.GONE);
        quizButton.setOnClickListener(v -> HomeActivity.goToQuizActivity(this, tour.uid, quizId));

        actionButton = (Button) findViewById(R.id.tour_intro_action);
        progressBar = (ProgressBar) findViewById(R.id.tour_intro_progress);
        statusView = (TextView) findViewById(R.id.tour_intro_status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A purchase made meanwhile changes what comes next.
        if (tour != null) {
            refresh();
        }
    }

    private void refresh() {
        // Reset first because refresh runs on every resume and after a failed download, and each
        // branch below sets only its own state.
        progressBar.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        actionButton.setEnabled(true);

        // Checks run in order, so a tour that needs both purchase and download offers the purchase
        // first.
        if (TourData.isTourNeedPurchase(tour)) {
            showPurchase();
        } else if (TourData.isTourNeedUnlock(tour)) {
            actionButton.setText(R.string.tour_intro_locked);
            actionButton.setEnabled(false);
        } else if (TourData.isTourNeedDownload(tour)) {
            // Uses the download set for the tour in the current language.
            showDownload(AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language()));
        } else {
            actionButton.setText(R.string.tour_intro_start);
            actionButton.setOnClickListener(v -> {
                HomeActivity.goToTourActivity(this, tour.uid);
                finish();
            });
        }
    }

    /**
     * The tour's own product, or the unlock-all product when only that is sold.
     */
    private void showPurchase() {
        final boolean unlockAll = AMConfig.isUnlockAllToursOnly();
        // The price is null when the product is unknown or has no price; the button then shows the
        // unavailable text and is disabled.
        final InAppProduct product = InAppProduct.fromID(unlockAll ? AMInAppProduct.unlockAllProductID : TourData.getTourProductID(tour));
        final String price = product != null ? product.getPrice() : null;
        if (price == null) {
            actionButton.setText(S.IAP_UNAVAILABLE());
            actionButton.setEnabled(false);
            return;
        }

        actionButton.setText(getString(R.string.tour_intro_buy, price));
        actionButton.setOnClickListener(v -> {
            if (unlockAll) {
                Analytics.unlockAllEvent(price);
            } else {
                Analytics.unlockTourEvent(tour.uid, tour.byLanguage().title, price);
            }
            product.purchase(this);
        });
    }

    private void showDownload(final DownloadSet download) {
        // While queued or downloading, progress replaces the button and no new download is
        // offered.
        if (download.getDownloadState() == DownloadSet.Status.QUEUED || download.getDownloadState() == DownloadSet.Status.DOWNLOADING) {
            showProgress(download);
            return;
        }

        // After a failure the button stays available for a retry, with the retry text shown above
        // it.
        if (download.getDownloadState() == DownloadSet.Status.FAILURE) {
            statusView.setText(S.IAP_DOWNLOAD_RETRY());
            statusView.setVisibility(View.VISIBLE);
        }
        actionButton.setText(getString(R.string.tour_intro_download, LoaderMediator.formatDownloadSize("%s", download.getDownloadSize())));
        actionButton.setOnClickListener(v -> {
            Analytics.downloadTourEvent(tour.uid, tour.byLanguage().title);
            download.queueDownloads();
            showProgress(download);
        });
    }

    private void showProgress(DownloadSet download) {
        actionButton.setText(S.DOWNLOADING_DOTS());
        actionButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // The ratio becomes a whole percent with truncation: 0.375 shows as 37.
        progressBar.setProgress((int) (download.getDownloadRatio() * 100));

        // The set keeps its listeners, so they are added once.
        if (listening) {
            return;
        }
        listening = true;
        download.addOnDownloadProgressListener((downloaded, expected) ->
                runOnUiThread(() -> progressBar.setProgress((int) (download.getDownloadRatio() * 100))));
        download.addOnDownloadCompleteListener(failed -> runOnUiThread(() -> {
            // A completion that arrives after the screen started closing is ignored.
            if (isFinishing()) {
                return;
            }
            if (failed) {
                // refresh then finds the set in FAILURE and offers the retry.
                refresh();
            } else {
                downloaded();
            }
        }));
    }

    /**
     * The screen that asked for a result opens the tour; otherwise this one does.
     */
    private void downloaded() {
        // getCallingActivity is non-null only when this screen was started for a result.
        if (getCallingActivity() != null) {
            Intent result = new Intent();
            result.putExtra("DOWNLOAD_RESULT", 1);
            result.putExtra("tourid", tour.uid);
            setResult(RESULT_OK, result);
        } else {
            HomeActivity.goToTourActivity(this, tour.uid);
        }
        finish();
    }
}
