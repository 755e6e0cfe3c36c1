/*
 * Record for a root web node with club name, web name, web id, a boxed Boolean active flag and a
 * parent id, each with a plain getter and setter. It has no child list and is not Serializable.
 */
package me.cyvavan.bean;

public class RootNodeInfo {
	private String clubName;
	private String webName;
	private String webId;
	private Boolean bActive;
	private String parentId;

	public String getWebName() {
		return webName;
	}

	public void setWebName(String webName) {
		this.webName = webName;
	}

	public String getWebId() {
		return webId;
	}

	public void setWebId(String webId) {
		this.webId = webId;
	}

	public String getClubName() {
		return clubName;
	}

	public void setClubName(String clubName) {
		this.clubName = clubName;
	}

	public Boolean getbActive() {
		return bActive;
	}

	public void setbActive(Boolean bActive) {
		this.bActive = bActive;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

}
