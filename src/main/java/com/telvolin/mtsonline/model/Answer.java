/*
 * Holds one item's saved response: its number and ids, the answer text, a path, time counters,
 * marked and finished flags and its section. The answer and path getters turn null into an empty
 * string, and getAnswerArray reads the answer text as a JSON array.
 */
package com.telvolin.mtsonline.model;

import org.json.JSONArray;

public class Answer {
	int id;
	int itemNO;
	String itemID;
	String answer;
	String path;
	boolean finished;
	long totalTimes;
	long totalDuration;
	String utcTimeStamp;
	int isMarked;
	int isFinished;
	String sectionID;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getItemNO() {
		return itemNO;
	}
	public void setItemNO(int itemNO) {
		this.itemNO = itemNO;
	}
	public String getItemID() {
		return itemID;
	}
	public void setItemID(String itemID) {
		this.itemID = itemID;
	}
	public String getAnswer() {
		// Null reads as "", so getAnswerArray and other callers never receive a null answer.
		return answer == null ? "" : answer;
	}
	/**
	 * Parses getAnswer() with org.json. Text that is not a JSON array, such as "A", lands in the
	 * catch and yields a new empty array, so the result is never null.
	 */
	public JSONArray getAnswerArray(){
		JSONArray array;
		try{
			array = new JSONArray(getAnswer());
		}catch(Exception e){
			array = new JSONArray();
		}
		return array;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public String getPath() {
		// Follows the same null-to-empty rule as getAnswer.
		return path == null ? "" : path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public long getTotalTimes() {
		return totalTimes;
	}
	public void setTotalTimes(long totalTimes) {
		this.totalTimes = totalTimes;
	}
	public long getTotalDuration() {
		return totalDuration;
	}
	public void setTotalDuration(long totalDuration) {
		this.totalDuration = totalDuration;
	}
	public String getUtcTimeStamp() {
		return utcTimeStamp;
	}
	public void setUtcTimeStamp(String utcTimeStamp) {
		this.utcTimeStamp = utcTimeStamp;
	}
	public int getIsMarked() {
		return isMarked;
	}
	public void setIsMarked(int isMarked) {
		this.isMarked = isMarked;
	}
	public int getIsFinished() {
		return isFinished;
	}
	public void setIsFinished(int isFinished) {
		this.isFinished = isFinished;
	}
	public String getSectionID() {
		return sectionID;
	}
	public void setSectionID(String sectionID) {
		this.sectionID = sectionID;
	}
	@Override
	public String toString() {
		// Prints the raw fields, so a null answer or path shows as null here, unlike their
		// getters.
		return "Answer [id=" + id + ", ItemNO=" + itemNO + ", ItemID=" + itemID + ", Answer=" + answer + ", Path=" + path + ", Finished="
				+ finished + ", TotalTimes=" + totalTimes + ", TotalDuration=" + totalDuration + ", UtcTimeStamp=" + utcTimeStamp + ", isMarked=" + isMarked + ", isFinished="
				+ isFinished + "]";
	}
}
