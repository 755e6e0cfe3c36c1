/*
 * Serializable record for one web node: club and web names, web id, a Boolean active flag, a
 * parent id and a list of WebNodeBean children. All fields are plain getters and setters. bActive
 * is a boxed Boolean, so it is null until set, and unboxing it while null throws a
 * NullPointerException.
 */
package me.cyvavan.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class NodeBean implements Serializable{
	private String clubName;
	private String webName;
	private String webId;
	private Boolean bActive;
	private String parentId;
	/**
	 * The setter stores the given list object itself, and the getter returns that same object.
	 */
	private ArrayList<WebNodeBean> webNodeList;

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

	public ArrayList<WebNodeBean> getWebNodeList() {
		return webNodeList;
	}

	public void setWebNodeList(ArrayList<WebNodeBean> webNodeList) {
		this.webNodeList = webNodeList;
	}

}
