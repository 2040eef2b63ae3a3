/*
 * Shows the current scrapbook's photo files in a grid and, when enabled, a quiz score summed over
 * every stored quiz. onCreate wires the views once. Tapping a photo sends a share intent with the
 * post's TAKE_PHOTO text and the file's URI. The camera button appears only when HomeActivity
 * reports the enhanced camera as enabled. onResume rebuilds the adapter and the score each time,
 * so photos and quiz results added elsewhere appear on return.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.views.StopHeaderView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.share.ShareUtil;

import java.io.File;

/**
 * The visitor's scrapbook: the photos saved from the camera and from pages (a tap shares one), and
 * the quiz score when the config keeps it.
 */
public class ScrapbookActivity extends ActivityBase {

    private GridView photosView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ScrapbookActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scrapbook);

        photosView = (GridView) findViewById(R.id.scrapbook_photos);
        // GridView shows this view instead of the grid whenever the adapter holds no photos.
        photosView.setEmptyView(findViewById(R.id.scrapbook_empty));
        photosView.setOnItemClickListener((parent, view, position, id) -> {
            // Items are the File objects of the adapter built in onResume.
            File photo = (File) parent.getItemAtPosition(position);
            startActivity(ShareUtil.intentSend(StopHeaderView.getPost(null, null, true, true).getPostText("TAKE_PHOTO"), Uri.fromFile(photo)));
        });

        View camera = findViewById(R.id.scrapbook_camera);
        camera.setVisibility(HomeActivity.isEnhancedCameraEnabled(this) ? View.VISIBLE : View.GONE);
        camera.setOnClickListener(v -> CameraActivity.start(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each return, after the camera may have added a photo.
        final int size = getResources().getDimensionPixelSize(R.dimen.scrapbook_photo_size);
        // The resource id 0 is never inflated, because getView builds or reuses its own ImageView.
        photosView.setAdapter(new ArrayAdapter<File>(this, 0, AMScrapbook.currentScrapbook().getPhotos()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused, so its layout size and scale type are set again on
                // every call.
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                image.setLayoutParams(new GridView.LayoutParams(size, size));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes a quarter of each dimension, so a 4000x3000 photo
                // becomes 1000x750 (one sixteenth of the pixels) for the thumbnail.
                options.inSampleSize = 4;
                image.setImageBitmap(BitmapFactory.decodeFile(getItem(position).getAbsolutePath(), options));
                return image;
            }
        });

        TextView score = (TextView) findViewById(R.id.scrapbook_score);
        if (AMConfig.isScrapbookScorekeepingEnabled()) {
            int right = 0;
            int questions = 0;
            // Totals run over all stored quizzes: scores 3 of 5 and 4 of 4 give right 7 and
            // questions 9 for the quiz_score text.
            for (QuizModel quiz : Datastore.iterate(new TypeReference<QuizModel>() {})) {
                right += quiz.getScore();
                questions += quiz.getQuestions().size();
            }
            score.setText(getString(R.string.quiz_score, right, questions));
            score.setVisibility(View.VISIBLE);
        } else {
            score.setVisibility(View.GONE);
        }
    }
}
