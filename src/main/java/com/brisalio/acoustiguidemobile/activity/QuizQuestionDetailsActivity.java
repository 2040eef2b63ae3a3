/*
 * Shows one question of the current quiz: its text, an optional image and one button per answer.
 * Tapping a button records the answer and sends analytics, including the seconds since the
 * question appeared, then shows the marked answer, the verdict and any explanation. Next opens the
 * following question in a new activity and closes this one. A question that was answered before
 * shows its result at once.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.autour.db.Datastore;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.List;

/**
 * One question ("questionId") of the current quiz, or a question on its own when there is no
 * current quiz: the visitor picks an answer and sees whether it is right.
 */
public class QuizQuestionDetailsActivity extends ActivityBase {

    /**
     * The question being shown.
     */
    private QuestionModel question;
    /**
     * The current quiz, or null when the question is shown on its own.
     */
    private QuizModel quiz;
    /**
     * The question's position in the quiz, used for analytics and to find the next question.
     */
    private int index;
    /**
     * Time the question was shown, for the answer timing sent with the result event.
     */
    private long shownAt;
    /**
     * True once the viewed event has started, so onDestroy ends only an event that began.
     */
    private boolean viewed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_quiz_question);

        question = Datastore.getVersionById(getIntent().getLongExtra("questionId", 0), QuestionModel.class);
        // A missing question, or one without text in the current language, closes the screen
        // before any event starts.
        if (question == null || !question.hasLanguage()) {
            finish();
            return;
        }
        // The current quiz is the one QuizActivity stored when it opened.
        quiz = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);
        // indexOf gives -1 for a question outside the current quiz, and next() then opens nothing;
        // without a quiz the index is 0.
        index = quiz != null ? quiz.getQuestions().indexOf(question) : 0;
        QuestionModel.ByLanguage text = question.byLanguage();

        ((TextView) findViewById(R.id.question_text)).setText(text.question);
        // An image id of 0 or less means the question has no image.
        File image = text.image_id > 0 ? Datastore.getFile(text.image_id) : null;
        if (image != null && image.exists()) {
            FileImageView imageView = (FileImageView) findViewById(R.id.question_image);
            imageView.setFile(image);
            imageView.setVisibility(View.VISIBLE);
        }

        LinearLayout answers = (LinearLayout) findViewById(R.id.question_answers);
        // Buttons are added in answer order, so child i of the layout is answer i, which
        // showResult relies on.
        for (int i = 0; i < text.answers.size(); i++) {
            final int answer = i;
            Button button = new Button(this);
            button.setText(text.answers.get(i));
            button.setOnClickListener(v -> answer(answer));
            answers.addView(button);
        }

        findViewById(R.id.question_next).setOnClickListener(v -> next());

        Analytics.questionViewedEventStart(quiz != null ? quiz.uid : 0, question.uid, question.isAnswered(), index, text.question);
        // Elapsed realtime is used because it does not move when the wall clock is changed.
        shownAt = SystemClock.elapsedRealtime();
        viewed = true;
        // An earlier answer is shown again instead of asking the question anew.
        if (question.isAnswered()) {
            showResult();
        }
    }

    private void answer(int answer) {
        question.answer(answer);
        // Integer division truncates: 12.7 seconds is reported as 12.
        long seconds = (SystemClock.elapsedRealtime() - shownAt) / 1000;
        Analytics.questionResultEvent(quiz != null ? quiz.uid : 0, question.uid, index,
                question.isCorrect() ? "correct" : "incorrect", String.valueOf(seconds),
                String.valueOf(answer), question.byLanguage().answers.get(answer));
        showResult();
    }

    /**
     * Marks the picked answer and tells whether it is right, with the explanation.
     */
    private void showResult() {
        LinearLayout answers = (LinearLayout) findViewById(R.id.question_answers);
        for (int i = 0; i < answers.getChildCount(); i++) {
            // Only the button at the stored answer's index is selected; all others are cleared.
            answers.getChildAt(i).setSelected(i == question.getAnswer());
        }

        TextView result = (TextView) findViewById(R.id.question_result);
        result.setText(question.isCorrect() ? R.string.question_right : R.string.question_wrong);
        result.setVisibility(View.VISIBLE);

        TextView explanation = (TextView) findViewById(R.id.question_explanation);
        explanation.setText(question.byLanguage().explanation);
        // Without an explanation its view is hidden, so no empty space remains.
        explanation.setVisibility(question.byLanguage().explanation != null ? View.VISIBLE : View.GONE);

        findViewById(R.id.question_next).setVisibility(View.VISIBLE);
    }

    /**
     * Opens the quiz's next question, or closes this one after the last.
     */
    private void next() {
        if (quiz != null) {
            List<QuestionModel> questions = quiz.getQuestions();
            // For 5 questions, index 4 has no next (5 is not below 5) and index -1 never advances.
            if (index >= 0 && index + 1 < questions.size()) {
                // A copy of this intent keeps the other extras and changes only the question id.
                Intent intent = new Intent(getIntent());
                intent.putExtra("questionId", questions.get(index + 1).uid);
                startActivity(intent);
            }
        }
        // Always closes, so the next question replaces this screen and the last one returns to the
        // quiz.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Matches the event begun in onCreate; an early finish never set viewed.
        if (viewed) {
            Analytics.questionViewedEventEnd();
        }
        super.onDestroy();
    }
}
