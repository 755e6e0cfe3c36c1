/*
 * Mutable record for one camera entry: node and camera ids, camera name, server IP, integer
 * active, status and delay values, and node, club, type and parent labels. Each field has a plain
 * getter and setter with no validation, so strings stay null and ints stay 0 until they are set.
 * Its fields match TreeElement's field for field, apart from TreeElement's level and fold.
 */
package me.cyvavan.bean;

public class CameraNodeBean {
	private String nodeID;
	private String cameraID;
	private String cameraName;
	private String serverIP;
	/**
	 * An int here, while NodeBean and RootNodeInfo keep bActive as a Boolean.
	 */
	private int bActive;
	private int nStatus;
	private int delayTime;
	private String nodeName;
	private String clubName;
	/**
	 * TreeView branches on this value being exactly "node" or "camera".
	 */
	private String type;
	/**
	 * TreeView groups rows whose parent id equals another row's node id.
	 */
	private String parentId;

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getClubName() {
		return clubName;
	}

	public void setClubName(String clubName) {
		this.clubName = clubName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCameraID() {
		return cameraID;
	}

	public void setCameraID(String cameraID) {
		this.cameraID = cameraID;
	}

	public String getNodeID() {
		return nodeID;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public String getCameraName() {
		return cameraName;
	}

	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public int getbActive() {
		return bActive;
	}

	public void setbActive(int bActive) {
		this.bActive = bActive;
	}

	public int getnStatus() {
		return nStatus;
	}

	public void setnStatus(int nStatus) {
		this.nStatus = nStatus;
	}

	public int getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}

}
