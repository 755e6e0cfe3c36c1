/*
 * Browses a tree of nodes and cameras from a web service one level at a time, starting at the node
 * given in the launching intent. A GetCameraListThread fetches a level into the shared
 * CameraListData.cameralist, pushes it onto list, builds rows in listdata and posts message 2, and
 * CameraListHandler then shows them on the main thread. Tapping a node fetches its children,
 * tapping an online camera opens PlayVideo, and back pops one level or closes the activity at the
 * root. The fields listdata, list, count, nName and sessionID are written by the fetching thread
 * and read on the main thread.
 */
package me.cyvavan.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import me.cyvavan.bean.CameraNodeBean;
import me.cyvavan.bean.ResponseStatusBean;
import me.cyvavan.util.CameraListData;
import me.cyvavan.util.ConnectionUtil;

public class CameraListActivity extends Activity {
	GetCameraListThread mThread;
	CameraListHandler mHandler;
	/**
	 * Adapter rows, one map per node or camera with an "img" drawable id and a "name"; it is
	 * replaced as a whole on each fetch or back step before message 2 is posted.
	 */
	ArrayList<HashMap<String, Object>> listdata;
	ConnectionUtil util;
	/**
	 * Stack of fetched levels, with index 0 holding the starting node; the entry at index count is
	 * the level on screen.
	 */
	ArrayList<ArrayList<CameraNodeBean>> list = new ArrayList<ArrayList<CameraNodeBean>>();
	private ProgressDialog progressDialog;	
	private ListView listView;
	private Button btnBack;
	private TextView nodeName;
	
	private String username;
	private String pwd;
	private String serverAddress;
	private String webAddress;
	private String sessionID;
	private String nodeID;
	private String ownerName;
	private String nName;
	/**
	 * Header names of the levels under the one shown, pushed on drilling down and popped by back.
	 */
	private ArrayList<String> nameList = new ArrayList<String>();
	/**
	 * Depth below the starting node; at 0 the back button closes the activity instead of popping.
	 */
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameralist);
		System.out.println("CameraListActivity onCreate");
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("CameraListActivity onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("CameraListActivity onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("CameraListActivity onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("CameraListActivity onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("CameraListActivity onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("CameraListActivity onDestroy");
	}

	/**
	 * The launching intent must carry extras, since getExtras is used without a null check.
	 */
	public void init() {

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		this.username = b.getString("username");
		this.pwd = b.getString("pwd");
		this.serverAddress = b.getString("serverAddress");
		this.webAddress = b.getString("webAddress");
		this.sessionID = b.getString("sessionID");
		this.nodeID = b.getString("nodeID");
		this.ownerName = b.getString("ownerName");
		this.nName = b.getString("nodeName");

		listView = (ListView) findViewById(R.id.cameralist);
		btnBack = (Button) findViewById(R.id.backto_shoplist);
		nodeName = (TextView)findViewById(R.id.node_name);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// At depth 0 there is nothing to pop, so the else branch clears the shared list
				// and finishes.
				if (count != 0) {
					count = count - 1;
					// Example: root A, then into B, then into C gives count 2 and nameList [A, B];
					// back sets count to 1 and removes index 1, so the header shows B again.
					nName = nameList.remove(count);
					// drop the levels above the one being returned to
					while (list.size() > count + 1) {
						// Example: with list size 3 and count now 1, one removal leaves size 2, so
						// list.get(count) below is the last entry.
						list.remove(list.size() - 1);
					}
					// Restores the popped level as the shared current list, because the item click
					// handler indexes CameraListData.cameralist by position.
					CameraListData.cameralist = list.get(count);
					// Rows are rebuilt from the stored beans without refetching, using the same
					// icon rules as the fetch thread; a type other than "node" or "camera" gets no
					// row.
					listdata = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < CameraListData.cameralist.size(); i++) {
						if (CameraListData.cameralist.get(i).getType().equals(
								"node")) {
							if (CameraListData.cameralist.get(i).getbActive() == 1) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("img", R.drawable.node);
								map.put(
										"name",
										CameraListData.cameralist.get(i)
										.getNodeName());
								listdata.add(map);
							} else {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("img", R.drawable.node_off);
								map.put(
										"name",
										CameraListData.cameralist.get(i)
										.getNodeName());
								listdata.add(map);
							}
						} else if (CameraListData.cameralist.get(i).getType()
								.equals("camera")) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							if (CameraListData.cameralist.get(i).getnStatus() == 1) {
								map.put("img", R.drawable.camera_on);
							} else {
								map.put("img", R.drawable.camera_off);
							}
							map.put("name", CameraListData.cameralist.get(i)
									.getCameraName());
							listdata.add(map);
						}
					}
					mHandler.sendEmptyMessage(2);

				} else {
					CameraListData.cameralist = null;
					CameraListActivity.this.finish();
				}
			}
		});

		util = new ConnectionUtil();
		// Created on the main thread, so its messages run there and may touch views; it must exist
		// before the thread starts, since run posts to mHandler.
		mHandler = new CameraListHandler();
		mThread = new GetCameraListThread(this.nodeID, this.ownerName,
				this.sessionID, this.webAddress);
		// Queued before start, so message 1 creates the progress dialog before any message 2 from
		// the thread tries to dismiss it.
		mHandler.sendEmptyMessage(1);
		mThread.start();

	}

	/**
	 * Handles three codes: 1 starts the loading state, 2 shows the rows in listdata, 3 reports
	 * failure and finishes.
	 */
	public class CameraListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				btnBack.setVisibility(View.GONE);
				progressDialog = ProgressDialog.show(CameraListActivity.this,
						"Loading...", "Please wait...", true, false);
				break;
			// The adapter and click listener are rebuilt each time a level is shown; the "img" and
			// "name" keys fill camera_image and camera_name in each row.
			case 2:
				btnBack.setVisibility(View.VISIBLE);
				nodeName.setText(nName);
				progressDialog.dismiss();
				listView.setAdapter(new SimpleAdapter(
						CameraListActivity.this,
						listdata,
						R.layout.cameralist_item,
						new String[] {
								"img", "name" },
						new int[] { R.id.camera_image, R.id.camera_name }));

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The shared list is null after a failed fetch or after back at the root,
						// and clicks are ignored then.
						if (CameraListData.cameralist != null) {
							if (CameraListData.cameralist.get(position)
									.getType().equals("node")) {
								// Depth grows before the fetch, but the new level is pushed onto
								// list only when its fetch succeeds.
								count = count + 1;
								// The name is set before the fetch so the header shows it when
								// message 2 arrives. The level's own name is kept for back.
								nameList.add(nName);
								nName = CameraListData.cameralist.get(position).getNodeName();
								// Passes the current sessionID field, which a retry in an earlier
								// fetch may have replaced.
								mThread = new GetCameraListThread(
										CameraListData.cameralist.get(position)
												.getNodeID(),
										ownerName,
										sessionID,
										webAddress);
								mThread.start();
							} else if (CameraListData.cameralist.get(position)
									.getType().equals("camera")) {
								if (CameraListData.cameralist.get(position)
										.getnStatus() == 1) {
									// Only cameras with nStatus 1 open playback; the bundle
									// carries credentials, session, the camera's id, name and
									// server IP, and the row position.
									Intent intent = new Intent(
											CameraListActivity.this,
											PlayVideo.class);
									Bundle bundle = new Bundle();
									bundle.putString("username", username);
									bundle.putString("pwd", pwd);
									bundle.putString("serverAddress",
											serverAddress);
									bundle.putString(
											"cameraId",
											CameraListData.cameralist.get(
													position).getCameraID());
									bundle.putString(
											"cameraName",
											CameraListData.cameralist.get(
													position).getCameraName());
									bundle.putString(
											"serverIp",
											CameraListData.cameralist.get(
													position).getServerIP());
									bundle.putString("webAddress", webAddress);
									bundle.putString("sessionID", sessionID);
									bundle.putInt("position", position);
									intent.putExtras(bundle);
									startActivity(intent);
								} else {
									Toast.makeText(CameraListActivity.this,
											"摄像头不可用！", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
				break;
			// Reached when all retries fail: the activity closes after a toast.
			case 3:
				progressDialog.dismiss();
				Toast.makeText(CameraListActivity.this, "获取摄像头列表失败,请检查网络状态！",
						Toast.LENGTH_SHORT).show();
				CameraListActivity.this.finish();
				break;

			}
		}
	}

	/**
	 * Fetches one level for the given node and posts the result to mHandler; session is a field so
	 * a retry can swap in a new one.
	 */
	public class GetCameraListThread extends Thread {
		String tNodeId;
		String tOwnerName;
		String session;
		String tWebAddr;

		public GetCameraListThread(String t_nodeId, String t_ownerName,
				String t_session, String t_webAddr) {
			this.tNodeId = t_nodeId;
			this.tOwnerName = t_ownerName;
			this.session = t_session;
			this.tWebAddr = t_webAddr;
		}

		public void run() {
			CameraListData.cameralist = util.getCameraList(tNodeId, tOwnerName,
					session, tWebAddr);
			// A null result leads to a fresh login with the stored credentials and a refetch.
			if (CameraListData.cameralist == null) {
				int time = 0;
				// time counts failed attempts, whether the login or the refetch returned null.
				// Example: five failures in a row leave time at 5, the loop ends and message 3 is
				// posted; a success breaks out early.
				do {
					ResponseStatusBean rsBean = util.Login(webAddress, username, pwd);
					if (rsBean != null) {
						// Also stored in the activity field, so later fetches and PlayVideo get
						// the new session.
						sessionID = rsBean.getSessionID();
						session = sessionID;
						CameraListData.cameralist = util.getCameraList(tNodeId,
								tOwnerName, session, tWebAddr);
						if (CameraListData.cameralist != null) {
							// Mirrors the success path below: push the level, build listdata, then
							// post 2.
							list.add(CameraListData.cameralist);
							listdata = new ArrayList<HashMap<String, Object>>();
							for (int i = 0; i < CameraListData.cameralist.size(); i++) {
								if (CameraListData.cameralist.get(i).getType()
										.equals("node")) {
									if (CameraListData.cameralist.get(i)
											.getbActive() == 1) {
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("img", R.drawable.node);
										map.put(
												"name",
												CameraListData.cameralist
														.get(i).getNodeName());
										listdata.add(map);
									} else {
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("img", R.drawable.node_off);
										map.put(
												"name",
												CameraListData.cameralist
														.get(i).getNodeName());
										listdata.add(map);
									}
								} else if (CameraListData.cameralist.get(i)
										.getType().equals("camera")) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									if (CameraListData.cameralist.get(i)
											.getnStatus() == 1) {
										map.put("img", R.drawable.camera_on);
									} else {
										map.put("img", R.drawable.camera_off);
									}
									map.put("name", CameraListData.cameralist
											.get(i).getCameraName());
									listdata.add(map);
								}
							}
							mHandler.sendEmptyMessage(2);
							mThread = null;
							break;
						} else {
							time++;
						}
					} else {
						time++;
					}
				} while (time < 5);

				if (CameraListData.cameralist == null) {
					mHandler.sendEmptyMessage(3);
				}
			} else {

				// The first fetch succeeded, so the level is pushed for back to restore.
				list.add(CameraListData.cameralist);
				listdata = new ArrayList<HashMap<String, Object>>();
				// Example: a level with one node whose bActive is 1 and one camera whose nStatus
				// is 0 yields two rows, node then camera_off, in list order.
				for (int i = 0; i < CameraListData.cameralist.size(); i++) {
					if (CameraListData.cameralist.get(i).getType().equals(
							"node")) {
						if (CameraListData.cameralist.get(i).getbActive() == 1) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("img", R.drawable.node);
							map.put(
									"name",
									CameraListData.cameralist.get(i)
											.getNodeName());
							listdata.add(map);
						} else {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("img", R.drawable.node_off);
							map.put(
									"name",
									CameraListData.cameralist.get(i)
											.getNodeName());
							listdata.add(map);
						}
					} else if (CameraListData.cameralist.get(i).getType()
							.equals("camera")) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						if (CameraListData.cameralist.get(i).getnStatus() == 1) {
							map.put("img", R.drawable.camera_on);
						} else {
							map.put("img", R.drawable.camera_off);
						}
						map.put("name", CameraListData.cameralist.get(i)
								.getCameraName());
						listdata.add(map);
					}
				}
				// Posted only after listdata is complete, since the handler reads that field on
				// the main thread.
				mHandler.sendEmptyMessage(2);
				mThread = null;
			}

		}
	}

}
