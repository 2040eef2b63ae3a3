/*
 * Builds a short summary of a quiz stop from the stop's quiz_id, reading the quiz once from the
 * Datastore at construction. Title and description come from the quiz's current-language part,
 * with the description in light type and hidden when empty. The score line appears only once the
 * quiz is finished. As with the question summary, tapping hands the stop and the optional tour to
 * HomeActivity.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

import javax.annotation.Nullable;

/**
 * A quiz stop in short: the quiz's title, description and score so far. Its first child holds
 * the content. Tapping it opens the quiz.
 */
public class QuizInfoView extends FrameLayout {

	/**
	 * @param themeSection the theme section whose "annotation_title" colours the title
	 */
	public QuizInfoView(Context context, @Nullable final Tour tour, final Stop stop, String themeSection) {
		super(context);
		inflate(context, R.layout.quiz_info_view, this);

		QuizModel quiz = Datastore.getVersionById(stop.quiz_id, QuizModel.class);
		QuizModel.ByLanguage byLanguage = quiz != null ? quiz.byLanguage() : null;
		TextView title = (TextView) findViewById(R.id.quiz_info_title);
		TextView description = (TextView) findViewById(R.id.quiz_info_description);
		TextView score = (TextView) findViewById(R.id.quiz_info_score);

		title.setText(byLanguage != null && byLanguage.title != null ? AMConfig.htmlRegular(byLanguage.title) : null);
		description.setText(byLanguage != null && byLanguage.description != null ? AMConfig.htmlLight(byLanguage.description) : null);
		// Tests the raw description, so that null or empty hides the view, while the text set
		// above went through htmlLight.
		description.setVisibility(byLanguage == null || TextUtils.isEmpty(byLanguage.description) ? GONE : VISIBLE);
		if (quiz != null) {
			// The label is filled with the score and the question count, so 3 right out of 5
			// questions fills it with 3 and 5. It is set even for an unfinished quiz, and the next
			// line hides it then.
			score.setText(String.format(S.LABEL_X_OF_Y(), quiz.getScore(), quiz.getQuestions().size()));
		}
		score.setVisibility(quiz != null && quiz.isFinished() ? VISIBLE : GONE);

		// Only the title takes the theme colour; the description and score keep their layout
		// colours.
		Theme.Themable themable = AMTheme.getCurrentTheme().getThemable(themeSection, "annotation_title");
		if (themable.color.get() != null) {
			title.setTextColor(themable.color.get());
		}

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeActivity.goToStop(getContext(), stop.uid, tour != null ? tour.uid : null);
			}
		});
	}
}
