package com.brisalio.acoustiguidemobile.data;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Preferences;
import com.brisalio.util.Util;

import java.util.List;
import java.util.Map;

/**
 * A quiz stored as "quiz" that lists its question ids in order. The taken, removed-from-scrapbook
 * and next-index values are stored per uid and locale.
 */
public class QuizModel extends VersionedModel {
	public static void register() {
		Datastore.registerTypeNameOverride("quiz", new TypeReference<QuizModel>(){});
	}
	@JsonProperty("prevent_retake")
	public boolean preventRetake;

	public List<Long> questions;
	public Map<String, QuizByLanguage> i18n;

	public static class QuizByLanguage {
		public String title = "";

		QuizByLanguage() {
		}
	}

	interface QuizPref {
		// check is this quiz taken
		boolean isTaken(boolean defValue, String key);
		void setTaken(boolean value, String key);
		// check is this quiz removed from the scrapbook
		boolean isRemovedFromScrapbook(boolean defValue, String key);
		void setRemovedFromScrapbook(boolean value, String key);
		// quiz round
		int nextQuestionIndex(int defValue, String key);
		void setNextQuestionIndex(int value, String key);
	}
	private static final QuizPref pref = Preferences.create(QuizPref.class,
			Autour.getAndroidApplication());

	public boolean isPreventRetake(){
		return preventRetake;
	}

	public void setIsTaken(boolean isTaken){
		pref.setTaken(isTaken, getLocaleKey());
	}

	public boolean isTaken(){
		return pref.isTaken(false, getLocaleKey());
	}
	
	public void setIsRemovedFromScrapbook(boolean isRemovedFromScrapbook){
		pref.setRemovedFromScrapbook(isRemovedFromScrapbook, getLocaleKey());
	}

	public boolean isRemovedFromScrapbook(){
		return pref.isRemovedFromScrapbook(false, getLocaleKey());
	}
	
	/**
	 * Stores a position in questions, not a question id.
	 */
	public void setNextQuestionIndex(int value){
		pref.setNextQuestionIndex(value, getLocaleKey());
	}

	/**
	 * Starting from the stored position, moves the stored index forward past answered questions
	 * and ids missing from the Datastore. Each step continues from the index that
	 * increaseCurrentQuestionIndex stored, and the stored value is returned.
	 */
	public int getNextQuestionIndex(){
		int questionIndex = pref.nextQuestionIndex(0, getLocaleKey());
		int index = questionIndex;
		boolean dirty = false;
		while (index < questions.size()) {
			QuestionModel questionModel = Datastore.getVersionById(questions.get(index), QuestionModel.class);
			if (questionModel == null || questionModel.isAnswered()) {
				increaseCurrentQuestionIndex();
				dirty = true;
			} else {
				break;
			}
			index = pref.nextQuestionIndex(0, getLocaleKey());
		}

		return dirty ? pref.nextQuestionIndex(0, getLocaleKey()) : questionIndex;
	}

	public int getNumberOfQuestions(){
		return questions.size();
	}

	public Long getQuestionIdByIndex(int index){
		return questions.get(index);
	}

	/**
	 * Returns -1 when the id is not in the list. Each element is unboxed for the comparison.
	 */
	public int getQuestionIndexById(long qid){
		int index = 0;
		for (Long question:questions){
			if (question == qid){
				return index;
			}
			index ++;
		}
		return -1;
	}

	/**
	 * True if any question is answered. Ids missing from the Datastore are skipped.
	 */
	public boolean isAnswered(){
		for (Long qid : questions){
			QuestionModel question = Datastore.getVersionById(qid, QuestionModel.class);
			if (question == null){
				continue;
			}
			if (question.isAnswered()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Questions missing from the Datastore count nowhere. Points are all or nothing and use
	 * getScore, not the stored user score. For example, three 1000-point questions with two
	 * answered and one correct give total_score 3000, score 1000, total_answered 2,
	 * correct_answered 1 and total 3.
	 */
	public Map<String,Integer> getQuizResult(){
		int total_score = 0;
		int earned_score = 0;
		int total_answered = 0;
		int total_correct = 0;
		int total = 0;
		for (Long qid : questions){
			QuestionModel question = Datastore.getVersionById(qid, QuestionModel.class);
			if (question == null){
				continue;
			}
			total++;
			total_score += question.getScore();
			if (question.isAnswered()){
				total_answered++;
				if (question.isAnsweredCorrect()){
					total_correct++;
					earned_score += question.getScore();
				}
			}
		}


		return ImmutableMap.of("total_score", total_score,
				"score", earned_score,
				"total_answered", total_answered,
				"correct_answered", total_correct,
				"total", total);
	}

	/**
	 * Resets the quiz and the progress of each of its questions for the current locale only. Ids
	 * missing from the Datastore are skipped.
	 */
	public void init() {
		pref.setTaken(false, getLocaleKey());
		pref.setNextQuestionIndex(0, getLocaleKey());
		for (Long qid : questions){
			QuestionModel question = Datastore.getVersionById(qid, QuestionModel.class);
			if (question == null){
				continue;
			}
			question.init();
		}
	}

	/**
	 * Moves to the next later question that is in the Datastore, has content in the current
	 * language and is unanswered. The result may equal the question count, which means none are left.
	 */
	public void increaseCurrentQuestionIndex(){
		int index = pref.nextQuestionIndex(0, getLocaleKey())+1;
		while(index < getNumberOfQuestions()){
			QuestionModel question = Datastore.getVersionById(getQuestionIdByIndex(index), QuestionModel.class);
			if (question != null && Util.byLanguage(question.i18n) != null && !question.isAnswered()){
				break;
			}
			index++;
		}
		pref.setNextQuestionIndex(index, getLocaleKey());
	}
	
	/**
	 * Clears the QuizPref file for all quizzes and locales.
	 */
	public static void deletePref(Context context) {
		context.getSharedPreferences(QuizPref.class.getCanonicalName(), Context.MODE_PRIVATE).edit().clear().commit();
	}

	private String getLocaleKey() {
		String localeKey = Autour.getAndroidApplication().getResources().getConfiguration().locale.toString();
		return String.valueOf(uid) + "_" + localeKey;
	}

}
