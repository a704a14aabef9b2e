package com.telvolin.mtsonline.model;

import java.io.Serializable;

/**
 * Three logo variants kept as strings, held by Session through setLogo and getLogo.
 */
public class Logo implements Serializable {
	private String normal;
	private String big;
	private String small;
	public String getNormal() {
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
}
