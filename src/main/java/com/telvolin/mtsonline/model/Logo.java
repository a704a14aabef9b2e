package com.telvolin.mtsonline.model;

import java.io.Serializable;

/**
 * Three logo variants kept as strings, held by Session through setLogo and getLogo.
 */
public class Logo implements Serializable {
	private String normal;
	private String big;
	private String small;
	/**
	 * The normal logo, shown in the screens' change_logo view.
	 */
	public String getLogoUrl() {
		return normal;
	}
	/**
	 * The normal logo again: the exam page is handed the image loader's disk-cache file for it.
	 * loadLogos displays the logo, but the loader's default configuration (CustomApplication)
	 * writes no displayed image to the disk cache, so that file need not exist.
	 */
	public String getUri() {
		return normal;
	}
	public void setNormal(String normal) {
		this.normal = normal;
	}
	public String getBig() {
		return big;
	}
	public void setBig(String big) {
		this.big = big;
	}
	public void setSmall(String small) {
		this.small = small;
	}
	/**
	 * The small logo, shown in the title bar's change_logo_title view.
	 */
	public String getTitleLogoUrl() {
		return small;
	}
}
