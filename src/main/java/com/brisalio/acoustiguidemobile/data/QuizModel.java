/*
 * A stored quiz that lists question uids. getQuestions resolves them through the Datastore as
 * QuestionModel records and skips missing ones and those without the current language. getScore
 * counts those whose stored answer is right. The finished flag lives in a Preferences-backed
 * QuizPref keyed by the quiz uid as a string.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * A quiz, stored as "am_quiz": its questions in order. Whether the user finished it is kept in
 * preferences by quiz uid until deletePref; the answers are the questions' own.
 */
public class QuizModel extends AMVersionedModel<QuizModel.ByLanguage> {
	/**
	 * The uids of the quiz's questions.
	 */
	public List<Long> questions = new ArrayList<>();

	public QuizModel() {
		super(ByLanguage.class);
	}

	public static void register() {
		Datastore.registerTypeNameOverride("am_quiz", new TypeReference<QuizModel>() {});
	}

	public static void deletePref(Context context) {
		context.getSharedPreferences(QuizPref.class.getCanonicalName(), Context.MODE_PRIVATE).edit().clear().commit();
	}

	private static QuizPref pref() {
		return Preferences.create(QuizPref.class, Autour.getAndroidApplication());
	}

	/**
	 * The questions that exist and have the current language, in the quiz's order.
	 */
	public List<QuestionModel> getQuestions() {
		List<QuestionModel> result = new ArrayList<>();
		for (Long id : questions) {
			// Removed or untranslated questions drop out: a quiz of 5 uids with one missing yields
			// 4 questions, and the score is out of 4.
			QuestionModel question = Datastore.getVersionById(id, QuestionModel.class);
			if (question != null && question.hasLanguage()) {
				result.add(question);
			}
		}
		return result;
	}

	/**
	 * The number of questions answered right.
	 */
	public int getScore() {
		int score = 0;
		// Recomputed on every call from the stored answers, so it follows each new answer and
		// falls to 0 after QuestionModel.deletePref clears them.
		for (QuestionModel question : getQuestions()) {
			if (question.isCorrect()) {
				score++;
			}
		}
		return score;
	}

	public void setFinished(boolean finished) {
		pref().setFinished(finished, String.valueOf(uid));
	}

	public boolean isFinished() {
		// false is returned for a quiz never marked.
		return pref().isFinished(false, String.valueOf(uid));
	}

	interface QuizPref {
		void setFinished(boolean finished, String quizUid);
		boolean isFinished(boolean defaultFinished, String quizUid);
	}

	public static class ByLanguage {
		public String title;
		public String description;
	}
}
