/*
 * Builds a short summary row for a question stop from the stop's quiz_question_id. The constructor
 * reads the question record once from the Datastore, and its current-language part supplies both
 * the text and the picture. The answered mark is set only at construction, so it does not change
 * if the question is answered later unless the view is built again. Tapping hands the stop and,
 * when known, the tour to HomeActivity.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.widget.FileImageView;

import javax.annotation.Nullable;

/**
 * A question stop in short: its picture, the question and whether it is answered. Tapping it
 * opens the question.
 */
public class QuestionInfoView extends LinearLayout {

	/**
	 * @param themeSection the theme section whose "annotation_title" colours the question
	 */
	public QuestionInfoView(Context context, @Nullable final Tour tour, final Stop stop, String themeSection) {
		super(context);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.question_info_view, this);

		// A missing record or missing language leaves the text empty and the picture blank; every
		// step below tolerates both being null.
		QuestionModel question = Datastore.getVersionById(stop.quiz_question_id, QuestionModel.class);
		QuestionModel.ByLanguage byLanguage = question != null ? question.byLanguage() : null;
		TextView text = (TextView) findViewById(R.id.question_info_text);
		text.setText(byLanguage != null && byLanguage.question != null ? AMConfig.htmlRegular(byLanguage.question) : null);
		Theme.Themable themable = AMTheme.getCurrentTheme().getThemable(themeSection, "annotation_title");
		if (themable.color.get() != null) {
			text.setTextColor(themable.color.get());
		}

		ImageView answered = (ImageView) findViewById(R.id.question_info_answered);
		if (question != null && question.isAnswered()) {
			answered.setImageResource(R.drawable.viewed);
			answered.clearColorFilter();
		} else {
			answered.setImageResource(R.drawable.unviewed);
			// MULTIPLY blends the tour colour into the unviewed drawable's own shading; the viewed
			// mark above keeps its own colours.
			answered.setColorFilter(TourData.tourColorByTour(tour), PorterDuff.Mode.MULTIPLY);
		}

		// An id of 0 makes loadImage empty the image view.
		StopGridView.loadImage((FileImageView) findViewById(R.id.questionImage), byLanguage != null ? byLanguage.image_id : 0);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null tour is passed on as a null tour id.
				HomeActivity.goToStop(getContext(), stop.uid, tour != null ? tour.uid : null);
			}
		});
	}
}
