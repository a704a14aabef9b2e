/*
 * A question that holds nested questions; Part.assignIndexes numbers its members rather than the
 * group itself, and the list is created on the first add.
 */
package com.telvolin.mtsonline.paper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionGroup extends Question implements Serializable {

	List<Question> questions;

	public List<Question> getQuestions() {
		return this.questions;
	}

	public void addQuestion(Question question) {
		if (this.questions == null)
			this.questions = new ArrayList<Question>();
		this.questions.add(question);
	}
}
