/*
 * Shows the cameras under one node. init reads the login and node details from the launching
 * Intent, shows a progress dialog through handler message 1, and starts a thread that fetches the
 * list with ConnectionUtil.getCameraList. On a list, the thread appends it to the static nodeList
 * and posts message 2, which dismisses the dialog and binds a NodeAdapter over nodeList index 0.
 * On null it posts message 3, which shows an error toast and finishes the activity. Tapping a
 * camera whose nStatus is 1 opens ShowVideo with the credentials and camera details. The back
 * button stays hidden until loading succeeds.
 */
package me.cyvavan.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.cyvavan.bean.CameraNodeBean;
import me.cyvavan.util.ConnectionUtil;

public class CameraActivity extends Activity {
	private ListView listView;
	/**
	 * Counts successful fetches; init resets it to 0 and the thread adds one per list.
	 */
	private int level;
	/**
	 * Public and static, so every instance shares it; init replaces it with an empty list, and
	 * both the click handler and the adapter read only index 0.
	 */
	public static ArrayList<ArrayList<CameraNodeBean>> nodeList;
	private CameraListHandler mHandler;
	private GetCameraListThread mThread;
	private NodeAdapter nAdapter;
	private ProgressDialog progressDialog;
	private Button btnBack;
	private TextView nodeName;
	private ConnectionUtil util;
	private String username;
	private String pwd;
	private String serverAddress;
	private String webAddress;
	private String sessionID;
	private String nodeID;
	private String ownerName;
	private String nName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameralist);
		System.out
				.println("CameraListActivity !!!!!!!!!!!!!!!!!!!!!!!!!! onCreate");
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out
				.println("CameraListActivity !!!!!!!!!!!!!!!!!!!!!!!!!! onPause");

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out
				.println("CameraListActivity !!!!!!!!!!!!!!!!!!!!!!!!!! onRestart");
		// Message 2 builds the adapter once index 0 is filled; before that there is nothing to
		// refresh, and message 2 still shows the list when it comes.
		if (nAdapter != null) {
			nAdapter.setNodeData(nodeList.get(0));
			nAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out
				.println("CameraListActivity !!!!!!!!!!!!!!!!!!!!!!!!!! onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out
				.println("CameraListActivity !!!!!!!!!!!!!!!!!!!!!!!!!! onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out
				.println("CameraListActivity !!!!!!!!!!!!!!!!!!!!!!!!!! onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out
				.println("CameraListActivity !!!!!!!!!!!!!!!!!!!!!!!!!! onDestroy");
	}

	/**
	 * Needs the launching Intent to carry extras, because getExtras returns null when there are
	 * none and the first getString would then throw.
	 */
	public void init() {
		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		username = b.getString("username");
		pwd = b.getString("pwd");
		serverAddress = b.getString("serverAddress");
		webAddress = b.getString("webAddress");
		sessionID = b.getString("sessionID");
		nodeID = b.getString("nodeID");
		ownerName = b.getString("ownerName");
		nName = b.getString("nodeName");
		listView = (ListView) findViewById(R.id.cameralist);
		setItemClick();
		btnBack = (Button) findViewById(R.id.backto_shoplist);
		nodeName = (TextView) findViewById(R.id.node_name);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		level = 0;
		// Must be reset before the thread starts, since the thread appends its result here.
		nodeList = new ArrayList<ArrayList<CameraNodeBean>>();

		util = new ConnectionUtil();
		mHandler = new CameraListHandler();
		// Sent before the thread starts, so message 1 is queued ahead of 2 or 3 and progressDialog
		// exists before either dismisses it.
		mHandler.sendEmptyMessage(1);
		// Guards against starting a second fetch if init runs again on the same instance.
		if (mThread == null) {
			mThread = new GetCameraListThread(nodeID, ownerName, sessionID,
					webAddress);
			mThread.start();
		}

	}

	public void setItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The tap position indexes the same list the adapter shows, so row and bean match.
				CameraNodeBean cnBean = nodeList.get(0).get(pos);
				// Only an nStatus of 1 opens the video; any other value just shows a toast.
				if (cnBean.getnStatus() == 1) {
					Intent intent = new Intent(CameraActivity.this,
							ShowVideo.class);
					Bundle bundle = new Bundle();
					bundle.putString("username", username);
					bundle.putString("pwd", pwd);
					bundle.putString("serverAddress", serverAddress);
					bundle.putString("cameraId", cnBean.getCameraID());
					bundle.putString("cameraName", cnBean.getCameraName());
					bundle.putString("serverIp", cnBean.getServerIP());
					bundle.putString("webAddress", webAddress);
					bundle.putString("sessionID", sessionID);
					bundle.putInt("position", pos);
					intent.putExtras(bundle);
					CameraActivity.this.startActivity(intent);
				} else {
					Toast.makeText(CameraActivity.this, "摄像头不可用！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Created in init on the main thread, so its messages run there and may touch views. Message 1
	 * shows the dialog, message 2 binds the list, and message 3 reports failure.
	 */
	public class CameraListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				btnBack.setVisibility(View.GONE);
				progressDialog = ProgressDialog.show(CameraActivity.this,
						"Loading...", "Please wait...", true, false);
				break;
			case 2:
				btnBack.setVisibility(View.VISIBLE);
				nodeName.setText(nName);
				progressDialog.dismiss();
				// Each message 2 builds a fresh adapter over index 0; onRestart later reuses this
				// one.
				nAdapter = new NodeAdapter(CameraActivity.this,
						nodeList.get(0));
				listView.setAdapter(nAdapter);
				break;
			case 3:
				progressDialog.dismiss();
				Toast.makeText(CameraActivity.this, "获取摄像头列表失败,请检查网络状态！", Toast.LENGTH_SHORT)
						.show();
				// Closes the screen, since there is nothing to show without a list.
				CameraActivity.this.finish();
				break;
		
			}
		}
	}

	/**
	 * Copies its arguments at construction and runs the network call off the main thread, handing
	 * the outcome back only through mHandler.
	 */
	public class GetCameraListThread extends Thread {
		private String nId;
		private String sId;
		private String oName;
		private String sAddr;

		public GetCameraListThread(String noId, String owName, String seId,
				String seAddr) {
			this.nId = noId;
			this.oName = owName;
			this.sId = seId;
			this.sAddr = seAddr;
		}

		public void run() {
			ArrayList<CameraNodeBean> cameraList = util.getCameraList(nId,
					oName, sId, sAddr);
			if (cameraList != null)
			{
				// Added before message 2 is sent, so the handler finds index 0 filled.
				nodeList.add(cameraList);
				level++;
				mHandler.sendEmptyMessage(2);
			}
			else
			{
				mHandler.sendEmptyMessage(3);
			}
		
		}
	}

	public class NodeAdapter extends BaseAdapter {

		private ArrayList<CameraNodeBean> cameraList;
		private Context mContext;
		private LayoutInflater inflater;

		public NodeAdapter(Context context,ArrayList<CameraNodeBean> nList) {
			this.mContext = context;
			this.cameraList = nList;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Only swaps the list; the caller must call notifyDataSetChanged, as onRestart does.
		 */
		public void setNodeData(ArrayList<CameraNodeBean> nList) {
			this.cameraList = nList;
		}

		@Override
		public int getCount() {
			return cameraList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches a row only when no recycled view is offered; otherwise it reuses
			// the holder stored in the tag.
			if (convertView == null) {
				
					convertView = inflater.inflate(R.layout.cameralist_item,
							null);
					holder = new ViewHolder();
					holder.imageView = (ImageView) convertView
							.findViewById(R.id.camera_image);
					holder.tView = (TextView) convertView
							.findViewById(R.id.camera_name);
					convertView.setTag(holder);
	
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder != null) {
				CameraNodeBean node = cameraList.get(pos);
						// The type picks the icon set and which name field is shown. A bActive of
						// 1 shows the on icon and 0 the off icon. Any other value, or any other
						// type, sets nothing, so a recycled row keeps its earlier contents.
						if (node.getType().equals("node")) {
							if (node.getbActive() == 1) {
								holder.imageView
										.setImageResource(R.drawable.node);
							} else if (node.getbActive() == 0) {
								holder.imageView
										.setImageResource(R.drawable.node_off);
							}
							holder.tView.setText(node.getNodeName());
						} 
						else if (node.getType().equals("camera")) {
							if (node.getbActive() == 1) {
								holder.imageView
										.setImageResource(R.drawable.camera_on);
							} else if (node.getbActive() == 0) {
								holder.imageView
										.setImageResource(R.drawable.camera_off);
							}
							holder.tView.setText(node.getCameraName());
						}
					}
				
			
			return convertView;
		}

		/**
		 * Holds one row's two child views, so findViewById runs once per inflated row instead of
		 * on every bind.
		 */
		public class ViewHolder {
			ImageView imageView;
			TextView tView;
		}
	}

}
