/*
 * Record for one web node: web id, web name, parent id, club name and an int active flag, each
 * with a plain getter and setter. Its id accessors are spelled with a capital ID, unlike
 * NodeBean's getWebId and getParentId.
 */
package me.cyvavan.bean;

public class WebNodeBean {
	private String webID;
	private String webName;
	private String parentID;
	private int bActive;
	private String clubName;

	public String getWebName() {
		return webName;
	}

	public void setWebName(String webName) {
		this.webName = webName;
	}

	public String getWebID() {
		return webID;
	}

	public void setWebID(String webID) {
		this.webID = webID;
	}

	public int getbActive() {
		return bActive;
	}

	public void setbActive(int bActive) {
		this.bActive = bActive;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public String getClubName() {
		return clubName;
	}

	public void setClubName(String clubName) {
		this.clubName = clubName;
	}

}
