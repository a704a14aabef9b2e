/*
 * Plain holder for one incident record: id, number, info text, an int time, a language and content
 * text, with getters and setters only.
 */
package com.telvolin.mtsonline.model;

public class Incident {

	private int id;
	private int incidentNO;
	private String incidentInfo;
	/**
	 * An int, like the time fields of the other models here. No conversion happens in this class.
	 */
	private int incidentTime;
	private String lang;
	private String incidentContent;
	
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public String getIncidentContent() {
		return incidentContent;
	}
	public void setIncidentContent(String incidentContent) {
		this.incidentContent = incidentContent;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIncidentNO() {
		return incidentNO;
	}
	public void setIncidentNO(int incidentNO) {
		this.incidentNO = incidentNO;
	}
	public String getIncidentInfo() {
		return incidentInfo;
	}
	public void setIncidentInfo(String incidentInfo) {
		this.incidentInfo = incidentInfo;
	}
	public int getIncidentTime() {
		return incidentTime;
	}
	public void setIncidentTime(int incidentTime) {
		this.incidentTime = incidentTime;
	}
}
