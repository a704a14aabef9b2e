/*
 * Holds one form's descriptive fields and its two duration values as a serializable record. The
 * fields are package-visible, so code in this package fills them directly, and only the durations
 * have setters.
 */
package com.telvolin.mtsonline.paper;

import java.io.Serializable;

public class FormInfo implements Serializable {

	String id;
	String code;
	String revision;
	String name;
	String description;
	String type;
	String platform;
	String lastUpdatedTime;
	String durationType;
	long durationValue;
	long currentDurationValue;

	public void setDurationValue(long duration_value) {
		this.durationValue = duration_value;
	}
	
	public void setCurrentDurationValue(long current_duration_value) {
		this.currentDurationValue = current_duration_value;
	}
	@Override
	public String toString() {
		// currentDurationValue is left out of this text, so two forms that differ only in elapsed
		// duration print the same.
		return "form ["
				+ "id=" + id 
				+ ", code=" + code
				+ ", revision=" + revision
				+ ", name=" + name
				+ ", description=" + description 
				+ ", type=" + type
				+ ", platform=" + platform
				+ ", lastUpdatedTime=" + lastUpdatedTime
				+ ", duration_type=" + durationType
				+ ", duration_value=" + durationValue
				+ "]";
	}
	
}
