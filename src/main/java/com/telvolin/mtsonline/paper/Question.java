/*
 * Holds a single question's identity, review code and per-question state flags, plus the display
 * number that Part.assignIndexes assigns.
 */
package com.telvolin.mtsonline.paper;

import java.io.Serializable;

public class Question implements Serializable {

	String id;
	boolean allowShuffle;
	int position;
	String reviewCode;
	
	// 当前题答完
	int finished = 0;
	// 当前题否已打开
	int opened = 0;
	// 是否有标记
	int marked = 0;

	// 以下属性用于题目的序号处理
	int index;

	public String getId() {
		return this.id;
	}

	public boolean isAllowShuffle() {
		return allowShuffle;
	}

	public int getPosition() {
		return this.position;
	}

	/**
	 * Null becomes an empty string, so Item.hasQuestionText can call equals without a null check.
	 */
	public String getReviewCode() {
		return this.reviewCode==null?"":this.reviewCode;
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished){
		this.finished = finished;
	}
	
	public int getOpened() {
		return opened;
	}

	/**
	 * Only 2 is stored; any other value, including 0, is ignored, so this setter can mark a
	 * question as opened but never clear it.
	 */
	public void setOpened(int opened){
		if(opened == 2)
			this.opened = opened;
	}

	public int getMarked() {
		return marked;
	}

	public void setMarked(int marked){
		this.marked = marked;
	}
	
	@Override
	public String toString() {
		return "question ["
				+ "id=" + id 
				+ ", allowShuffle=" + allowShuffle 
				+ ", position=" + position 
				+ ", reviewCode=" + reviewCode
				+ "]";
	}
}
