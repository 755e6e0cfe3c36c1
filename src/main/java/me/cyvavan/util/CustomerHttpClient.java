/*
 * Process-wide client that keeps the server address, web address and session id of the last
 * successful login. It hands the web address and session id to ConnectionUtil on every later
 * request. login must succeed first; before that the stored fields are null, and each request
 * passes those nulls on.
 */
package me.cyvavan.util;

import java.util.List;

import me.cyvavan.bean.AddressBean;
import me.cyvavan.bean.ResponseStatusBean;
import me.cyvavan.bean.RootNodeInfo;
import me.cyvavan.bean.VideoServerBean;
import me.cyvavan.tree.TreeElement;

/**
 * 保存登录会话的网络请求客户端，各请求交给 ConnectionUtil 完成。
 */
public class CustomerHttpClient {

	private static CustomerHttpClient instance;

	private ConnectionUtil util = new ConnectionUtil();
	private String serverAddress;
	private String webAddress;
	private String sessionID;

	private CustomerHttpClient() {
	}

	/**
	 * synchronized, so two threads calling this for the first time at once still share one
	 * instance.
	 */
	public static synchronized CustomerHttpClient getInstance() {
		if (instance == null) {
			instance = new CustomerHttpClient();
		}
		return instance;
	}

	/**
	 * 根据用户名取得服务器地址，再登录web服务器并保存会话。
	 * 
	 * @return 登录是否成功
	 */
	public boolean login(String username, String pwd) {
		AddressBean addrBean = util.getAddress(username);
		// For an unknown user this returns before the web login and leaves any earlier session
		// fields as they were.
		if (addrBean == null) {
			return false;
		}
		ResponseStatusBean rsBean = util.Login(addrBean.getWebAddress(), username, pwd);
		if (rsBean == null || !rsBean.isSucceed()) {
			return false;
		}
		// The fields are written only after both steps succeed, so a failed attempt leaves the
		// previous session intact.
		serverAddress = addrBean.getServerAddress();
		webAddress = addrBean.getWebAddress();
		sessionID = rsBean.getSessionID();
		return true;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getWebAddress() {
		return webAddress;
	}

	public String getSessionID() {
		return sessionID;
	}

	public List<TreeElement> getRootNode(RootNodeInfo rootNode) {
		return util.getRootNode(webAddress, sessionID, rootNode);
	}

	public List<TreeElement> getChildElements(String nodeId, String ownerName, int parentLevel) {
		return util.getChildElements(nodeId, ownerName, sessionID, webAddress, parentLevel);
	}

	public VideoServerBean getVideoServer(String cameraId, String serverIP, String cameraName) {
		return util.getVideoServer(cameraId, serverIP, sessionID, webAddress, cameraName);
	}

	public Boolean PTZControl(String cameraId, int type, int param, int speed) {
		return util.PTZControl(webAddress, cameraId, type, param, speed, sessionID);
	}

}
