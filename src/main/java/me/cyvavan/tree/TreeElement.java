/*
 * One row in TreeView's flat list, which is either a "node" or a "camera". It carries the same
 * camera and node fields as CameraNodeBean plus two display fields: level marks a row's depth, and
 * fold marks whether a node's children are currently shown. TreeView reads type, parentId, nodeID,
 * cameraID, level and fold to decide what to show, add or remove. All fields are plain getters and
 * setters.
 */
package me.cyvavan.tree;

public class TreeElement {
	private String nodeID;
	private String cameraID;
	private String cameraName;
	private String serverIP;
	private int bActive;
	private int nStatus;
	private int delayTime;

	private String nodeName;
	private String clubName;
	/**
	 * Compared with equals against "node" and "camera"; rows with any other value are ignored on
	 * click.
	 */
	private String type;
	/**
	 * Links this row to the row whose nodeID equals it. TreeView finds children and siblings by
	 * comparing this string, so it must not be null.
	 */
	private String parentId;
	
	/**
	 * Only rows whose level is 1 are shown when TreeView.initData runs.
	 */
	private int level;
	/**
	 * Starts false. TreeView sets it to true once a node's children have been requested and back
	 * to false after they are removed, so true means expanded.
	 */
	private boolean fold;
	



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

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getClubName() {
		return clubName;
	}

	public void setClubName(String clubName) {
		this.clubName = clubName;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isFold() {
		return fold;
	}

	public void setFold(boolean fold) {
		this.fold = fold;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
