/*
 * Stores quizzes and questions as JSON through the Datastore test helpers, then checks how
 * QuizModel picks the next question to ask, scores answers and keeps results per language. Answers
 * are recorded on each QuestionModel with setUserSelection and read back by the quiz. init clears
 * answers recorded before it, so each test calls init before answering. The Datastore is stopped
 * after each test.
 */
package com.brisalio.acoustiguidemobile.data;

import static com.brisalio.autour.db.DatastoreTest.store;
import static com.brisalio.autour.db.DatastoreTest.v;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brisalio.autour.db.Datastore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuizModelTest {

    /**
     * Builds a question with two answers whose text exists only under the given language;
     * firstCorrect makes answer 0 right and answer 1 wrong, or the other way round, so selecting 0
     * is correct only when it is true.
     */
    private static String question(long id, String language, boolean firstCorrect) {
        return v(id, "quiz_question", "Q" + id, "", ",\"i18n\":{\"" + language + "\":{\"answers\":[{\"correct_answer\":"
                + firstCorrect + "},{\"correct_answer\":" + !firstCorrect + "}]}}");
    }

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void progressNextQuestionStarsAndResultsArePerLanguage() throws Exception {
        store(v(100, "quiz", "Quiz", "", ",\"questions\":[101,102,103],\"i18n\":{\"en\":{\"title\":\"Quiz\"}}"),
              question(101, "en", true), question(102, "en", false), question(103, "fr", true));
        QuizModel quiz = Datastore.getVersionById(100, QuizModel.class);
        QuestionModel q1 = Datastore.getVersionById(101, QuestionModel.class);
        QuestionModel q2 = Datastore.getVersionById(102, QuestionModel.class);
        quiz.init();
        assertEquals(0, quiz.getNextQuestionIndex());

        // Q1 answered correctly with 1000 as its last argument earns 3 stars and puts 1000 into
        // the score; Q2's selection of 0 is wrong, so it gets 1 star and its 250 is not added to
        // the score.
        q1.setUserSelection(0, 10, 1000);
        assertEquals(1, quiz.getNextQuestionIndex());
        q2.setUserSelection(0, 5, 250);
        // Index 2, question 103, is skipped because it has no English text, so the index moves
        // past the end of the list to 3.
        assertEquals(3, quiz.getNextQuestionIndex()); // 103 has no English text
        assertEquals(3, q1.getNumberOfStars());
        assertEquals(1, q2.getNumberOfStars());
        assertTrue(q1.isAnsweredCorrect());
        assertFalse(q2.isAnsweredCorrect());
        assertEquals(Integer.valueOf(3000), quiz.getQuizResult().get("total_score"));
        assertEquals(Integer.valueOf(1000), quiz.getQuizResult().get("score"));
        assertEquals(Integer.valueOf(2), quiz.getQuizResult().get("total_answered"));
        assertEquals(Integer.valueOf(1), quiz.getQuizResult().get("correct_answered"));

        // After switching to French, the English answers no longer count: the quiz is unanswered
        // and q1 has no stars.
        RuntimeEnvironment.setQualifiers("fr");
        assertFalse(quiz.isAnswered());
        assertEquals(0, q1.getNumberOfStars());
    }

    @Test
    public void answeredMissingAndAnswerlessQuestionsAreStepped() throws Exception {
        store(v(300, "quiz", "Quiz", "", ",\"questions\":[301,302,303,309,304]"), question(301, "en", true),
              question(302, "en", true), question(303, "en", true), v(304, "quiz_question", "Q304", "", ",\"i18n\":{\"en\":{}}"));
        QuizModel quiz = Datastore.getVersionById(300, QuizModel.class);
        QuestionModel q304 = Datastore.getVersionById(304, QuestionModel.class);
        // Question 304 has an English entry but no answers, so any selection is wrong and the
        // correct index falls back to 0.
        q304.setUserSelection(0, 1, 1); // 304 has no answers
        assertFalse(q304.isAnsweredCorrect());
        assertEquals(0, q304.getCorrectAnswerIndex());
        quiz.init(); // 309 is not in the store
        // init cleared the selection made before it.
        assertFalse(q304.isAnswered());

        Datastore.getVersionById(301, QuestionModel.class).setUserSelection(0, 1, 1);
        Datastore.getVersionById(302, QuestionModel.class).setUserSelection(0, 1, 1);
        // With 301 and 302 answered, the first open slot is index 2, question 303.
        assertEquals(2, quiz.getNextQuestionIndex());
        Datastore.getVersionById(303, QuestionModel.class).setUserSelection(0, 1, 1);
        // After 303 is answered, index 3 is skipped because 309 is not in the store, so the next
        // is 4, the answerless 304 left open by init.
        assertEquals(4, quiz.getNextQuestionIndex());
        quiz.setNextQuestionIndex(3);
        // Asking for index 3 still gives 4, because the missing question is stepped over here too.
        assertEquals(4, quiz.getNextQuestionIndex());
    }
}
