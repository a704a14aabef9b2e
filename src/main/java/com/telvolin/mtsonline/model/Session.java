/*
 * Holds the exam session the app is working on as one shared static instance, with its code,
 * server, schedule, logo, skin flag, Candidate and list of FormFiles. newInstance and setInstance
 * replace the shared instance, and reset drops it and releases the three database helpers. Files
 * are added with addFormFile once the session id is set. selectFormFile or findSelectedFormFile
 * then chooses a form, and checkResponseFiles gathers the candidate's response files and copies
 * their hashes into the Candidate. formatTime renders the schedule according to testTimeRender.
 */
package com.telvolin.mtsonline.model;

import android.content.Context;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.database.ActionDataBaseHelper;
import com.telvolin.mtsonline.database.DatabaseHelper;
import com.telvolin.mtsonline.database.StateDataBaseHelper;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.PrefUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Session implements Serializable {
	/**
	 * Static, so it is not part of the serialized form. getInstance returns null until newInstance
	 * or setInstance runs, and again after reset.
	 */
	private static Session instance;
	private String sessionId;
	private String sessionCode;
	private String serverURL;
	private String testName;
	private int type;
	private int mode;
	private int suspend;
	private String sponsor;
	private String subject;
	private int startTime;
	private String stretch;
	private int testTimeRender;
	private int endTime;
	private List<FormFile> formFiles;
	private List<FormFile> responseFiles;
	private FormFile selectedFile;
	private Candidate candidate;
	private int status;
	private int diff;
	private String uuid;//session对应的uuid
	private int duration;
	private String liveURL;
	private Logo logo;
	private int startType;
	private String fromEmail;
	private boolean skin = false;
	public static Session getInstance(){
		return instance;
	}
	public static Session newInstance(){
		instance = new Session();
		return instance;
	}
	public void setSkin(boolean skin)
	{
		this.skin = skin;
	}
	public boolean isSkin()
	{
		return this.skin;
	}
	public static Session setInstance(Session session){
		instance = session;
		return instance;
	}
	public String getSessionCode() {
		return sessionCode;
	}
	/**
	 * Only an 8-character code is split: "12345678" becomes "1234 - 5678". Null or any other
	 * length yields "".
	 */
	public String getFormattedSessionCode(){
		String code = "";
		if(sessionCode != null && sessionCode.length() == 8){
			code = sessionCode.substring(0, 4) + " - " + sessionCode.substring(4);
		}
		return code;
	}
	public void setSessionCode(String sessionCode) {
		this.sessionCode = sessionCode;
	}
	public String getServerURL() {
		return serverURL;
	}
	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}
	public String getTestName() {
		return testName;
	}
	public void setTestName(String testName) {
		this.testName = testName;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public int getSuspend() {
		return suspend;
	}
	public void setSuspend(int suspend) {
		this.suspend = suspend;
	}
	public String getSponsor() {
		return sponsor;
	}
	public void setSponsor(String sponsor) {
		this.sponsor = sponsor;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public int getStartTime() {
		return startTime;
	}
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	public int getTestTimeRender() {
		return testTimeRender;
	}
	public void setTestTimeRender(int testTimeRender) {
		this.testTimeRender = testTimeRender;
	}
	public int getEndTime() {
		return endTime;
	}
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public Candidate getCandidate() {
		return candidate;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * Copies the current sessionId into the new file, so setSessionId must come first. The list is
	 * created on the first add, and the returned file is already in it.
	 */
	public FormFile addFormFile(){
		FormFile formFile = new FormFile();
		formFile.setSessionId(sessionId);
		if(formFiles == null){
			formFiles = new ArrayList<FormFile>();
		}
		formFiles.add(formFile);
		return formFile;
	}
	
	public Candidate createCandidate() {
		this.candidate = new Candidate();
		this.candidate.setSessionID(sessionId);
		return this.candidate;
	}
	
	/**
	 * Takes the first type-1 file whose formId equals formid; with files [form "A", skin, form
	 * "B"], "B" gives B. Iterating needs formFiles to be non-null, so addFormFile must have run
	 * first.
	 */
	public void selectFormFile(String formid){
		for(FormFile file : formFiles){
			if(file.getType() != 1 || !file.getFormId().equals(formid)){
				continue;
			}
			this.selectedFile = file;
			break;
		}
		// The fallback to the first type-1 file runs only while selectedFile is null. On a first
		// call, "C" in the example yields A, but a file chosen by an earlier call stays selected.
		if(this.selectedFile == null){//没查到
			for(FormFile file : formFiles){
				if(file.getType() == 1){
					this.selectedFile = file;
					break;
				}
			}
		}
	}
	public List<FormFile> getFormFiles(){
		return formFiles;
	}
	/**
	 * Empties the list before dropping it, so a list obtained earlier from getFormFiles is emptied
	 * too. The next addFormFile then starts a new list.
	 */
	public void clearFormFiles(){
		if(formFiles != null){
			formFiles.clear();
		}
		formFiles = null;
	}
	
	public static void reset()
	{
		FileLog.logDebug("Session", "reset");
		instance = null;
		ActionDataBaseHelper.release();
		DatabaseHelper.release();
		StateDataBaseHelper.release();
	}
	/**
	 * Matches on the candidate's form instead of an argument, so candidate and formFiles must be
	 * set. There is no fallback: with no match, the earlier selectedFile is returned, possibly
	 * null.
	 */
	public FormFile findSelectedFormFile(){
		for(FormFile file : formFiles){
			if(!candidate.getForm().equals(file.getFormId())){
				continue;
			}
			if(file.getType() != 1){
				continue;
			}
			selectedFile = file;
			break;
		}
		return selectedFile;
	}
	public String getSkinName(){
		return "skin-" + sessionCode;
	}
	public Logo getLogo() {
		return logo;
	}
	@Override
	public boolean equals(Object o) {
		// Two distinct objects are equal only when both are Sessions with the same non-null
		// sessionId. A session without an id equals only itself.
		return o == this || o instanceof Session && sessionId != null && sessionId.equals(((Session) o).sessionId);
	}
	
	/**
	 * Rebuilds responseFiles on every call from the type-3 files whose uuid equals the
	 * candidate's. The candidate, its uuid and formFiles must all be non-null.
	 */
	public boolean checkResponseFiles() {
		if(responseFiles == null){
			responseFiles = new ArrayList<FormFile>();
		}
		responseFiles.clear();
		String uuid = candidate.getUuid();
		for(FormFile file : formFiles){
			if(file.getType() == 3 && uuid.equals(file.getUuid())){
				responseFiles.add(file);
				if("responses.json".equals(file.getFileName())){
					candidate.setJsonSha1(file.getSha1());
				}else if("responses.zip".equals(file.getFileName())){
					candidate.setResponseSha1(file.getSha1());
				}else{
					candidate.setDataSha1(file.getSha1());
				}
			}
		}
		// Returns true only for exactly three matches with all three hashes set, e.g.
		// responses.json, responses.zip and data.bin. Hashes are not cleared first, so a hash left
		// by an earlier call still counts.
		return responseFiles.size() == 3 && candidate.getJsonSha1() != null && candidate.getDataSha1() != null && candidate.getResponseSha1() != null;
	}
	
	public List<FormFile> getResponseFiles() {
		return responseFiles;
	}
	
	/**
	 * The candidate's uuid wins whenever a candidate with a non-null uuid is present. Otherwise
	 * the session's own uuid is returned.
	 */
	public String getUuid(){
		return candidate != null && candidate.getUuid() != null ? candidate.getUuid() : uuid;
	}
	public void setDiff(int diff) {
		this.diff = diff;
	}
	
	public int getDiff(){
		return diff;
	}
	
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	/**
	 * The end is startTime plus duration. Code 12 shows the start and end times, 22 the date
	 * through the end date-time, 21 the date only, 31 only the no-limit text, and 32 the start
	 * with no-limit. Code 11 and any unknown code show the start date and time.
	 */
	public String formatTime(Context cxt) {
		int stt = startTime;
		int duration = this.duration;
		String text = null;
		// Type 2 is tested first, so it always gets plain date and time, whatever testTimeRender
		// holds.
		if(testTimeRender == 11 || this.type == 2){
			text = PrefUtil.formatDate(cxt, stt) + " " + PrefUtil.formatTime(cxt, stt);
		}else if(testTimeRender == 12){
			text = PrefUtil.formatDate(cxt, stt) + " " + PrefUtil.formatTime(cxt, stt) + " - " + PrefUtil.formatTime(cxt, stt + duration);
		}else if(testTimeRender == 21){
			text = PrefUtil.formatDate(cxt, stt);
		}else if(testTimeRender == 22){
			text = PrefUtil.formatDate(cxt, stt) + " ~ " + PrefUtil.formatDateTime(cxt, stt + duration);
		}else if(testTimeRender == 31){//无限制
			text = cxt.getString(R.string.nolimit);
		}else if(testTimeRender == 32){
			text = PrefUtil.formatDate(cxt, stt) + " " + PrefUtil.formatTime(cxt, stt) + " ~ " + cxt.getString(R.string.nolimit);
		}else{//其他常规
			text = PrefUtil.formatDate(cxt, stt) + " " + PrefUtil.formatTime(cxt, stt);
		}
		return text;
	}
	public void setStretch(String stretch) {
		this.stretch = stretch;
	}
	public String getStretch() {
		return stretch;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public void clearCandidate(){
		this.candidate = null;
	}
	private int isLive;
	public int getIsLive() {
		return isLive;
	}
	public void setIsLive(int isLive) {
		this.isLive = isLive;
	}
	/**
	 * Appends "#" and the current millisecond clock, so each call yields a different URL string.
	 */
	public String buildLiveURL() {
		return liveURL + "#" + System.currentTimeMillis();
	}
	public void setLiveURL(String liveURL) {
		this.liveURL = liveURL;
	}
	public void setStartType(int startType) {
		this.startType = startType;
	}
	public int getStartType() {
		return startType;
	}
	public boolean isSpecial() {
		return type == 100001;
	}
	public String getFromEmail() {
		return fromEmail;
	}
	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}
	public void setLogo(Logo logo) {
		this.logo = logo;
		
	}
	
}
