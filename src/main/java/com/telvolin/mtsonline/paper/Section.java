/*
 * A timed section of the exam structure, holding its parts and pending prompts, its total and
 * elapsed duration, and per-part counts keyed by part id. The mode string marks timing as possible
 * or strict, and StatusMapper maps type to a TestStatus. Remaining time is duration minus elapsed
 * time. Prompts are looked up by id and removed when popped.
 */
package com.telvolin.mtsonline.paper;

import com.telvolin.mtsonline.StatusMapper;
import com.telvolin.mtsonline.TestStatus;
import com.telvolin.mtsonline.util.FileLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Section implements Serializable {
	String id;
	int type;
	String mode;
	boolean allowIncreaseTime;
	boolean allowDeductionTime;
	String review;
	List<Part> parts;
	List<Prompt> prompts;
	
	long reduceTime;

	long duration, currentDuration;
	boolean closed;

	HashMap<String,Integer> partCounts; 

	public Section() {
		super();
		this.currentDuration = 0;
		this.duration = 0;

		this.closed = false;
		this.reduceTime = 0;
		// Only the part-count map is created here; parts and prompts stay null until their first
		// add.
		this.partCounts = new HashMap<String,Integer>() ;
	}

	public long getReduceTime() {
		return reduceTime;
	}

	public void setReduceTime(long reduceTime) {
		this.reduceTime = reduceTime;
	}
	
	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getReview() {
		return review;
	}

	public List<Part> getParts() {
		return this.parts;
	}

	public List<Prompt> getPrompts() {
		return this.prompts;
	}

	public void addPart(Part part){
		if (this.parts == null)
			this.parts = new ArrayList<Part>();
		this.parts.add(part);
	}
	
	public void addPrompt(Prompt prompt){
		if (this.prompts == null)
			this.prompts = new ArrayList<Prompt>();
		this.prompts.add(prompt);
	}
	
	public long getCurrentDuration() {
		return currentDuration;
	}

	public void setCurrentDuration(long currentDuration) {
		this.currentDuration = currentDuration;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public String toString() {
		return "Section [" 
				+ "id=" + id 
				+ ", type=" + type
				+ ", current_duration=" + currentDuration
				+ ", duration=" + duration
				+ ", durationType=" + mode
				+ ", allowIncreaseTime=" + allowIncreaseTime
				+ ", allowDeductionTime=" + allowDeductionTime
				+ ", review=" + review
				+ ", _arraypart=" + parts 
				+ ", _arrayprompt=" + prompts
				+ "]";
	}
	
	public TestStatus getTestStatus()
	{
		return StatusMapper.toStatus(type);
	}
	
	/**
	 * durationType is optional: a section without it is neither possible nor strict.
	 */
	public boolean isPossible()
	{
		return ("possible".equals(mode));
	}
	
	public boolean isStrict()
	{
		return ("strict".equals(mode));
	}
	/**
	 * Not clamped: when elapsed exceeds duration the result is negative, so 600 and 650 give -50.
	 */
	public long getRemainingTime()
	{
		return (duration - currentDuration);
	}
	
	public void putPartCount(String id,int value){
		partCounts.put(id, value);
	}
	public HashMap<String,Integer> getPartCounts(){
		return this.partCounts;
	}
	
	/**
	 * Removes and returns the first prompt with this id, or null if none matches. It requires at
	 * least one addPrompt first, because the prompt list stays null until then.
	 */
	public Prompt popPrompt(String promptId) {

		for (int i = 0; i < getPrompts().size(); i++)
		{
			Prompt p = getPrompts().get(i);
			if (p.getId().equals(promptId))
			{
				getPrompts().remove(i);
				FileLog.logDebug("section", "弹出框"); 
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Same lookup without removal, returning true when no prompt carries this id; it has the same
	 * requirement that the list exists.
	 */
	public boolean isPromptMissing(String promptId){
		for (int i = 0; i < getPrompts().size(); i++)
		{
			Prompt p = getPrompts().get(i);
			if (p.getId().equals(promptId))			{
				return false;
			}
		}
		return true;
	}
}
