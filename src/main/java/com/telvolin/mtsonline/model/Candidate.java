/*
 * Carries one candidate's data for a session: identity and contact details, schedule and timing
 * values, exam form, password, score, upload state and the SHA-1 strings of the saved response
 * files. Session.createCandidate builds it with the session id filled in, and
 * Session.findSelectedFormFile reads its form to pick a form file. Session.getUuid prefers its
 * uuid, and Session.checkResponseFiles matches response files by that uuid and writes their hashes
 * back through the three SHA-1 setters. Every getter except getShuffle returns the stored field
 * unchanged. It is Serializable, so it can travel inside the Session that holds it.
 */
package com.telvolin.mtsonline.model;

import java.io.Serializable;

public class Candidate implements Serializable  {
	/**
	 * Filled by Session.createCandidate from the session's id at creation. A later change to the
	 * session id is not copied here.
	 */
	private String sessionID;
	/**
	 * Session.checkResponseFiles calls equals on this value, so it must be set before that check.
	 * Session.getUuid returns it instead of the session's own uuid whenever it is non-null.
	 */
	private String uuid;
	private String candidateID;
	private String candidateNumber;
	/**
	 * Protected rather than private, so subclasses and classes in this package can reach it
	 * directly.
	 */
	protected String displayName;
	private int dob;
	private String duration;
	private String field1;
	private String field2;
	private String field3;
	private String firstName;
	private String gender;
	private String identityNumber;
	private int identityType;
	private String initials;
	private String lastName;
	private String photoURI;
	private String photoSha1;
	private String seat;
	private int startTime;
	private String subject;
	private int status;
	private String shuffle;
	private int lasttime;
	/**
	 * Form id that Session.findSelectedFormFile compares with each FormFile's formId. That method
	 * calls equals on this value, so it must be set before the lookup.
	 */
	private String form;
	private String password;
	private String score;
	private int upload = 0;
	private String serverURL;
	private String msgMinTime;
	private int minTime;
	/**
	 * A long, unlike the int startTime and lasttime, and 0 until set.
	 */
	private long lateTime = 0;//迟到时间
	private String mail;
	private String phone1;
	private String phone2;
	/**
	 * Session.checkResponseFiles writes all three hashes: responses.json goes to jsonSha1,
	 * responses.zip to responseSha1, and any other matching file name to dataSha1.
	 */
	private String jsonSha1;
	private String dataSha1;
	private String responseSha1;//responses.zip 对应的文件
	public String getScore() {
		return score;
	}
	public void setScore(String score) {
		this.score = score;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getCandidateID() {
		return candidateID;
	}
	public void setCandidateID(String candidateID) {
		this.candidateID = candidateID;
	}
	public String getCandidateNumber() {
		return candidateNumber;
	}
	public void setCandidateNumber(String candidateNumber) {
		this.candidateNumber = candidateNumber;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public int getDob() {
		return dob;
	}
	public void setDob(int dob) {
		this.dob = dob;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getField1() {
		return field1;
	}
	public void setField1(String field1) {
		this.field1 = field1;
	}
	public String getField2() {
		return field2;
	}
	public void setField2(String field2) {
		this.field2 = field2;
	}
	public String getField3() {
		return field3;
	}
	public void setField3(String field3) {
		this.field3 = field3;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getIdentityNumber() {
		return identityNumber;
	}
	public void setIdentityNumber(String identityNumber) {
		this.identityNumber = identityNumber;
	}
	public int getIdentityType() {
		return identityType;
	}
	public void setIdentityType(int identityType) {
		this.identityType = identityType;
	}
	public String getInitials() {
		return initials;
	}
	public void setInitials(String initials) {
		this.initials = initials;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getPhotoURI() {
		return photoURI;
	}
	public void setPhotoURI(String photoURI) {
		this.photoURI = photoURI;
	}
	public String getPhotoSha1() {
		return photoSha1;
	}
	public String getSeat() {
		return seat;
	}
	public void setSeat(String seat) {
		this.seat = seat;
	}
	public int getStartTime() {
		return startTime;
	}
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getShuffle() {
		// A null shuffle reads as "0", so callers can compare or parse the value without a null
		// check. toString still prints the raw null.
		return shuffle == null ? "0" : shuffle;
	}
	public void setShuffle(String shuffle) {
		this.shuffle = shuffle;
	}
	public int getLasttime() {
		return lasttime;
	}
	public void setLasttime(int lasttime) {
		this.lasttime = lasttime;
	}
	public void setForm(String formid){
		this.form = formid;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	public String getForm() {
		return form;
	}
	public String getPassword() {
		return password;
	}
	/**
	 * Nothing here clears a hash once it is set, so a value from an earlier checkResponseFiles run
	 * stays until it is overwritten.
	 */
	public void setJsonSha1(String jsonSha1) {
		this.jsonSha1 = jsonSha1;
	}
	public int getUpload() {
		return this.upload;
	}
	public void setUpload(int val){
		this.upload = val;
	}
	public String getServerURL() {
		return serverURL;
	}
	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}
	public String getMsgMinTime() {
		return msgMinTime;
	}
	public void setMsgMinTime(String msgMinTime) {
		this.msgMinTime = msgMinTime;
	}
	public int getMinTime() {
		return minTime;
	}
	public void setMinTime(int minTime) {
		this.minTime = minTime;
	}
	public String getMail() {
		return mail;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public String getPhone1() {
		return phone1;
	}
	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}
	public String getPhone2() {
		return phone2;
	}
	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}
	public long getLateTime() {
		return lateTime;
	}
	public void setLateTime(long lateTime) {
		this.lateTime = lateTime;
	}
	/**
	 * Session.checkResponseFiles reads this hash and the other two back to decide whether all
	 * three response files are present.
	 */
	public String getJsonSha1() {
		return jsonSha1;
	}
	public void setDataSha1(String dataSha1) {
		this.dataSha1 = dataSha1;
	}
	public String getDataSha1() {
		return dataSha1;
	}
	public String getResponseSha1() {
		return responseSha1;
	}
	public void setResponseSha1(String responseSha1) {
		this.responseSha1 = responseSha1;
	}
	@Override
	public String toString() {
		// Lists every field, quoting string values in single quotes and printing numbers bare.
		// Shuffle appears as stored, not through getShuffle's "0" default.
		return "Candidate{" +
				"sessionID='" + sessionID + '\'' +
				", uuid='" + uuid + '\'' +
				", candidateID='" + candidateID + '\'' +
				", candidateNumber='" + candidateNumber + '\'' +
				", displayName='" + displayName + '\'' +
				", dob=" + dob +
				", duration='" + duration + '\'' +
				", field1='" + field1 + '\'' +
				", field2='" + field2 + '\'' +
				", field3='" + field3 + '\'' +
				", firstName='" + firstName + '\'' +
				", gender='" + gender + '\'' +
				", identityNumber='" + identityNumber + '\'' +
				", identityType=" + identityType +
				", initials='" + initials + '\'' +
				", lastName='" + lastName + '\'' +
				", photoURI='" + photoURI + '\'' +
				", photoSha1='" + photoSha1 + '\'' +
				", seat='" + seat + '\'' +
				", startTime=" + startTime +
				", subject='" + subject + '\'' +
				", status=" + status +
				", shuffle='" + shuffle + '\'' +
				", lasttime=" + lasttime +
				", form='" + form + '\'' +
				", password='" + password + '\'' +
				", upload=" + upload +
				", serverURL='" + serverURL + '\'' +
				", msgMinTime='" + msgMinTime + '\'' +
				", minTime=" + minTime +
				", lateTime=" + lateTime +
				", mail='" + mail + '\'' +
				", phone1='" + phone1 + '\'' +
				", phone2='" + phone2 + '\'' +
				", score='" + score + '\'' +
				", jsonSha1='" + jsonSha1 + '\'' +
				", dataSha1='" + dataSha1 + '\'' +
				", responseSha1='" + responseSha1 + '\'' +
				'}';
	}
}
