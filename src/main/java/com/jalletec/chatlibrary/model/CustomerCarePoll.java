/*
 * Represents a poll as an array of Questions plus a type string, with Answer classes that copy a
 * question's id and text. Every class here is Serializable, so a whole poll can go through Java
 * serialization.
 */
package com.jalletec.chatlibrary.model;

import java.io.Serializable;

public class CustomerCarePoll implements Serializable {
    public static final String POLL_TYPE_LINEAR = "linear";

    public String pollType;
    public Question[] poll;

    public static abstract class Answer implements Serializable {
        public int questionId;
        public String question;

        public Answer() {
        }

        public Answer(Question question) {
            this.questionId = question.questionId;
            this.question = question.question;
        }
    }

    public static class AnswerBoolean extends Answer {
        public boolean answer;

        /**
         * The answer field starts as false, the boolean default, until the caller sets it.
         */
        public AnswerBoolean(CustomerCarePoll.Question question) {
            super(question);
        }
    }

    public static class Question implements Serializable {
        public static final String ANSWER_TYPE_BOOLEAN = "boolean";
        public int questionId;
        public String answerType;
        public String question;
    }
}
