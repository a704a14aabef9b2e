/*
 * Pairs an InetAddress with display text. equals compares only the two addresses' textual IP forms
 * and ignores the text.
 */
package com.telvolin.mtsonline.model;

import java.net.InetAddress;

public class HostAddress {
	private InetAddress address;
	private String text;
	public InetAddress getAddress() {
		return address;
	}
	public void setAddress(InetAddress address) {
		this.address = address;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	@Override
	public boolean equals(Object o) {
		return address.getHostAddress().equals(((HostAddress)o).address.getHostAddress());
	}
}
