/*
 * A leaf entry in a paper's item tree that counts how often and how long it has been opened, holds
 * its questions and derives its answer mode from them. Its type string decides whether Part
 * numbers it as one item, numbers its questions, or gives it no number. getDisplayIndex reports -1
 * for skip entries.
 */
package com.telvolin.mtsonline.paper;

import com.telvolin.mtsonline.util.FileLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Item extends ItemGroup implements Serializable {

	String alias;
	String title;

	long maxOpenTimes;

	long openTimes;
	long openDuration;

	long maxOpenDuration;
	String type;
	int questionCount;
	int autoSaveInterval;
	int finished;
	int opened;
	int marked;
	
	List<Question> questions;
	
	int displayIndex;
	ItemGroup group;

	Part part;
	boolean panel;

	@Override
	public Object getContent() {
		return getTitle();
	}
	
	/**
	 * Defaults make a new entry an item-type entry with one question and no recorded opens; kind
	 * is 1 here against 0 for a plain group.
	 */
	public Item(){
		super();
		openTimes = 0;
		openDuration = 0;
		type = "item";
		questionCount = 1;
		autoSaveInterval = 0;
		finished = 0;
		opened = 0;
		kind = 1;
		panel = false;
	}
	
	public int getAutoSaveInterval() {
		return this.autoSaveInterval;
	}
	
	public String getTitle() {
		return this.title==null?"":this.title;
	}

	@Override
	public List<Question> getQuestions() {
		return this.questions;
	}
	
	public void addQuestion(Question question){
		if(this.questions == null)
			this.questions = new ArrayList<Question>();
		this.questions.add(question);
	}
	
	/**
	 * True once either counter strictly exceeds its maximum; with both maxima left at 0, a single
	 * open already counts as over.
	 */
	public boolean isOverLimit() {
		return (maxOpenTimes < openTimes || maxOpenDuration < openDuration);
	}

	public boolean hasId(String itemId) {
		return id.equals(itemId);
	}

	/**
	 * Clamps at zero, so undoing an open on a count of 0 leaves 0 rather than -1.
	 */
	public void decrementTimes() {
		FileLog.logDebug("Item", "答题次数-1");
		openTimes --;
		if (openTimes <= 0)
			openTimes = 0;
	}

	public void incrementTimes() {
		FileLog.logDebug("Item", "答题次数+1");
		openTimes ++;
	}

	public void addOpenDuration() {
		openDuration ++;
	}

	public int getDisplayIndex() {
		return this.isSkip()? -1 : displayIndex;
	}
	
	public void setDisplayIndex(int displayIndex) {
		this.displayIndex = displayIndex;
	}

	/**
	 * Only 1 and 2 are stored; any other value is ignored, so this setter cannot reset the state
	 * to 0.
	 */
	public void setOpened(int opened){
		if(opened == 1 || opened == 2)
			this.opened = opened;
	}
	
	/**
	 * Without question text or questions, the entry's own opened value is returned. Otherwise
	 * questions with opened 0 and 2 are tallied, and seeing both returns 1: for example, values
	 * 0,0,2 give 1, all 2 give 2, and all 0 give 0. Other values are ignored.
	 */
	@Override
	public int getAnswerMode() {
		if(!hasQuestionText()||getQuestions()==null)
			return opened;
		
		boolean mono = false, selective = false;

		
		for (Question q : getQuestions()) { 
			if(q.getOpened() == 2){
				if(mono)
					return 1;
				selective = true;
			}
			else if(q.getOpened() == 0){
				if(selective)
					return 1;
				mono = true;
			}
		}
		
		
		
		return selective?2:0;
	}

	/**
	 * Only the first question is examined; the result is true when its review code is non-empty.
	 */
	public boolean hasQuestionText() {
		if(questions != null)
			for (Question q : questions) { 
				if(!q.getReviewCode().equals(""))
					return true;
				// 只检查第一个子题
				break;
			}
		return false;
	}

	@Override
	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished){
		this.finished = finished;
	}

	@Override
	public int getMarked() {
		return marked;
	}

	public void setMarked(int marked){
		this.marked = marked;
	}
	
	
	@Override
	public long getOpenTimes() {
		return openTimes;
	}

	@Override
	public long getOpenDuration() {
		return openDuration;
	}

	public void setOpenTimes(long openTimes) {
		this.openTimes = openTimes;
	}

	public void setOpenDuration(long openDuration) {
		this.openDuration = openDuration;
	}

	public ItemGroup getGroup() {
		return group;
	}

	public Part getPart() {
		return part;
	}

	public boolean isSkip() {
		return type.trim().equals("skip");
	}
	
	public boolean isQuestion() {
		return type.trim().equals("question");
	}
	
	public boolean isItem() {
		return type.trim().equals("item");
	}

	public boolean isPanel() {
		return panel;
	}
	
	public void setPanel(boolean panel) {
		this.panel = panel;
	}
}
