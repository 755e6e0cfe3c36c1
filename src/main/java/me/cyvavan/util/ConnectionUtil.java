/*
 * Talks to the video platform's HTTP endpoints and turns their JSON replies into the app's beans
 * and tree elements. Every instance method builds a query URL and POSTs it through one lazily
 * created static HttpClient that all instances and threads share. On a 200 reply it reads the
 * body, picks a parse path by searching the raw text for a key name, and fills in the result.
 * Login returns the session id that the tree, camera, video and control calls take as their
 * jsessionid parameter. Network, protocol and JSON failures are printed and mostly turned into a
 * null result, while getContent alone uses its own short-lived client.
 */
package me.cyvavan.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import android.net.Uri;

import me.cyvavan.bean.AddressBean;
import me.cyvavan.bean.CameraNodeBean;
import me.cyvavan.bean.NodeBean;
import me.cyvavan.bean.ResponseStatusBean;
import me.cyvavan.bean.RootNodeInfo;
import me.cyvavan.bean.VideoServerBean;
import me.cyvavan.bean.WebNodeBean;
import me.cyvavan.tree.TreeElement;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUtil {

	/**
	 * Used both for the request content parameters and for decoding most response bodies;
	 * getAddress calls EntityUtils.toString without it, so its body is decoded by the charset the
	 * response declares or the library default.
	 */
	public static final String CHARSET = "UTF-8";

	/**
	 * Shared across all instances and threads; created once on first use by getHttpClient and
	 * never replaced or shut down in this class.
	 */
	private static HttpClient customerHttpClient;

	/**
	 * Per-instance base URL for the address lookup; getAddress appends the URI-encoded username
	 * and the client type to its query string.
	 */
	String AddressGetterURL = "http://directory.example:90/search.action?method=userSystemInfo";

	/**
	 * Synchronized so two threads calling at once cannot both see null and build two clients;
	 * after the first call it only returns the cached instance.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (null == customerHttpClient) {
			HttpParams params = new BasicHttpParams();// 设置一些基本参数
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, CHARSET);
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpProtocolParams.setUserAgent(params,
					"HttpComponents/1.1"); 
			// Maximum wait in milliseconds for a free pooled connection; the connect and read
			// timeouts below are separate, so one call can wait about 1 s for a connection, 3 s to
			// connect and 5 s between reads.
			ConnManagerParams.setTimeout(params, 1000); // 超时设置
			HttpConnectionParams.setConnectionTimeout(params, 3000);// 连接超时
			HttpConnectionParams.setSoTimeout(params, 5000);// 请求超时

			// Ports 80 and 443 are only the defaults for URLs that give none; the URLs built here
			// carry whatever port the address strings include.
			SchemeRegistry schReg = new SchemeRegistry();// 设置我们的HttpClient支持HTTP和HTTPS两种模式
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			// 使用线程安全的连接管理来创建HttpClient
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			// The pooled thread-safe manager lets several threads execute requests on this single
			// shared client at the same time.
			customerHttpClient = new DefaultHttpClient(conMgr, params);
		}
		return customerHttpClient;
	}

	/**
	 * 
	 * 根据用户名获取服务器地址。
	 * @param username
	 *            默认用户名
	 * @return AddressBean，包含视频流服务器地址和web地址；失败时为null
	 */
	public AddressBean getAddress(String username) {

		// The username is URI-encoded so spaces, ampersands or non-ASCII characters cannot break
		// the query; for example "a b" becomes "a%20b".
		String addr = this.AddressGetterURL + "&username=" + Uri.encode(username) + "&clientType=mbl";
		AddressBean addrBean = new AddressBean();
		System.out.println(addr);
		// All parameters travel in the URL even though the request is a POST with no body; the
		// other methods build their requests the same way.
		HttpPost request = new HttpPost(addr);
		try {
			HttpClient client = getHttpClient();
			HttpResponse response = client.execute(request);
			// Only status 200 counts as success; any other code, including other 2xx codes, takes
			// the failure path.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // "HTTP/1.1 200 OK"
				String result = EntityUtils.toString(response.getEntity());

				// The raw text is searched before parsing, so a body without the substring
				// serverAddress returns null without being parsed; a body that has it but is not a
				// JSON object, or lacks webAddress, throws JSONException and also ends as null.
				int index = result.indexOf("serverAddress");
				System.out.println("index of serverAddress==" + index);
				if (index != -1) {

					JSONObject jsonObject = new JSONObject(result);
					String serverAddress = jsonObject.getString("serverAddress");
					String webAddress = jsonObject.getString("webAddress");
					addrBean.setServerAddress(serverAddress);
					addrBean.setWebAddress(webAddress);
				} else {
					addrBean = null;
				}

			} else {
				addrBean = null;
				// On a non-200 reply the body is consumed so the pooled connection is released for
				// the next request; the 200 path releases it by reading the body fully.
				response.getEntity().consumeContent(); // 释放连接
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			addrBean = null;
		} catch (IOException e) {
			addrBean = null;
			e.printStackTrace();
		} catch (JSONException e) {
			addrBean = null;
			e.printStackTrace();
		}

		// Non-null only when both the key search and the parse succeed, in which case both
		// addresses are set.
		return addrBean;

	}

	/**
	 * 
	 * 登录系统，获取会话Id。
	 * @param address
	 *            视频服务器ip
	 * @param username
	 *            用户名
	 * @param pwd
	 *            密码
	 * @return ResponseStatusBean
	 */
	public ResponseStatusBean Login(String address, String username, String pwd) {

		String addr = "http://" + address + "/outside/login.action?username=" + Uri.encode(username) + "&password="
				+ Uri.encode(pwd) + "&clientType=mbl";
		// The logged form masks the password and shows the username unencoded, so it can differ
		// from the URL actually sent.
		System.out.println("loginaddr===" + "http://" + address + "/outside/login.action?username=" + username
				+ "&password=***&clientType=mbl");
		ResponseStatusBean rsBean = new ResponseStatusBean();
		// Set before the request so the bean always names its server, including on a non-200
		// reply, where the bean is returned with nothing else set.
		rsBean.setServerAddress(address);

		HttpPost request = new HttpPost(addr);
		try {
			HttpClient client = getHttpClient();
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // "HTTP/1.1 200 OK"
				String result = EntityUtils.toString(response.getEntity(), CHARSET);
				// A body lacking the text success yields null, while a parseable body whose
				// success is not true yields a bean marked not succeeded; callers must tell these
				// apart.
				int index = result.indexOf("success");
				System.out.println("index of success==" + index);
				if (index != -1) {
					JSONObject jsonObject = new JSONObject(result);
					// Compares the string form, so both a JSON true and the string "true" pass;
					// msg and sessionId are read only on success, so a failing reply need not
					// contain them.
					if ("true".equals(jsonObject.getString("success"))) {
						rsBean.setSucceed(true);
						rsBean.setMessage(jsonObject.getString("msg"));
						rsBean.setSessionID(jsonObject.getString("sessionId"));
					} else {
						rsBean.setSucceed(false);
					}
				} else {
					rsBean = null;
				}
			} else {
				response.getEntity().consumeContent(); // 释放连接
			}
		} catch (ClientProtocolException e) {
			rsBean = null;
			e.printStackTrace();
		} catch (IOException e) {
			rsBean = null;
			e.printStackTrace();
		} catch (JSONException e) {
			rsBean = null;
			e.printStackTrace();
		}

		return rsBean;

	}

	/**
	 * 
	 * 登录系统获取子节点列表,以树的形式保存。
	 * 
	 * @param serverAddress
	 *            视频服务器ip
	 * @return 第一级子节点列表；失败时为null
	 */
	public List<TreeElement> getRootNode(String serverAddress, String sessionID, RootNodeInfo rootNode) {

		// No nodeId is sent, and the reply is parsed as an array whose first element is the root;
		// the session id is appended without encoding.
		String addr = "http://" + serverAddress + "/outside/video.action?method=getChildrenOfNode" + "&jsessionid="
				+ sessionID;
		System.out.println("getNodeListAddr===" + addr);

		HttpPost request = new HttpPost(addr);
		// Starts null so a non-200 reply returns null without a separate assignment.
		List<TreeElement> treeElements = null;
		try {
			HttpClient client = getHttpClient();
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // "HTTP/1.1 200 OK"
				String result = EntityUtils.toString(response.getEntity(), CHARSET);
				int index = result.indexOf("nodeName");
				System.out.println("index of nodeName==" + index);
				if (index != -1) {
					// Parsed as an array, so an object reply that happens to contain nodeName
					// throws JSONException and yields null.
					JSONArray jsonArray = new JSONArray(result);
					// Only the first element is used and any others are ignored; an empty array
					// makes getJSONObject throw JSONException, so the method returns null.
					JSONObject jsonObject = jsonArray.getJSONObject(0);

					// 解析RootNode
					rootNode.setWebName(jsonObject.getString("nodeName"));
					rootNode.setWebId(jsonObject.getString("nodeId"));
					// The root's flag is true only for the text true in any case, so a value such
					// as "1" gives false, whereas the children below parse the same key as an
					// integer.
					rootNode.setbActive(Boolean.parseBoolean(jsonObject.getString("active")));
					
					// 获取节点下的children

					JSONArray jsonArrayChildren = jsonObject.getJSONArray("children");

					// 解析第一级节点下的所有子节点
					treeElements = new ArrayList<TreeElement>();
					TreeElement element;
					// Each child becomes a node element with fold false and level 1; rootNode is
					// filled before this loop, so it can already be changed when a later child
					// fails and null is returned.
					for (int i = 0; i < jsonArrayChildren.length(); i++) {
						JSONObject jsonObjectNode = jsonArrayChildren.getJSONObject(i);
						element = new TreeElement();
						element.setNodeID(jsonObjectNode.getString("nodeId"));
						element.setType("node");
						element.setFold(false);
						element.setLevel(1);
						element.setNodeName(jsonObjectNode.getString("nodeName"));
						element.setParentId(jsonObjectNode.getString("parentId"));
						element.setClubName(jsonObjectNode.getString("clubName"));
						// Integer.parseInt throws NumberFormatException on a non-numeric value,
						// which no catch block here handles, so it reaches the caller instead of
						// producing null; the same holds for every parseInt call in this class.
						element.setbActive(Integer.parseInt(jsonObjectNode.getString("active")));
						treeElements.add(element);
					}

				} else {
					treeElements = null;
				}
			} else {
				response.getEntity().consumeContent(); // 释放连接
			}
		} catch (ClientProtocolException e) {
			treeElements = null;
			e.printStackTrace();
		} catch (IOException e) {
			treeElements = null;
			e.printStackTrace();
		} catch (JSONException e) {
			treeElements = null;
			e.printStackTrace();
		}

		return treeElements;

	}

	/**
	 * 
	 * 登录系统获取子节点列表。
	 * 以返回数据中是否存在nodeName来区分。
	 * 
	 * @param serverAddress
	 *            视频服务器ip
	 * @return NodeBean
	 */
	public NodeBean getNodeList(String serverAddress, String sessionID) {

		// Sends the same request as getRootNode, but returns a NodeBean with WebNodeBean children
		// instead of tree elements and changes no caller object.
		String addr = "http://" + serverAddress + "/outside/video.action?method=getChildrenOfNode" + "&jsessionid="
				+ sessionID;
		System.out.println("getNodeListAddr===" + addr);

		HttpPost request = new HttpPost(addr);
		// Replaced by null on every failure path, so a non-null return always means the root and
		// the whole child list were parsed.
		NodeBean nodeBean = new NodeBean();
		try {
			HttpClient client = getHttpClient();
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // "HTTP/1.1 200 OK"
				String result = EntityUtils.toString(response.getEntity(), CHARSET);

				int index = result.indexOf("nodeName");
				System.out.println("index of nodeName==" + index);

				if (index != -1) {

					JSONArray jsonArray = new JSONArray(result);
					JSONObject jsonObject = jsonArray.getJSONObject(0);

					// 解析RootNode
					nodeBean.setWebName(jsonObject.getString("nodeName"));
					nodeBean.setWebId(jsonObject.getString("nodeId"));
					nodeBean.setbActive(Boolean.parseBoolean(jsonObject.getString("active")));
					// 获取节点下的children

					JSONArray jsonArrayChildren = jsonObject.getJSONArray("children");

					// 遍历children中的list内容，解析nodeList

					ArrayList<WebNodeBean> webNodeList = new ArrayList<WebNodeBean>();

					// Children are collected in a local list and attached only after the loop, so
					// a JSON error midway never leaves a half-filled list on a returned bean.
					for (int i = 0; i < jsonArrayChildren.length(); i++) {
						JSONObject jsonObjectNode = jsonArrayChildren.getJSONObject(i); // 获取children中的Json对象

						WebNodeBean node = new WebNodeBean();
						node.setWebID(jsonObjectNode.getString("nodeId"));
						node.setWebName(jsonObjectNode.getString("nodeName"));

						node.setParentID(jsonObjectNode.getString("parentId"));
						node.setClubName(jsonObjectNode.getString("clubName"));
						node.setbActive(Integer.parseInt(jsonObjectNode.getString("active")));

						webNodeList.add(node);

					}
					nodeBean.setWebNodeList(webNodeList);
				} else {
					nodeBean = null;
				}

			} else {
				nodeBean = null;
				response.getEntity().consumeContent(); // 释放连接
			}
		} catch (ClientProtocolException e) {
			nodeBean = null;
			e.printStackTrace();
		} catch (IOException e) {
			nodeBean = null;
			e.printStackTrace();
		} catch (JSONException e) {
			nodeBean = null;
			e.printStackTrace();
		}

		return nodeBean;

	}

	/**
	 * 
	 * 根据节点ID获取子节点或摄像头。
	 * 
	 * @param nodeId
	 *            节点Id
	 * @param ownerName
	 *            子节点名称
	 * @param SessionId
	 *            会话Id
	 * @param serverAddress
	 *            视频服务器地址
	 * @return 子元素列表；失败时为null
	 */
	public List<TreeElement> getChildElements(String nodeId, String ownerName, String SessionId, String serverAddress,
			int parentLevel) {

		// ownerName is encoded, but nodeId and SessionId are appended as they are and must already
		// be safe inside a query.
		String addr = "http://" + serverAddress + "/outside/video.action?method=getChildrenOfNode" + "&nodeId=" + nodeId
				+ "&ownerName=" + Uri.encode(ownerName) + "&jsessionid=" + SessionId;
		System.out.println("getChildElements===" + addr);

		HttpPost request = new HttpPost(addr);
		// An empty JSON array contains neither key name, so a node with no children returns null
		// just as a failure does.
		List<TreeElement> treeElements = new ArrayList<TreeElement>();

		try {
			HttpClient client = getHttpClient();
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // "HTTP/1.1 200 OK"
				String result = EntityUtils.toString(response.getEntity(), CHARSET);

				// The text decides the shape: nodeName present means child nodes, otherwise
				// cameraName present means cameras, otherwise null; nodes are checked first, so a
				// body containing both names is parsed as nodes.
				int index = result.indexOf("nodeName");
				System.out.println("index of nodeName==" + index);

				// 分类返回数据
				if (index != -1) { // 节点数据
					JSONArray jsonArray = new JSONArray(result);

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);

						TreeElement element = new TreeElement();
						// The type comes from each JSON object here, unlike getRootNode, which
						// fixes it as node.
						element.setType(jsonObject.getString("type"));
						element.setbActive(Integer.parseInt(jsonObject.getString("active")));
						element.setNodeID(jsonObject.getString("nodeId"));
						element.setNodeName(jsonObject.getString("nodeName"));
						element.setClubName(jsonObject.getString("clubName"));
						element.setParentId(jsonObject.getString("parentId"));
						element.setFold(false);
						// Levels count from the root's children at 1 using the caller's
						// parentLevel, so children of a level-1 node get 2, theirs 3, and so on.
						element.setLevel(parentLevel + 1);
						treeElements.add(element);
					}
				} else {
					index = result.indexOf("cameraName");
					System.out.println("index of cameraName===" + index);
					if (index != -1) {// 摄像头数据
						JSONArray jsonArray = new JSONArray(result);

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							TreeElement element = new TreeElement();
							element.setType(jsonObject.getString("type"));
							element.setbActive(Integer.parseInt(jsonObject.getString("active")));
							element.setCameraID(jsonObject.getString("cameraId"));
							element.setNodeID(jsonObject.getString("nodeId"));
							element.setCameraName(jsonObject.getString("cameraName"));
							element.setnStatus(jsonObject.getInt("status"));
							element.setDelayTime(jsonObject.getInt("delayTime"));
							element.setServerIP(jsonObject.getString("serverIp"));
							// Camera elements take their parent id from the requested nodeId,
							// whereas getCameraList reads parentId from each JSON object.
							element.setParentId(nodeId);
							element.setFold(false);
							element.setLevel(parentLevel + 1);
							treeElements.add(element);
						}

					} else {
						treeElements = null;
					}
				}
			} else {
				treeElements = null;
				response.getEntity().consumeContent(); // 释放连接
			}
		} catch (ClientProtocolException e) {
			treeElements = null;
			e.printStackTrace();
		} catch (IOException e) {
			treeElements = null;
			e.printStackTrace();
		} catch (JSONException e) {
			treeElements = null;
			e.printStackTrace();
		}

		return treeElements;

	}

	/**
	 * 
	 * 根据节点键值获取摄像头列表或子节点列表，用一个CameraList保存之。
	 * 
	 * @param nodeId
	 *            节点Id
	 * @param ownerName
	 *            子节点名称
	 * @param SessionId
	 *            会话Id
	 * @param serverAddress
	 *            视频服务器地址
	 * @return CameraNodeBean列表；失败时为null
	 */
	public ArrayList<CameraNodeBean> getCameraList(String nodeId, String ownerName, String SessionId,
			String serverAddress) {
		// Sends the same request as getChildElements, but the results are flat CameraNodeBean
		// objects with no tree level or fold state.
		String addr = "http://" + serverAddress + "/outside/video.action?method=getChildrenOfNode" + "&nodeId=" + nodeId
				+ "&ownerName=" + Uri.encode(ownerName) + "&jsessionid=" + SessionId;
		System.out.println("getCameraList===" + addr);

		HttpPost request = new HttpPost(addr);
		// Non-null only after a reply classified as nodes or cameras; a non-200 reply, an
		// unrecognised body or an exception gives null.
		ArrayList<CameraNodeBean> cameraList = new ArrayList<CameraNodeBean>();
		try {
			HttpClient client = getHttpClient();
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // "HTTP/1.1 200 OK"
				String result = EntityUtils.toString(response.getEntity(), CHARSET);

				int index = result.indexOf("nodeName");
				System.out.println("index of nodeName==" + index);

				// 分类返回数据
				if (index != -1) { // 子节点数据
					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						CameraNodeBean node = new CameraNodeBean();
						node.setType(jsonObject.getString("type"));
						node.setbActive(Integer.parseInt(jsonObject.getString("active")));
						node.setNodeID(jsonObject.getString("nodeId"));
						node.setNodeName(jsonObject.getString("nodeName"));
						node.setClubName(jsonObject.getString("clubName"));
						node.setParentId(jsonObject.getString("parentId"));
						cameraList.add(node);
					}
				} else {
					index = result.indexOf("cameraName");
					System.out.println("index of cameraName===" + index);
					if (index != -1) { // 摄像头数据
						JSONArray jsonArray = new JSONArray(result);

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							CameraNodeBean node = new CameraNodeBean();
							node.setType(jsonObject.getString("type"));
							node.setbActive(Integer.parseInt(jsonObject.getString("active")));
							node.setCameraID(jsonObject.getString("cameraId"));
							node.setNodeID(jsonObject.getString("nodeId"));
							node.setCameraName(jsonObject.getString("cameraName"));
							node.setnStatus(jsonObject.getInt("status"));
							node.setDelayTime(jsonObject.getInt("delayTime"));
							node.setServerIP(jsonObject.getString("serverIp"));
							node.setParentId(jsonObject.getString("parentId"));
							cameraList.add(node);
						}

					} else {
						cameraList = null;
					}
				}

			} else {
				cameraList = null;
				response.getEntity().consumeContent(); // 释放连接
			}
		} catch (ClientProtocolException e) {
			cameraList = null;
			e.printStackTrace();
		} catch (IOException e) {
			cameraList = null;
			e.printStackTrace();
		} catch (JSONException e) {
			cameraList = null;
			e.printStackTrace();
		}
		return cameraList;

	}

	/**
	 * 
	 * 获取摄像头对应调度服务器
	 * 
	 * @param cameraId
	 *            摄像头ID
	 * @param serverIP
	 *            视频流服务器ip
	 * @param SessionId
	 *            会话Id
	 * @param webAddress
	 *            web地址
	 * @return VideoServer
	 */
	public VideoServerBean getVideoServer(String cameraId, String serverIP, String SessionId, String webAddress,
			String cameraName) {

		// Sent to the web address; cameraId, serverIP and SessionId go into the query unencoded.
		String addr = "http://" + webAddress + "/outside/video.action?method=getVideoAddress&" + "cameraId=" + cameraId
				+ "&serverIP=" + serverIP + "&jsessionid=" + SessionId;
		System.out.println("getVideoServer===" + addr);

		HttpPost request = new HttpPost(addr);
		// Created before the request, so when success is false, or the reply is not 200, the
		// caller gets a bean with none of these fields set; only a missing success key or an
		// exception gives null.
		VideoServerBean videoServer = new VideoServerBean();
		try {
			HttpClient client = getHttpClient();
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // "HTTP/1.1 200 OK"
				String result = EntityUtils.toString(response.getEntity(), CHARSET);

				int index = result.indexOf("success");
				System.out.println("index of success===" + index);
				if (index != -1) {
					JSONObject jsonObject = new JSONObject(result);

					// getBoolean accepts a JSON boolean or the strings true and false; any other
					// value throws JSONException and ends as null.
					if (jsonObject.getBoolean("success")) {
						videoServer.setAddress(jsonObject.getString("address"));
						videoServer.setPort(jsonObject.getInt("port"));
						videoServer.setPassword(jsonObject.getString("password"));
						// The frame rate is fixed and the server name is the caller's cameraName;
						// neither is read from the reply.
						videoServer.setFps(12);
						videoServer.setServerName(cameraName);
					}
				} else {
					videoServer = null;
				}

			} else {
				response.getEntity().consumeContent(); // 释放连接
			}
		} catch (ClientProtocolException e) {
			videoServer = null;
			e.printStackTrace();
		} catch (IOException e) {
			videoServer = null;
			e.printStackTrace();
		} catch (JSONException e) {
			videoServer = null;
			e.printStackTrace();
		}

		return videoServer;

	}

	/**
	 * 
	 * 获取关键帧
	 * 
	 * @param cameraId
	 *            摄像头ID
	 * @param serverIp
	 *            视频流服务器IP
	 * @param sessionId
	 *            会话ID
	 * @param webAddr
	 *            web服务器地址
	 */

	public void getKeyFrame(String cameraId, String serverIp, String sessionId, String webAddr) {

		// Nothing from the reply is returned, so the outcome shows only in the printed log; camera
		// id, server IP and session id are sent unencoded.
		String addr = "http://" + webAddr + "/videoApis/commons.apis?method=confirmConnect&cameraId=" + cameraId
				+ "&serverIP=" + serverIp + "&result=1&jsessionid=" + sessionId;
		System.out.println("getKeyFrame=" + addr);

		HttpPost request = new HttpPost(addr);

		try {
			HttpClient client = getHttpClient();
			HttpResponse response = client
					.execute(request);
			// The entity is consumed before the status is read; the status line is already held by
			// the response, so checking it afterwards is still valid, and the pooled connection is
			// freed on every path.
			response.getEntity().consumeContent(); // 释放连接
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // "HTTP/1.1 200 OK"
				System.out.println("send cmd ok!");
			} else {
				System.out.println("send cmd error");
			}
		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * 云台控制函数
	 * 
	 * @param webAddr
	 *            web服务器地址
	 * @param cameraId
	 *            摄像头id
	 * @param type
	 *            控制指令类型
	 * @param param
	 *            控制指令参数
	 * @param speed
	 *            转速
	 * @param sessionId
	 *            会话ID
	 * @return 指令发送是否成功
	 */
	public Boolean PTZControl(String webAddr, String cameraId, int type, int param, int speed, String sessionId) {

		// The camera id goes in the sxtid parameter; type, param and speed are sent as decimal
		// integer text with no range check here.
		String addr = "http://" + webAddr + "/videoApis/commons.apis?method=PTZControl&sxtid=" + cameraId + "&type="
				+ type + "&param=" + param + "&speed=" + speed + "&jsessionid=" + sessionId;
		System.out.println("PTZControl=" + addr);
		// Although boxed, it is assigned on every path, so the method never returns null; only the
		// HTTP status decides success and the body is discarded.
		Boolean cmdOk = false;
		HttpPost request = new HttpPost(addr);

		try {
			HttpClient client = getHttpClient();
			HttpResponse response = client
					.execute(request);
			response.getEntity().consumeContent(); // 释放连接
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // "HTTP/1.1 200 OK"
				cmdOk = true;
				System.out.println("send cmd ok!");
			} else {
				cmdOk = false;
				System.out.println("send cmd error");
			}
		} catch (ClientProtocolException e) {
			cmdOk = false;
			e.printStackTrace();
		} catch (IOException e) {
			cmdOk = false;
			e.printStackTrace();
		}
		return cmdOk;

	}

	/**
	 * 
	 * 对摄像头进行放大、回缩操作。
	 * 
	 * @param webAddr
	 *            web服务器地址
	 * @param cameraId
	 *            摄像头ID
	 * @param type
	 *            放大回缩指令类型
	 * @param param
	 * @param speed
	 * @param sessionId
	 * @return 指令发送是否成功
	 */
	public Boolean PTZControlZoom(String webAddr, String cameraId, int type, int param, int speed, String sessionId) {

		// Builds exactly the same PTZControl request as PTZControl; a zoom differs only in the
		// type and param values the caller passes.
		String addr = "http://" + webAddr + "/videoApis/commons.apis?method=PTZControl&sxtid=" + cameraId + "&type="
				+ type + "&param=" + param + "&speed=" + speed + "&jsessionid=" + sessionId;
		System.out.println("PTZControl=" + addr);
		Boolean cmdOk = false;
		HttpPost request = new HttpPost(addr);
		try {
			HttpClient client = getHttpClient();
			HttpResponse response = client.execute(request);
			response.getEntity().consumeContent(); // 释放连接
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // "HTTP/1.1 200 OK"
				cmdOk = true;
				System.out.println("send cmd ok!");
			} else {
				cmdOk = false;
				System.out.println("send cmd error");
			}
		} catch (ClientProtocolException e) {
			cmdOk = false;
			e.printStackTrace();
		} catch (IOException e) {
			cmdOk = false;
			e.printStackTrace();
		}
		return cmdOk;

	}

	/**
	 * Fetches a URL with GET and returns the body as text, using a fresh client instead of the
	 * shared one but with the same connect and read timeouts; exceptions from the request or the
	 * read propagate to the caller.
	 */
	public static String getContent(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		HttpResponse response = client.execute(new HttpGet(url));
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			// The body is always decoded as UTF-8, whatever charset the response declares.
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), CHARSET), 8192);
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line is re-terminated with a line feed, so CRLF endings become LF and a
				// non-empty body always ends with one; for example "a\r\nb" becomes "a\nb\n".
				sb.append(line + "\n");
			}
			reader.close();
		}
		// Shutting down closes this per-call client's connections once the body has been read.
		client.getConnectionManager().shutdown();
		return sb.toString();
	}

}
