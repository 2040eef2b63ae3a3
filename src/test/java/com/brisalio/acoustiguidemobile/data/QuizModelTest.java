/*
 * Registers the quiz and question types and loads a quiz of three questions, one of which has
 * Spanish text only. It checks the score before and after the stored answers are deleted.
 */
package com.brisalio.acoustiguidemobile.data;

import org.robolectric.RuntimeEnvironment;

import com.brisalio.autour.db.Datastore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class QuizModelTest {

	@Test
	public void theScoreCountsTheRightAnswersUntilTheAnswersAreDeleted() throws Exception {
		// Both register calls come before loading, so am_quiz and am_quiz_question records load as
		// these models.
		QuizModel.register();
		QuestionModel.register();
		TestRecords.load(
				"{\"type\": \"pack\", \"uid\": 1, \"languages\": [\"en\"]}",
				"{\"type\": \"am_quiz\", \"uid\": 250, \"questions\": [260, 261, 262], \"i18n\": {\"en\": {\"title\": \"Garden quiz\"}}}",
				"{\"type\": \"am_quiz_question\", \"uid\": 260, \"correct_answer\": 1, \"i18n\": {\"en\": {\"question\": \"How many?\", \"answers\": [\"One\", \"Many\"]}}}",
				"{\"type\": \"am_quiz_question\", \"uid\": 261, \"correct_answer\": 0, \"i18n\": {\"en\": {\"question\": \"Which?\", \"answers\": [\"Rose\", \"Lily\"]}}}",
				"{\"type\": \"am_quiz_question\", \"uid\": 262, \"correct_answer\": 0, \"i18n\": {\"es\": {\"question\": \"¿Cuál?\", \"answers\": [\"Rosa\"]}}}");
		QuizModel quiz = Datastore.getVersionById(250, QuizModel.class);

		// The question without the current language is left out.
		assertEquals(2, quiz.getQuestions().size());
		// Question 260 expects 1 and gets 1, while 261 expects 0 and gets 1, so the score is 1.
		quiz.getQuestions().get(0).answer(1);
		quiz.getQuestions().get(1).answer(1);
		assertEquals(1, quiz.getScore());

		// Deleting the stored answers resets the same quiz object, which shows its questions read
		// their answers from preferences.
		QuestionModel.deletePref(RuntimeEnvironment.getApplication());
		assertFalse(quiz.getQuestions().get(0).isAnswered());
		assertEquals(0, quiz.getScore());
	}
}
