/*
 * Shows one quiz: its title, description, the question rows with right or wrong marks, and the
 * score. findQuiz picks the quiz, which is then stored as the current quiz that
 * QuizQuestionDetailsActivity reads back. Tapping a row opens that question with this screen's
 * extras passed on. onResume rebuilds rows and score from the model, so answers given on the
 * question screen show on return, and marks the quiz finished once every question is answered.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.autour.db.Datastore;

import java.util.ArrayList;
import java.util.List;

/**
 * A quiz: its title, its questions with the visitor's answers so far, and the score. A question
 * opens in QuizQuestionDetailsActivity.
 */
public class QuizActivity extends ActivityBase {

    private QuizModel quiz;
    private ListView questionsView;
    private TextView scoreView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_quiz);

        // With no usable quiz the screen closes; later callbacks check quiz for null.
        quiz = findQuiz();
        if (quiz == null) {
            finish();
            return;
        }
        // The question screen reads the quiz it belongs to from here.
        TourData.setCurrentQuiz(quiz.uid);

        ((TextView) findViewById(R.id.quiz_title)).setText(quiz.byLanguage().title);
        ((TextView) findViewById(R.id.quiz_description)).setText(quiz.byLanguage().description);
        scoreView = (TextView) findViewById(R.id.quiz_score);
        questionsView = (ListView) findViewById(R.id.quiz_questions);
        // Rows are built in getQuestions order, so a row position is also the question's index.
        questionsView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, QuizQuestionDetailsActivity.class);
            intent.putExtra("questionId", quiz.getQuestions().get(position).uid);
            // Copies this screen's extras, such as "tourid", onto the question's intent.
            intent.putExtras(getIntent());
            startActivity(intent);
        });

        Analytics.quizViewedEventStart(quiz.uid, quiz.byLanguage().title);
    }

    /**
     * The quiz of the "quiz_id" extra; without one, the current quiz, the tour's first quiz, or
     * else the first quiz in the current language.
     */
    private QuizModel findQuiz() {
        // An id of 0 means "not given" at every step below.
        long quizId = getIntent().getLongExtra("quiz_id", 0);
        if (quizId == 0) {
            quizId = TourData.getCurrentQuizId();
        }
        if (quizId == 0 && getIntent().hasExtra("tourid")) {
            quizId = TourData.getFirstQuizId(getIntent().getLongExtra("tourid", 0));
        }
        if (quizId == 0) {
            // The last fallback: the first stored quiz that has text in the current language.
            for (QuizModel quiz : Datastore.iterate(new TypeReference<QuizModel>() {})) {
                if (quiz.hasLanguage()) {
                    return quiz;
                }
            }
            return null;
        }
        QuizModel quiz = Datastore.getVersionById(quizId, QuizModel.class);
        // A quiz without the current language is refused as if it did not exist.
        return quiz != null && quiz.hasLanguage() ? quiz : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also reached when onCreate found no quiz.
        if (quiz == null) {
            return;
        }

        List<QuestionModel> questions = quiz.getQuestions();
        List<String> rows = new ArrayList<>();
        boolean allAnswered = true;
        for (int i = 0; i < questions.size(); i++) {
            QuestionModel question = questions.get(i);
            // Unanswered questions get an empty mark; answered ones say right or wrong.
            String state = !question.isAnswered() ? "" : getString(question.isCorrect() ? R.string.quiz_right : R.string.quiz_wrong);
            // Questions are numbered from 1 for display.
            rows.add(getString(R.string.quiz_question_row, i + 1, question.byLanguage().question, state));
            allAnswered &= question.isAnswered();
        }
        questionsView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // For example 3 right out of 5 questions gives the score string with 3 and 5.
        scoreView.setText(getString(R.string.quiz_score, quiz.getScore(), questions.size()));

        // An empty quiz is never marked finished, because allAnswered would be vacuously true.
        if (allAnswered && !questions.isEmpty()) {
            quiz.setFinished(true);
        }
    }

    @Override
    protected void onDestroy() {
        // The viewed event began only when a quiz was found.
        if (quiz != null) {
            Analytics.quizViewedEventEnd();
        }
        super.onDestroy();
    }
}
