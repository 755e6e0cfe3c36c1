/*
 * Holds two address strings, a server address and a web address, each with a plain getter and
 * setter and no checks.
 */
package me.cyvavan.bean;

public class AddressBean {
	private String serverAddress;
	private String webAddress;

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getWebAddress() {
		return webAddress;
	}

	public void setWebAddress(String webAddress) {
		this.webAddress = webAddress;
	}

}
