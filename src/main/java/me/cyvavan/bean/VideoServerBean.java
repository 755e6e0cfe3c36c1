/*
 * Holder filled through setters, of which only address and port have getters. Those two are the
 * values needed to open a socket to the forwarding server.
 */
package me.cyvavan.bean;

/**
 * Address of the forwarding server that streams one camera.
 */
public class VideoServerBean {
	private String address;
	private int port;
	private String password;
	private int fps;
	private String serverName;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setFps(int fps) {
		this.fps = fps;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

}
