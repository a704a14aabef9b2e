/*
 * A prompt within a section that holds dialog messages, with the list created on the first add.
 * Its id joins "prompt-", the section id, a dash and the creation time in milliseconds, and
 * Section finds and removes prompts by that id.
 */
package com.telvolin.mtsonline.paper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Prompt implements Serializable, Cloneable {
	String id;
	int type;
	long time;
	List<DialogMessage> messages;

	public Prompt(String sectionId) {
		super();
		this.id = "prompt-" + sectionId + "-" + System.currentTimeMillis();
	}

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public long getTime() {
		return time;
	}

	public List<DialogMessage> getMessages() {
		return messages;
	}
	
	public void addMessage(DialogMessage message) {
		if (messages == null) 
			messages = new ArrayList<DialogMessage>();
		this.messages.add(message);
	}

	/**
	 * Object.clone is shallow, so the copy shares the same messages list.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return "prompt [" 
				+ "type=" + type 
				+ ", time=" + time 
				+ ", arraymessage=" + messages 
				+ "]";
	}
}
