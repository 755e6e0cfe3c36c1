/*
 * Shows the nodes of one web site as a list and opens CameraListActivity for the node the user
 * taps. init reads the login extras, posts message 1 to show a progress dialog and starts
 * GetNodeThread. That thread fetches the node list with the passed session, and if that returns
 * null it logs in again and retries up to five times. On success it fills listdata and shopTitle
 * and posts message 2 so the handler binds the list on the UI thread; message 3 closes the
 * activity. node, sessionID, shopTitle and listdata are written by the thread and read by the
 * handler only after message 2.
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

import me.cyvavan.bean.NodeBean;
import me.cyvavan.bean.ResponseStatusBean;
import me.cyvavan.bean.WebNodeBean;
import me.cyvavan.util.ConnectionUtil;

public class ShopListActivity extends Activity {
    private String username, pwd;
    private String serverAddress, webAddress, sessionID, shopTitle;
    private ListView shoplist;
    private TextView shopName;
    private Button back;
    /**
     * Item clicks index node.getWebNodeList() by adapter position, which lines up because listdata
     * gets one row per node in the same order, inactive nodes included.
     */
    private NodeBean node;
    private ProgressDialog progressDialog;
    ShopNodeHandler mHandler;
    GetNodeThread mThread;
    ConnectionUtil util;
    ArrayList<HashMap<String, Object>> listdata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shoplist);
        init();
    }

    /**
     * Expects the launching intent to carry extras; getExtras() returns null without them and the
     * next call would throw.
     */
    public void init() {
        Intent intent = this.getIntent();
        Bundle b = intent.getExtras();
        username = b.getString("username");
        pwd = b.getString("pwd");
        serverAddress = b.getString("serverAddress");
        webAddress = b.getString("webAddress");
        sessionID = b.getString("sessionID");
        shoplist = (ListView) findViewById(R.id.shoplist);
        shopName = (TextView) findViewById(R.id.shop_name);
        back = (Button) findViewById(R.id.shoplist_back);

        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        util = new ConnectionUtil();
        mHandler = new ShopNodeHandler();
        mThread = new GetNodeThread();
        // Message 1 is queued before the thread starts, so the handler shows the dialog before any
        // message 2 or 3 that dismisses it.
        mHandler.sendEmptyMessage(1);
        mThread.start();
    }

    // SessionID失效尝试重新登陆
    public class GetNodeThread extends Thread {
        public void run() {
            // The first attempt reuses the session passed in; a null result sends control into the
            // re-login loop.
            node = util.getNodeList(webAddress, sessionID);
            if (node == null) {
                // Each pass logs in afresh and refetches: times runs 0 to 4, so after the fifth
                // failure it equals 5 and the loop stops with node still null.
                int times = 0;
                do {
                    ResponseStatusBean rsBean = util.Login(webAddress,
                            username, pwd);
                    if (rsBean != null) {
                        // The refreshed session is kept in the field, so later item clicks pass it
                        // on rather than the expired one.
                        sessionID = rsBean.getSessionID();
                        node = util.getNodeList(webAddress, sessionID);
                        if (node != null) {
                            shopTitle = node.getWebName();
                            listdata = new ArrayList<HashMap<String, Object>>();
                            for (int i = 0; i < node.getWebNodeList().size(); i++) {
                                // An active flag of 1 picks the node icon and any other value
                                // picks node_off, but both branches add a row.
                                if (node.getWebNodeList().get(i).getbActive() == 1) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("img", R.drawable.node);
                                    map.put("name", node.getWebNodeList().get(i)
                                            .getWebName());
                                    listdata.add(map);
                                } else {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("img", R.drawable.node_off);
                                    map.put("name", node.getWebNodeList().get(i)
                                            .getWebName());
                                    listdata.add(map);
                                }

                            }
                            // Posted only after listdata is fully built, since the handler hands
                            // it straight to the adapter.
                            mHandler.sendEmptyMessage(2);
                            // Leaves the retry loop at once on success, so no further logins are
                            // tried.
                            break;
                        }
                    }
                    times++;
                } while (node == null && times != 5);
                if (node == null) {
                    mHandler.sendEmptyMessage(3);
                }
            } else {

                // Same row building as the retry path, used when the passed session still works.
                shopTitle = node.getWebName();
                listdata = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < node.getWebNodeList().size(); i++) {
                    if (node.getWebNodeList().get(i).getbActive() == 1) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("img", R.drawable.node);
                        map.put("name", node.getWebNodeList().get(i)
                                .getWebName());
                        listdata.add(map);
                    } else {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("img", R.drawable.node_off);
                        map.put("name", node.getWebNodeList().get(i)
                                .getWebName());
                        listdata.add(map);
                    }

                }
                mHandler.sendEmptyMessage(2);
            }
        }
    }

    // 界面更新处理
    class ShopNodeHandler extends Handler {

        /**
         * Created in init on the UI thread, so this runs on the main looper and may touch views
         * that the worker thread may not.
         */
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                // The back button stays hidden while loading and reappears in case 2.
                back.setVisibility(View.GONE);
                progressDialog = ProgressDialog.show(ShopListActivity.this,
                        "Loading...", "Please wait...", true, false);
                break;
            case 2:
                back.setVisibility(View.VISIBLE);
                shopName.setText(shopTitle);
                progressDialog.dismiss();
                // SimpleAdapter maps each row's "img" to shop_image and "name" to shop_name.
                shoplist.setAdapter(new SimpleAdapter(ShopListActivity.this,
                        listdata, R.layout.shoplist_item, new String[] { "img",
                                "name" }, new int[] { R.id.shop_image,
                                R.id.shop_name }));
                shoplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Forwards the credentials and current session plus the tapped node's ID,
                        // club name and web name to the camera list.
                        Intent intent = new Intent(ShopListActivity.this,
                                CameraListActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("username", username);
                        bundle.putString("pwd", pwd);
                        bundle.putString("serverAddress", serverAddress);
                        bundle.putString("webAddress", webAddress);
                        bundle.putString("sessionID", sessionID);
                        bundle.putString("nodeID", node.getWebNodeList()
                                .get(position).getWebID());

                        bundle.putString("ownerName", node.getWebNodeList()
                                .get(position).getClubName());

                        bundle.putString("nodeName", node.getWebNodeList()
                                .get(position).getWebName());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                break;
            // Failure path taken after five failed logins: drops the dialog and closes the screen.
            case 3:
                progressDialog.dismiss();
                Toast.makeText(ShopListActivity.this, "", Toast.LENGTH_SHORT)
                        .show();
                finish();
                break;
            default:
                break;
            }
        }

    }
}
