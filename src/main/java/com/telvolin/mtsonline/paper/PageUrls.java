/*
 * Resolves the address of each exam-stage HTML page. A page present in the skin directory is
 * served from there as a file URL; otherwise the bundled asset copy for the current language and
 * device class is used. Setting disableLocal forces the bundled copy even when a local file
 * exists. A lazily created shared instance is reached through getInstance. resetInstance drops it,
 * so the next call builds a fresh one with disableLocal back to false.
 */
package com.telvolin.mtsonline.paper;

import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.util.FileUtils;

import java.io.Serializable;
import java.util.Locale;

public class PageUrls implements Serializable{
	private  String skin;
	boolean disableLocal = false;
	public  void setSkin(String skin) {
		this.skin = skin;
	}
	public  String getSkin() {
		return skin;
	}
	

	/**
	 * HTML网页，作为考试过程中的 交卷/结束页面。
	 */
	public  String getEndUrl() {
		String path = FileUtils.getSkinDir() + "end.html";
		if (FileUtils.fileExists(path) && !disableLocal)
			return "file://" + path;
		return getSkinBaseUrl() + "end.html";
	}
	
	/**
	 * HTML网页，作为考试过程中的 答案上传页面。
	 */
	public  String getUploadingUrl() {
		String path = FileUtils.getSkinDir() + "uploading.html";
		if (FileUtils.fileExists(path) && !disableLocal)
			return "file://" + path;
		return getSkinBaseUrl() + "uploading.html";
	}
	
	/**
	 * HTML网页，作为考试过程中的 正在阅卷页面。
	 */
	public  String getScoringUrl() {
		String path = FileUtils.getSkinDir() + "scoring.html";
		if (FileUtils.fileExists(path) && !disableLocal)
			return "file://" + path;
		return getSkinBaseUrl() + "scoring.html";
	}

	/**
	 * HTML网页，作为考试过程中的 查看成绩页面。
	 */
	public  String getResultUrl() {
		String path = FileUtils.getSkinDir() + "result.html";
		if (FileUtils.fileExists(path) && !disableLocal)
			return "file://" + path;
		return getSkinBaseUrl() + "result.html";
	}
	
	/**
	 * HTML网页，作为考试过程中的 查看成绩页面.未加载成绩url
	 */
	public  String getResultFailedUrl() {
		String path = FileUtils.getSkinDir() + "resultF.html";
		if (FileUtils.fileExists(path) && !disableLocal)
			return "file://" + path;
		return getSkinBaseUrl() + "resultF.html";
	}
	
	/**
	 * 
	 *  获取skin的路径。
	 */
	public  String getSkinBaseUrl() {
		
		// Locale.toString gives zh_CN for Locale.CHINA and zh for Locale.CHINESE, so only those
		// exact forms choose the zh skin, and zh_TW or en_US get the en skin. Pad devices use the
		// pad asset folder and all others use the phone folder.
		String language = Locale.getDefault().toString();
		if (language.equals(Locale.CHINA.toString()) || language.equals(Locale.CHINESE.toString()))
			return AppConfig.getInstance().isPad()?"file:///android_asset/pad/skin_zh/":"file:///android_asset/phone/skin_zh/";

		return AppConfig.getInstance().isPad()?"file:///android_asset/pad/skin_en/":"file:///android_asset/phone/skin_en/";
	}
	
	/**
	 * HTML网页，作为考试过程中的 签到页面。
	 */
	public  String getSignInUrl() {

		String path = FileUtils.getSkinDir() + "signin.html";
		if (FileUtils.fileExists(path) && !disableLocal)
			return "file://" + path;
		return getSkinBaseUrl() + "signin.html";
	}
	
	/**
	 * HTML网页，作为考试过程中的 确认页面。
	 */
	public  String getConfirmUrl() {
		
		String path = FileUtils.getSkinDir() + "confirm.html";
		if (FileUtils.fileExists(path) && !disableLocal)
			return "file://" + path;
		return getSkinBaseUrl() + "confirm.html";
	}
	
	/**
	 * HTML网页，作为考试过程中的 暂停页面。
	 */
	public  String getPausedUrl() {

		String path = FileUtils.getSkinDir() + "paused.html";
		if (FileUtils.fileExists(path) && !disableLocal)
			return "file://" + path;
		return getSkinBaseUrl() + "paused.html";
	}
	
	/**
	 * HTML网页，作为考试过程中的 禁考页面。
	 */
	public  String getProhibitedUrl() {
		String path = FileUtils.getSkinDir() + "prohibited.html";
		if (FileUtils.fileExists(path) && !disableLocal)
			return "file://" + path;
		return getSkinBaseUrl() + "prohibited.html";
	}
	
	/**
	 * HTML网页，作为考试过程中的 初始页面。
	 */
	public  String getInitUrl() {
		String path = FileUtils.getSkinDir() + "init.html";
		if (FileUtils.fileExists(path) && !disableLocal)
			return "file://" + path;
		return getSkinBaseUrl() + "init.html";
	}

	/**
	 * HTML网页，作为考试过程中的 考试失败页面。
	 */
	public  String getFailUrl() {
		String path = FileUtils.getSkinDir() + "fail.html";
		if (FileUtils.fileExists(path) && !disableLocal)
			return "file://" + path;
		return getSkinBaseUrl() + "fail.html";
	}

	static PageUrls instance;
	static public PageUrls getInstance() {
		if (instance == null)
			instance = new PageUrls();
		return instance;
	}
	
	static public void resetInstance() {
		instance = null;
	}
	
	public void setDisableLocal(boolean disableLocal){
		this.disableLocal = disableLocal;
	}
}
