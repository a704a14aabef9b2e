/*
 * Describes one file tied to a session: its name, form and session ids, owner uuid, local and
 * download paths, remote uri and bucket, size, SHA-1, timestamps, protocol and login details.
 * Session.addFormFile creates it with the session id set, and the mark helpers or setType give it
 * a kind. Session then picks type-1 entries as exam forms, and type-3 entries whose uuid matches
 * the candidate as response files.
 */
package com.telvolin.mtsonline.model;

import java.io.Serializable;

public class FormFile implements Serializable {
	/**
	 * For type-3 files, the exact names responses.json and responses.zip decide which Candidate
	 * hash receives sha1. Any other name feeds the data hash.
	 */
	private String fileName;
	/**
	 * Stays 0 until setType or a mark helper runs, so a fresh file matches neither Session filter.
	 */
	private int type;
	/**
	 * Session.selectFormFile calls equals on this value for type-1 files, so those files need a
	 * non-null form id.
	 */
	private String formId;
	private String sessionId;
	private int downloadtime;
	private String path;
	private int size;
	/**
	 * Copied into one of the Candidate's three hash fields when this is a matching type-3 file.
	 */
	private String sha1;
	private int expired;
	private String uri;
	/**
	 * Compared with the candidate's uuid when response files are collected.
	 */
	private String uuid;
	private int lastModified;
	private int id;
	private String bucketName;
	private String downloadPath;
	private int protocol;
	private String username;
	private String password;
	
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getFormId() {
		return formId;
	}
	public void setFormId(String formId) {
		this.formId = formId;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public int getDownloadtime() {
		return downloadtime;
	}
	public void setDownloadtime(int downloadtime) {
		this.downloadtime = downloadtime;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public String getSha1() {
		return sha1;
	}
	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}
	public int getExpired() {
		return expired;
	}
	public void setExpired(int expired) {
		this.expired = expired;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	/**
	 * These three helpers set type to 2 (the skin), 1 (a form) or 3 (an answer file to upload).
	 * They are the values Session tests when filtering form files.
	 */
	public void markAsSkin(){
		this.type = 2;
	}
	public void markAsForm(){
		this.type = 1;
	}
	public void markAsResponse(){
		this.type = 3;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public int getLastModified() {
		return lastModified;
	}
	public void setLastModified(int lastModified) {
		this.lastModified = lastModified;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
