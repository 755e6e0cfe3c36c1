/*
 * Shows a live camera stream and sends pan, tilt and zoom commands for the chosen camera. init
 * reads the connection details from the launching intent and starts a ShowVideoThread. That thread
 * asks ConnectionUtil for a forwarding server, opens a TcpSocket, waits for the frame size, then
 * decodes frames with X264Com and posts each one as a Bitmap to MyHandler on the UI thread. The
 * volatile isEnd flag is shared by both threads: release() sets it, joins the worker and frees the
 * decoder, and startThread() goes through release() before streaming another camera. Touch
 * listeners send PTZ commands at the speed in cameraRev, and a horizontal swipe on the picture
 * switches to a neighbouring camera in CameraListData.
 */
package me.cyvavan.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import me.cyvavan.bean.VideoServerBean;
import me.cyvavan.util.CameraListData;
import me.cyvavan.util.ConnectionUtil;
import me.cyvavan.vplayer.TcpSocket;
import me.cyvavan.vplayer.X264Com;

public class VideoPlayActivity extends Activity {
	private Button btn_back;
	private String username;
	private String pwd;
	private String serverAddress;
	private String serverIP;
	private String cameraId;
	private String cameraName;
	private String webAddress;
	private String sessionID;
	private ImageView videoImage;
	private ImageView iv_up, iv_down, iv_left, iv_right, iv_minus, iv_plus,
			iv_zoom_in, iv_zoom_out;
	private TextView tv_cameraName;
	private TextView tv_reading, tv_rev;
	/**
	 * Kept between 0 and 64 by the plus and minus buttons; 32 is shown as 0%, so 0 reads as -100%
	 * and 64 as +100%.
	 */
	private int cameraRev;// 摄像头转速
	private int cameraRevValue;
	private String cameraRevText;
	private ProgressDialog progressDialog;// 读取中
	ConnectionUtil util;
	VideoServerBean videoServer;
	ShowVideoThread svThread = null;
	MyHandler handler;

	X264Com x264 = new X264Com();
	boolean f_x264 = false;
	/**
	 * Written by the UI thread and read by the worker's loops, so it is volatile; true tells run()
	 * to stop.
	 */
	volatile Boolean isEnd;
	Object exitLock = new Object();
	/**
	 * Index into CameraListData.cameralist of the camera now shown; Fling moves it and startThread
	 * reads it.
	 */
	int position;
	/**
	 * width and height are parallel tables indexed by the same codeSize; keep their lengths and
	 * order matched.
	 */
	int[] width = { 160, 176, 320, 352, 640, 720, 720 };
	int[] height = { 120, 144, 240, 288, 480, 288, 576 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplay);
		init();
	}

	/**
	 * Expects the intent to carry extras; getExtras() is dereferenced with no check. The handler
	 * is created here, on the UI thread, before message 5 is posted to show the loading state.
	 */
	public void init() {
		cameraRev = 32;// 初始转速
		cameraRevText = "转速：0%";// 初始转速显示
		iv_up = (ImageView) findViewById(R.id.iv_up);
		iv_down = (ImageView) findViewById(R.id.iv_down);
		iv_left = (ImageView) findViewById(R.id.iv_left);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		iv_zoom_in = (ImageView) findViewById(R.id.iv_zoom_in);
		iv_zoom_out = (ImageView) findViewById(R.id.iv_zoom_out);
		iv_plus = (ImageView) findViewById(R.id.iv_plus);
		iv_minus = (ImageView) findViewById(R.id.iv_minus);
		tv_rev = (TextView) findViewById(R.id.tv_zhuansu);
		videoImage = (ImageView) findViewById(R.id.video_image);
		tv_cameraName = (TextView) this.findViewById(R.id.tv_cameraName);
		tv_reading = (TextView) this.findViewById(R.id.tv_reading);
		btn_back = (Button) findViewById(R.id.btn_back);
		setOnClick();
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		username = b.getString("username");
		pwd = b.getString("pwd");
		serverAddress = b.getString("serverAddress");
		cameraId = b.getString("cameraId");
		cameraName = b.getString("cameraName");
		webAddress = b.getString("webAddress");
		sessionID = b.getString("sessionID");
		serverIP = b.getString("serverIp");
		position = b.getInt("position");

		util = new ConnectionUtil();
		handler = new MyHandler();
		handler.sendEmptyMessage(5);
		// On first creation svThread is still null, so exactly one worker is started here.
		if (svThread == null) {
			isEnd = false;
			svThread = new ShowVideoThread(cameraId, serverIP, sessionID,
					webAddress, cameraName);
			svThread.start();
		}
	}

	public void setOnClick() {
		videoImage.setOnTouchListener(new MyIVVideoImageListener());
		btn_back.setOnClickListener(new MyIVBackListener());
		iv_up.setOnTouchListener(new MyIVUpListener());
		iv_down.setOnTouchListener(new MyIVDownListener());
		iv_left.setOnTouchListener(new MyIVLeftListener());
		iv_right.setOnTouchListener(new MyIVRightListener());
		iv_plus.setOnClickListener(new MyIVPlusListener());
		iv_minus.setOnClickListener(new MyIVMinusListener());
		iv_zoom_in.setOnTouchListener(new MyIVZoomInListener());
		iv_zoom_out.setOnTouchListener(new MyIVZoomOutListener());

	}

	// 线程创建函数
	public void startThread() {
		// Only position is carried over from Fling; the camera's id, server and name are looked up
		// again from the shared list.
		cameraId = CameraListData.cameralist.get(position).getCameraID();
		serverIP = CameraListData.cameralist.get(position).getServerIP();
		cameraName = CameraListData.cameralist.get(position).getCameraName();
		// Must come before isEnd is reset: release() sets isEnd to true and waits for the old
		// thread, and setting it false first would leave that thread running alongside the new
		// one.
		release();
		handler.sendEmptyMessage(5);
		isEnd = false;
		svThread = new ShowVideoThread(cameraId, serverIP, sessionID,
				webAddress, cameraName);
		svThread.start();
	}

	// 手指滑动换屏
	public void Fling(int dest) {
		// With one camera a swipe does nothing. dest 1 goes to the next camera and dest 0 to the
		// previous one, wrapping at both ends: with three cameras at position 2, dest 1 gives
		// position 0. position changes even when that camera's status is not 1; a new stream
		// starts only when it is 1.
		if (CameraListData.cameralist.size() == 1) {
		} else if (dest == 1) {

			if (position == CameraListData.cameralist.size() - 1) {
				position = 0;
				if (CameraListData.cameralist.get(position).getnStatus() == 1) {
					startThread();
				}
			} else {
				position = position + 1;
				if (CameraListData.cameralist.get(position).getnStatus() == 1) {
					startThread();
				}
			}
		} else if (dest == 0) {
			if (position == 0) {
				position = CameraListData.cameralist.size() - 1;
				if (CameraListData.cameralist.get(position).getnStatus() == 1) {
					startThread();
				}
			} else {
				position = position - 1;
				if (CameraListData.cameralist.get(position).getnStatus() == 1) {
					startThread();
				}

			}
		}
	}

	// 设置摄像头转速
	public void setcameraRevPercent() {
		// Maps 0..64 onto -100%..+100%; for example, 36 gives (36-32)/32*100 = 12.5, shown as
		// "+12.5%".
		float cameraRevPercent = (cameraRev - 32.0F) / 32.0F * 100.0F;
		String sign = "";
		if (cameraRev > 32) {
			sign = "+";
		}
		// Steps of 8 are whole multiples of 25%, so the value is cut to an int; for example, 40
		// shows as "+25%" rather than "+25.0%".
		if ((cameraRev % 8) == 0) {
			cameraRevText = "转速:" + sign + (int) cameraRevPercent + "%";
		} else {
			cameraRevText = "转速:" + sign + cameraRevPercent + "%";
		}
	}

	/**
	 * Setting isEnd stops the loop in run(). The decoder is released only after that thread has
	 * ended, so decode() is no longer running when x264 is freed.
	 */
	public void release() { // 释放资源
		try {
			// If the stream has already ended, for example through message 3 or 4, there is no
			// thread to join, but the decoder is still released.
			if (!isEnd) {
				isEnd = true;
				ShowVideoThread thread = svThread;
				if (thread != null) {
					thread.join();
				}
			}
			x264.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// 返回事件
	class MyIVBackListener implements OnClickListener {

		public void onClick(View v) {
			finish();
		}

	}

	// 上移动按钮
	class MyIVUpListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Direction code 1 on finger down and 0 on finger up, both at the current speed.
				// Returning true consumes ACTION_DOWN, which is what lets this listener receive
				// the matching ACTION_UP. The other three direction listeners work the same way
				// with codes 2, 3 and 4.
				util.PTZControl(webAddress, cameraId, 7, 1, cameraRev,
						sessionID);
				break;
			case MotionEvent.ACTION_UP:
				util.PTZControl(webAddress, cameraId, 7, 0, cameraRev,
						sessionID);
				break;
			}
			return true;
		}

	}

	// 下移动按钮
	class MyIVDownListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				util.PTZControl(webAddress, cameraId, 7, 2, cameraRev,
						sessionID);
				break;
			case MotionEvent.ACTION_UP:
				util.PTZControl(webAddress, cameraId, 7, 0, cameraRev,
						sessionID);
				break;
			}
			return true;
		}

	}

	// 左移动按钮
	class MyIVLeftListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				util.PTZControl(webAddress, cameraId, 7, 3, cameraRev,
						sessionID);
				break;
			case MotionEvent.ACTION_UP:
				util.PTZControl(webAddress, cameraId, 7, 0, cameraRev,
						sessionID);
				break;
			}
			return true;
		}

	}

	// 右移动按钮
	class MyIVRightListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				util.PTZControl(webAddress, cameraId, 7, 4, cameraRev,
						sessionID);
				break;
			case MotionEvent.ACTION_UP:
				util.PTZControl(webAddress, cameraId, 7, 0, cameraRev,
						sessionID);
				break;
			}
			return true;
		}

	}

	// 摄像头增加转速按钮
	class MyIVPlusListener implements OnClickListener {

		public void onClick(View v) {
			// Steps of 4 give 16 steps across the 0..64 range; the value is clamped at the top,
			// and the label is rebuilt here and then shown through message 6 on the handler.
			cameraRev = cameraRev + 4;
			if (cameraRev > 64) {
				cameraRev = 64;// 转速最大为64
			}
			setcameraRevPercent();
			handler.sendEmptyMessage(6);
		}

	}

	// 摄像头减小转速按钮
	class MyIVMinusListener implements OnClickListener {

		public void onClick(View v) {
			// Clamped at 0, which is shown as -100%.
			cameraRev = cameraRev - 4;
			if (cameraRev < 0) {
				cameraRev = 0;
			}
			setcameraRevPercent();
			handler.sendEmptyMessage(6);
		}

	}

	// 焦距拉长按钮
	class MyIVZoomInListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			// cameraRev can reach 64, but zoom commands are sent with at most 63; the field itself
			// is left unchanged.
			int cameraRevValue = cameraRev;
			if (cameraRevValue > 63) {
				cameraRevValue = 63;// 焦距控制最大转速为63
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				util.PTZControlZoom(webAddress, cameraId, 4, 1,
						cameraRevValue, sessionID);
				break;
			case MotionEvent.ACTION_UP:
				util.PTZControlZoom(webAddress, cameraId, 4, 0,
						cameraRevValue, sessionID);
				break;
			}
			return true;
		}

	}

	// 焦距拉近按钮
	class MyIVZoomOutListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			int cameraRevValue = cameraRev;
			if (cameraRevValue > 63) {
				cameraRevValue = 63;// 焦距控制最大转速为63
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Zoom-out sends code 2 where zoom-in sends 1, and 0 on release, like the move
				// buttons.
				util.PTZControlZoom(webAddress, cameraId, 4, 2,
						cameraRevValue, sessionID);
				break;
			case MotionEvent.ACTION_UP:
				util.PTZControlZoom(webAddress, cameraId, 4, 0,
						cameraRevValue, sessionID);
				break;
			}
			return true;
		}

	}

	/**
	 * Runs on the UI thread and is the only place the worker's results touch views: 1 shows a
	 * decoded frame, 3 and 4 report failure and close the screen, 5 shows the loading state and 6
	 * refreshes the speed label. Any other code, such as the 2 the worker sends on exit, falls to
	 * default.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				tv_reading.setVisibility(View.GONE);
				videoImage.setVisibility(View.VISIBLE);
				videoImage.setImageBitmap((Bitmap) msg.obj);
				break;

			case 3:
				// Marks the stream as ended so a later release() does not wait for a thread.
				isEnd = true;
				svThread = null;
				tv_reading.setVisibility(View.GONE);
				Toast.makeText(VideoPlayActivity.this, "连接转发服务器失败！", Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case 4:
				tv_reading.setVisibility(View.GONE);
				// The stream is already finished here, so isEnd is set and svThread cleared to
				// keep release() from joining it.
				isEnd = true;
				svThread = null;
				Toast.makeText(VideoPlayActivity.this, "转发服务器错误！", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 5:
				tv_cameraName.setText(cameraName);
				videoImage.setVisibility(View.GONE);
				tv_reading.setVisibility(View.VISIBLE);// 正在读取显示
				tv_rev.setText(cameraRevText);// 初始转速
				break;
			case 6:
				tv_rev.setText(cameraRevText);// 设置转速
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Each stream has its own instance; codeSize is the index into width and height that the
	 * stream reports, and s is the socket that only this thread closes.
	 */
	class ShowVideoThread extends Thread {
		private String tServerIp;
		private String tIp;
		private int tPort;
		private String tCameraId;
		private String tSessionId;
		private String tWebAddress;
		private String tCameraName;
		TcpSocket s;
		int codeSize = 0;

		public ShowVideoThread(String cameraId, String ServerIP,
				String SessionId, String webAddress, String cameraName) {
			this.tCameraId = cameraId;
			this.tServerIp = ServerIP;
			this.tWebAddress = webAddress;
			this.tCameraName = cameraName;
		}

		/**
		 * The server lookup, the connection and the wait for the frame size run here, on this
		 * thread, so the UI thread is never blocked by them.
		 */
		@Override
		public void run() {
			// Uses the activity's sessionID field, not a constructor argument, for the server
			// lookup.
			videoServer = util.getVideoServer(tCameraId, tServerIp, sessionID,
					tWebAddress, tCameraName);
			if (videoServer == null) {
				handler.sendEmptyMessage(4);
				return;
			}
			this.tIp = videoServer.getAddress();
			this.tPort = videoServer.getPort();
			s = new TcpSocket(this.tIp, this.tPort, tCameraId, tServerIp,
					sessionID, tWebAddress);
			// A connection that fails to open posts message 3, which shows a connection error and
			// finishes the activity.
			if (!s.init()) {
				handler.sendEmptyMessage(3);
				return;
			}
			Boolean bGet = false;
			// Polls getSize() with no pause until the stream reports its size or release() sets
			// isEnd. codeSize is then used as an index into width and height, so it must be 0 to 6.
			while (!bGet && !isEnd) { // 等待初始化时候
				int[] size = s.getSize();
				if (size != null) {
					codeSize = size[0];
					f_x264 = (VideoPlayActivity.this.x264.init(
							width[codeSize], height[codeSize]) == 1);
					// If the decoder cannot start, run() returns before the frame loop.
					if (!f_x264) {
						System.out.println("初始化解码器失败");
						s.close();
						return;
					}
					bGet = true;
				}
			}
			try {
				while (!isEnd) {
					byte byteBuffer[] = s.getData();
					if (byteBuffer != null) {
						byte decoded[] = x264
								.decode(byteBuffer, byteBuffer.length - 3);
						if (decoded != null)
							if (decoded.length == width[codeSize]
									* height[codeSize] * 3) {
								int[] pixels = getPixelsFromByte(decoded,
										width[codeSize], height[codeSize]);
								Bitmap bmp = Bitmap.createBitmap(pixels,
										width[codeSize], height[codeSize],
										Bitmap.Config.ARGB_8888);
								Message msg = handler.obtainMessage(1, bmp); // 也可以用.sendToTarget()
								handler.sendMessage(msg);
							}
					}
					// Sleeps 10 ms between reads; an interrupt here is caught below like any other
					// exception, which ends the loop with isEnd still false.
					sleep(10);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The socket is closed before the thread ends, so release() returns only after the
			// connection is gone.
			s.close();
			svThread = null;
			handler.sendEmptyMessage(2);
			// Wakes any thread waiting on exitLock once the socket is closed.
			synchronized (exitLock) {
				exitLock.notifyAll();
			}
			// Only an exception ends the loop without isEnd: message 4 shows the error.
			if (!isEnd) {
				handler.sendEmptyMessage(4);
			}
		}

	}

	/**
	 * Expects b to hold width*height pixels of 3 bytes each in B, G, R order, with rows stored
	 * bottom-up. Output row i is read from input row height-1-i; with height 240, row 0 comes from
	 * row 239. Each pixel is packed as opaque ARGB, for example B=0x10, G=0x20, R=0x30 gives
	 * 0xff302010.
	 */
	public int[] getPixelsFromByte(byte[] b, int width, int height) {

		int[] pixels = new int[width * height];
		int B = 0, G = 0, R = 0;
		// 解码后的数据，存储顺序和bmp是反的
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				B = b[((height - i - 1) * width + j) * 3] & 0xFF;
				G = b[((height - i - 1) * width + j) * 3 + 1] & 0xFF;
				R = b[((height - i - 1) * width + j) * 3 + 2] & 0xFF;
				pixels[i * width + j] = 0xff000000 | (R << 16) | (G << 8) | B;
			}
		}

		return pixels;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops and joins the worker before the activity goes away, so no frames are decoded after
		// the decoder is freed.
		release();
	}

	// 对视频手指的监听
	class MyIVVideoImageListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				xBegin = (int) event.getX();
				break;
			case MotionEvent.ACTION_UP:
				xEnd = (int) event.getX();
				// A swipe counts only beyond 120 px. Moving left, as from x=400 to x=250 (150 px),
				// calls Fling(1); moving right by more than 120 px calls Fling(0). Shorter moves
				// do nothing.
				if ((xBegin - xEnd) > 120) {
					System.out.println("(xBegin-xEnd>120");
					Fling(1);
					break;
				} else {
					if ((xEnd - xBegin) > 120) {
						System.out.println("(xEnd-xBegin)>120");
						Fling(0);
						break;
					}
				}
			}
			return true;
		}

	}

	/**
	 * Shared between the ACTION_DOWN and ACTION_UP calls of the swipe listener, in pixels along
	 * the view's x axis.
	 */
	int xBegin = 0;
	int xEnd = 0;
}
