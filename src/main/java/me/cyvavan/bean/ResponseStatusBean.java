/*
 * Holder filled through setters; only succeed and sessionID can be read back, and
 * CustomerHttpClient.login takes the session id only after isSucceed returns true.
 */
package me.cyvavan.bean;

/**
 * Result of a sign-in: whether it succeeded, the server's message and the session id it issued.
 */
public class ResponseStatusBean {
	private String serverAddress;
	/**
	 * Defaults to false, so a bean whose setter was never called counts as a failed sign-in.
	 */
	private boolean succeed;
	private String message;
	private String sessionID;

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public boolean isSucceed() {
		return succeed;
	}

	public void setSucceed(boolean succeed) {
		this.succeed = succeed;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

}
