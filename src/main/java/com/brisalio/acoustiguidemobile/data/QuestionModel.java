/*
 * A stored quiz question whose per-language text (question, answers, explanation, picture) comes
 * from the inherited localized data. answer() and getAnswer() keep the chosen index in a
 * Preferences-backed AnswerPref keyed by the question's uid as a string. isAnswered and isCorrect
 * are both derived from that stored value.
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
 * A multiple-choice question, stored as "am_quiz_question". The answer the user picked is kept in
 * preferences by question uid until deletePref.
 */
public class QuestionModel extends AMVersionedModel<QuestionModel.ByLanguage> {
	/**
	 * The index of the right answer in the language's answers.
	 */
	public int correct_answer;

	public QuestionModel() {
		super(ByLanguage.class);
	}

	public static void register() {
		Datastore.registerTypeNameOverride("am_quiz_question", new TypeReference<QuestionModel>() {});
	}

	public static void deletePref(Context context) {
		// Clears every stored answer at once, not only this question's.
		context.getSharedPreferences(AnswerPref.class.getCanonicalName(), Context.MODE_PRIVATE).edit().clear().commit();
	}

	private static AnswerPref pref() {
		return Preferences.create(AnswerPref.class, Autour.getAndroidApplication());
	}

	/**
	 * Keeps the index of the answer the user picked, replacing an earlier one.
	 */
	public void answer(int index) {
		pref().setAnswer(index, String.valueOf(uid));
	}

	/**
	 * The index of the picked answer, or -1 before the question is answered.
	 */
	public int getAnswer() {
		// -1 is the fallback when nothing is stored for this uid, which isAnswered reads as
		// unanswered.
		return pref().getAnswer(-1, String.valueOf(uid));
	}

	public boolean isAnswered() {
		return getAnswer() != -1;
	}

	public boolean isCorrect() {
		// Before an answer the stored value is -1, which matches no answer index, so an unanswered
		// question is never counted correct.
		return getAnswer() == correct_answer;
	}

	interface AnswerPref {
		void setAnswer(int index, String questionUid);
		int getAnswer(int defaultIndex, String questionUid);
	}

	public static class ByLanguage {
		public String question;
		public List<String> answers = new ArrayList<>();
		/**
		 * Shown once the question is answered.
		 */
		public String explanation;
		/**
		 * The question's picture, a file uid; 0 for none.
		 */
		public long image_id;
	}
}
