/*
 * Shows a device tree for the logged-in session and opens video playback for cameras picked from
 * it. On creation it reads the session data from the launching intent and shows a loading dialog.
 * It then fetches the root nodes on a background thread, which reports back through a Handler that
 * fills the tree or closes the screen. Tapping an expandable node fetches its children on another
 * thread and inserts them on the UI thread. Tapping an online last-level item fills the shared
 * static camera list and starts playback with the chosen camera's details.
 */
package me.cyvavan.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.cyvavan.bean.RootNodeInfo;
import me.cyvavan.tree.TreeElement;
import me.cyvavan.tree.TreeView;
import me.cyvavan.tree.TreeViewAdapter;
import me.cyvavan.util.CustomerHttpClient;

public class TreeActivity extends Activity {
	
	private String username;
	private String pwd;
	private String serverAddress;
	private String webAddress;
	private String sessionID;
	/** 服务器的根节点信息 */
	private RootNodeInfo rootNodeInfo;
	/** 加载对话框  */
	private ProgressDialog progressDialog;
	/** 返回按钮  */
	private Button treeBack;
	/** 网络请求客户端  */
	private CustomerHttpClient chClient;
	/** 俱乐部名称  */
	private TextView clubText;
	/** 设备树形结构控件  */
	private TreeView treeView;
	/** 设备树的根节点  */
	private List<TreeElement> rootElements;
	/** 获取根节点的线程  */
	private GetRootThread grThread;
	/**
	 * Created in init on the main thread, so every message it handles, including those sent from
	 * the root-loading thread, runs on the main thread.
	 */
	private TreeHandler tHandler;
	/**
	 * Message codes handled by TreeHandler: show the dialog, root load succeeded, root load
	 * failed.
	 */
	private static final int PROGRESS_ON = 0x01;
	private static final int GETROOTSUCCESS = 0x02;
	private static final int GETROOTFAIL = 0x03;

	/** 局部摄像列表*/
	public static List<TreeElement> cameraList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tree);
		init();
	}
	
	/**
	 * Runs once from onCreate; the views must be found before setCallBackFunction registers
	 * listeners on treeView.
	 */
	public void init(){
		getIntentData();
		chClient = CustomerHttpClient.getInstance();
		treeView = (TreeView) findViewById(R.id.treeView);
		treeBack = (Button)findViewById(R.id.tree_back);
		clubText = (TextView)findViewById(R.id.club_name);
		treeBack.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setCallBackFunction();
		tHandler = new TreeHandler();
		// Queued before the thread starts, so the dialog is created before either result message
		// is handled and the dismiss calls find it non-null.
		tHandler.sendEmptyMessage(PROGRESS_ON);
		// The thread clears this field when it ends, so only one root load runs at a time.
		if(grThread == null){
			grThread = new GetRootThread();
			grThread.start();
		}
	}

	public void setCallBackFunction(){
		TreeView.LastLevelItemClickListener itemClickCallBack = new TreeView.LastLevelItemClickListener()
		{
			@Override
			public void onLastLevelItemClick(int position, TreeViewAdapter adapter)
			{
				TreeElement element = (TreeElement) adapter.getItem(position);
				if(element.getbActive() > 0) {
					// 设备在线
					if(cameraList == null)
						cameraList = new ArrayList<TreeElement>();
					else
						cameraList.clear();
					// getCameraList fills cameraList and returns the index of the tapped element's
					// camera in it; that index is used directly below, so it must fall inside the
					// list.
					int cPosition = treeView.getCameraList(cameraList, element);
					Intent intent = new Intent(TreeActivity.this, PlayVideo.class);
					Bundle bundle = new Bundle();
					bundle.putString("cameraId", cameraList.get(cPosition).getCameraID());
					bundle.putString("cameraName", cameraList.get(cPosition).getCameraName());
					bundle.putString("serverIp", cameraList.get(cPosition).getServerIP());
					bundle.putInt("position", cPosition);
					// The session ID and web address pass through unchanged from the intent that
					// opened this screen.
					bundle.putString("sessionID", sessionID);
					bundle.putString("webAddress", webAddress);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), "摄像头已离线", Toast.LENGTH_SHORT).show();
				}
			}
		};

		treeView.setLastLevelItemClickCallBack(itemClickCallBack);

		TreeView.AddItemClickListener addItemClickCallBack = new TreeView.AddItemClickListener() {

			@Override
			public void onAddItemClick(int position, final TreeViewAdapter adapter) {
			    System.out.println("addItemClickCallBack!!");
				final TreeElement element = (TreeElement) adapter.getItem(position);
				// The request runs off the main thread, and its answer is handled back on it.
				new Thread() {
					@Override
					public void run() {
						final List<TreeElement> tempElements = chClient.getChildElements(element.getNodeID(),
								element.getClubName(), element.getLevel());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(tempElements != null) {
									// The rows go under the node wherever it is now, and only while it is
									// still open.
									int index = -1;
									// Matches by identity rather than equals, because rows may
									// have moved or been removed while the request ran; if the
									// node is gone, index stays -1 and nothing is added.
									for (int i = 0; i < adapter.getCount(); i++) {
										if (adapter.getItem(i) == element) {
											index = i;
										}
									}
									if (index >= 0 && element.isFold()) {
										System.out.println("添加数据！");
										treeView.addData(TreeActivity.this, tempElements, index);
										adapter.notifyDataSetChanged();
									}
								}
								else {
									System.out.println("获取子节点数据失败！");
									Toast.makeText(getApplicationContext(), "获取子节点数据失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}.start();
			}
		};
		treeView.setAddItemClickCallBack(addItemClickCallBack);
	}
	/** 获取传递数据  */
	public void getIntentData(){
	    // Assumes the launching intent carries extras with these keys; any missing key is stored
	    // as null.
	    Intent intent = getIntent();
        Bundle b = intent.getExtras();
        username = b.getString("username");
        pwd = b.getString("pwd");
        serverAddress = b.getString("serverAddress");
        webAddress = b.getString("webAddress");
        sessionID = b.getString("sessionID");
	}
	
	public class GetRootThread extends Thread{
        @Override
        public void run() {
            // A fresh object on each load; the handler later reads the web name from it for the
            // club title.
            rootNodeInfo = new RootNodeInfo();
            // 获取设备树根节点
            rootElements = chClient.getRootNode(rootNodeInfo);
            if(rootElements == null) {
                System.out.println("获取根节点数据失败！");
                tHandler.sendEmptyMessage(GETROOTFAIL);
            } else {
                tHandler.sendEmptyMessage(GETROOTSUCCESS);
            }
            // Cleared last, after the result has been posted, so that a later call to init can
            // start a new load.
            grThread = null;
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loading dialog goes with the screen, so that its window is not leaked.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public class TreeHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case PROGRESS_ON :
			    // Indeterminate and not cancelable, so the user waits until a result message
			    // dismisses it.
			    progressDialog = ProgressDialog.show(TreeActivity.this, "Loading...",  
                        "Please wait...", true, false);
			    break;
			case GETROOTSUCCESS :
			    progressDialog.dismiss();
				treeView.initData(TreeActivity.this, rootElements);
				// Set only after initData, and only on success, so the title never shows for a
				// tree that failed to load.
				clubText.setText(rootNodeInfo.getWebName());
				break;
			case GETROOTFAIL :
			    progressDialog.dismiss();
			    Toast.makeText(TreeActivity.this,"获取根节点数据失败！", Toast.LENGTH_SHORT).show();
			    // Finishing leads to onDestroy, which dismisses the dialog again; this is harmless
			    // because it is already gone.
			    TreeActivity.this.finish();
				break;
			default :
				break;
			}
		}
	}
}
