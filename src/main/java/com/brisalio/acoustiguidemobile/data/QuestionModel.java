/*
 * Quiz question loaded from the Datastore under the type name "quiz_question", with score, timer,
 * a timer switch and content for each language. The user's progress on it (chosen answer index,
 * score, remaining time and an answered flag) is kept in preferences under a key made from the uid
 * and the current locale, so each locale has its own progress. init resets that progress,
 * setUserSelection records an answer, and the star, correctness and answer lookups read the stored
 * values together with the answers for the current language from Util.byLanguage.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Debug;
import com.brisalio.util.Preferences;
import com.brisalio.util.Util;

import java.util.List;
import java.util.Map;

public class QuestionModel extends VersionedModel {
	/**
	 * Maps the Datastore type name "quiz_question" to this class.
	 */
	public static void register() {
		Datastore.registerTypeNameOverride("quiz_question", new TypeReference<QuestionModel>(){});
	}
	public long score;
	public long timer;
	@JsonProperty("use_timer")
	public Boolean useTimer;
	public Map<String, QuestionByLanguage> i18n;

	interface QuestionPref {
		// answer selected by the user
		int userSelectedAnswerIndex(int defValue, String key);
		void setUserSelectedAnswerIndex(int value, String key);
		// user score of the question
		int userScore(int defValue, String key);
		void setUserScore(int value, String key);
		// time remaining for timer
		int remainTime(int defValue, String key);
		void setRemainTime(int value, String key);
		// whether the question has been answered
		boolean isAnswered(boolean defValue, String key);
		void setAnswered(boolean value, String key);

	}
	/**
	 * One store shared by all questions; entries are kept apart only by the key from getLocaleKey.
	 */
	private static QuestionPref pref = Preferences.create(QuestionPref.class,
			Autour.getAndroidApplication());

	/**
	 * Falls back to the question's full score from getScore when nothing is stored for this key.
	 */
	public int getUserScore() {
		return pref.userScore(getScore(), getLocaleKey());
	}

	public int getTimeRemain() {
		return pref.remainTime(getTimer(), getLocaleKey());
	}

	/**
	 * Writes the full timer, the full score, index -1 and not answered, for the current locale
	 * only.
	 */
	public void init() {
		pref.setRemainTime(getTimer(), getLocaleKey());
		pref.setUserScore(getScore(), getLocaleKey());
		pref.setUserSelectedAnswerIndex(-1, getLocaleKey());
		pref.setAnswered(false, getLocaleKey());
	}

	public void setUserScore(int userScore){
		pref.setUserScore(userScore, getLocaleKey());
	}

	public void setRemainTime(int time) {
		pref.setRemainTime(time, getLocaleKey());
	}

	public int getTimer() {
		// A timer of 0 becomes 15; other values, negative ones included, are cast to int as they
		// are.
		return this.timer == 0 ? 15 : (int) this.timer;
	}

	public int getScore() {
		// A score of zero or less becomes 1000.
		return this.score<=0? 1000 : (int)this.score;
	}

	public void setUserSelection(int selectionIndex, int remainTime, int userScore){
		pref.setUserSelectedAnswerIndex(selectionIndex, getLocaleKey());
		pref.setRemainTime(remainTime, getLocaleKey());
		pref.setUserScore(userScore, getLocaleKey());
		pref.setAnswered(true, getLocaleKey());
	}

	/**
	 * With a score of 1000, a stored 250 gives a ratio of 0.25 and 1 star, 600 gives 2 stars and
	 * 800 gives 3. The -1 default means a question with no stored score gives 0 stars.
	 */
	public int getNumberOfStars(){
		int userScore = pref.userScore(-1, getLocaleKey());
		if (userScore <= 0){
			return 0;
		}

		float ratio = (float)userScore / (float)getScore();
		Debug.print("ratio=" + ratio);
		if (ratio <= 0.25){
			return 1;
		}
		if (ratio > 0.25 && ratio <= 0.75){
			return 2;
		}
		return 3;
	}

	public Answer getAnswerByIndex(int index){
		// Null comes back when there is no content for the current language or when it has no
		// answers list.
		List<Answer> answers = Util.byLanguage(i18n) == null? null:Util.byLanguage(i18n).answers;
		if (answers == null){
			return null;
		}
		// An index out of range returns null instead of throwing.
		if (index >= answers.size() || index < 0){
			return null;
		}
		return answers.get(index);
	}

	public int getUserAnswerIndex() {
		return pref.userSelectedAnswerIndex(-1, getLocaleKey());
	}

	public void setIsAnswered(boolean isAnswered) {
		pref.setAnswered(isAnswered, getLocaleKey());
	}

	public boolean isAnswered() {
		return pref.isAnswered(false, getLocaleKey());
	}

	/**
	 * For example, with answers [wrong, right] and stored index 1 this returns true.
	 */
	public boolean isAnsweredCorrect() {
		if (!isAnswered()) {
			return false;
		}

		if (Util.byLanguage(i18n) == null || Util.byLanguage(i18n).answers == null) { // no language or no answers
			return false;
		}

		int i=0;
		for (Answer answer : Util.byLanguage(i18n).answers) {
			if (answer != null && answer.correctAnswer) {
				if (i == getUserAnswerIndex()) {
					return true;
				}

			}
			// The counter also advances past null entries, so it stays equal to the list position
			// that the stored index refers to.
			i++;
		}
		return false;
	}

	/**
	 * Returns 0 when no answer is marked correct, when there is no language and when it has no
	 * answers, so callers cannot tell these from a correct first answer.
	 */
	public int getCorrectAnswerIndex() {
		if (Util.byLanguage(i18n) == null || Util.byLanguage(i18n).answers == null) {
			return 0;
		}
		int i=0;
		// Only the first answer marked correct counts; any later one is ignored.
		for (Answer answer : Util.byLanguage(i18n).answers) {
			if (answer != null && answer.correctAnswer) {
				return i;

			}
			i++;
		}
		return 0;
	}
	
	public static void deletePref(Context context) {
		// Clears the whole SharedPreferences file named after QuestionPref's canonical name, for
		// all questions and locales.
		context.getSharedPreferences(QuestionPref.class.getCanonicalName(), context.MODE_PRIVATE).edit().clear().commit();
	}

	private String getLocaleKey() {
		String localeKey = Autour.getAndroidApplication().getResources().getConfiguration().locale.toString();
		// For example, uid 42 with locale en_US gives "42_en_US".
		return String.valueOf(uid) + "_" + localeKey;
	}

	public int getNumberOfAnswers() {
		List<Answer> answers = Util.byLanguage(i18n) == null? null:Util.byLanguage(i18n).answers;
		return (answers == null? 0 : answers.size());
	}

	public boolean isUseTimer() {
		// When "use_timer" is missing from the JSON, the timer is on.
		return useTimer == null? true : useTimer.booleanValue();
	}

	public static class PostAddition {
		/**
		 * Maps JSON fields named in snake_case to the Java fields.
		 */
		@JsonProperty("post_image")
		public long postImage;
		@JsonProperty("post_text")
		public String postText;
		@JsonProperty("post_title")
		public String postTitle;
	}

	public static class QuestionByLanguage {
		public String title;
		public String text;
		public long image;
		@JsonProperty("pre_title")
		public String preTitle;
		@JsonProperty("pre_text")
		public String preText;
		@JsonProperty("pre_image")
		public long preImage;
		@JsonProperty("pre_button")
		public String preButton;
		@JsonProperty("post_additions")
		public List<PostAddition> postAdditions;
		public List<Answer> answers;
	}

	public static class Answer {
		public String title;
		public String text;
		public long image;
		@JsonProperty("correct_answer")
		public boolean correctAnswer = false;

	}
}
