/*
 * Plays a live camera stream and offers pan, tilt and zoom controls. A ShowVideoThread asks
 * CustomerHttpClient for a video server address, opens the shared TcpSocketChannel and reads
 * packets. It picks a decoder by each packet's four-byte tag, turns each full-size decoded frame
 * into an ARGB Bitmap and posts it to MyHandler, which draws it on the UI thread. Touch listeners
 * queue two-digit PTZ commands in a synchronized list, and PTZcontrolThread drains that list and
 * sends each command through the client. A horizontal swipe moves to another entry of
 * TreeActivity.cameraList. Before startThread creates the next video thread, release must stop and
 * join the running one, because both use the shared fields isEnd, tsc, codeSize and the decoder
 * flags.
 */
package me.cyvavan.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsalio.SpeexPlayer;
import com.fentefen.ZpavCom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import me.cyvavan.bean.VideoServerBean;
import me.cyvavan.util.CustomerHttpClient;
import me.cyvavan.vplayer.SmoothFrame;
import me.cyvavan.vplayer.TcpSocketChannel;
import me.cyvavan.vplayer.X264Com;

public class PlayVideo extends Activity {

	/**
	 * Return values of getStreamType, chosen from the tag in the first four bytes of a packet; -1
	 * means too short and -2 means an unknown tag.
	 */
	private static final int ZPAV_DATA = 1;
	private static final int AUDIO_DATA = 2;
	private static final int DVR_DATA = 3;
	private static final int H264_DATA = 0;
	/**
	 * The decoders are static, so every instance of this activity shares them; bInitH264 and
	 * bInitZpav decide when each one is initialised with a new frame size.
	 */
	private static X264Com x264 = new X264Com();
	private static ZpavCom zpav = new ZpavCom();

	/**
	 * Together with TOUCH_DOWN or TOUCH_UP these form a two-digit command string: the tens digit
	 * is the action and the units digit the touch. PTZ_LEFT with TOUCH_UP gives "21", which
	 * PTZcontrolThread parses to 21, so 21 / 10 = 2 and 21 % 10 = 1. PTZ_UP with TOUCH_DOWN gives
	 * "00", which parses to 0 and decodes to action 0, touch 0.
	 */
	private static final int PTZ_UP = 0;
	private static final int PTZ_DOWN = 1;
	private static final int PTZ_LEFT = 2;
	private static final int PTZ_RIGHT = 3;
	private static final int PTZ_ZOOM_IN = 4;
	private static final int PTZ_ZOOM_OUT = 5;

	private static final int TOUCH_DOWN = 0;
	private static final int TOUCH_UP = 1;

	private RelativeLayout head;
	private LinearLayout bottom;
	private ImageView iv_up;
	private ImageView iv_down;
	private ImageView iv_left;
	private ImageView iv_right;
	private ImageView iv_zoom_in;
	private ImageView iv_zoom_out;
	private ImageView iv_plus;
	private ImageView iv_minus;
	private TextView tv_rev;
	private ImageView iv_cut;
	private ImageView iv_photo;
	/**
	 * Speed sent with every PTZ command. The plus and minus buttons keep it in 0..64 in steps of
	 * 4, and 32 is shown as 0%.
	 */
	private int cameraRev;
	private String cameraRevText;

	private TextView tv_cameraName;
	private Button btn_back;

	private TcpSocketChannel tsc;

	/**
	 * Written by PTZcontrolThread and holds the units digit of the command it is sending.
	 */
	private int touch_cmd = -1;

	private String username;
	private String pwd;
	private ProgressBar proBar;
	private TextView tv_reading;
	// camera data
	private String cameraId;
	private String cameraName;
	private String serverIP;
	private String sessionID;
	private String webAddress;
	private String serverAddress;

	/**
	 * Index into TreeActivity.cameraList of the camera being shown; Fling moves it with
	 * wrap-around.
	 */
	int position;
	MyHandler handler;
	VideoServerBean videoServer;
	CustomerHttpClient chClient;
	Bitmap bmp;
	/**
	 * Set once a decoder has been initialised for the current stream and cleared by release, so
	 * the next stream reads its size index again.
	 */
	boolean bInitH264 = false;
	boolean bInitZpav = false;

	private ImageView videoImage;
	/**
	 * Non-null while a video thread is running. The thread clears it when its loop ends, and
	 * messages 3 and 4 clear it too. Only a null value lets init or startThread start a new
	 * thread.
	 */
	ShowVideoThread svThread = null;
	/**
	 * The video loop reads this on every pass, and release and messages 3 and 4 write it from the
	 * UI thread; true stops the loop.
	 */
	volatile Boolean isEnd;
	boolean f_x264 = false;
	/**
	 * The video thread calls notifyAll on this object after its cleanup.
	 */
	Object exitLock = new Object();

	/**
	 * width and height are paired by index, and tsc.vpSize picks the pair. Index 3 gives 352x288,
	 * so a decoded frame must be 352*288*3 = 304128 bytes.
	 */
	int width[] = { 160, 176, 320, 352, 640, 720, 720, 704, 704, 800, 480 };// 解画面宽
	int height[] = { 120, 144, 240, 288, 480, 288, 576, 288, 576, 480, 320 };// 画面高

	/**
	 * Touch x positions at finger down and finger up on the video image, compared to detect a
	 * swipe.
	 */
	int xBegin = 0;
	int xEnd = 0;
	boolean bTimeOut = false;
	private PTZcontrolThread PTZThread = null;
	private List<String> PTZcmdList;

	/**
	 * Frame pacing helper created by each ShowVideoThread. The loop passes it to getData, takes
	 * its sleep time and calls BeginNextFrame, and the direction and zoom listeners call startPTZ
	 * on it.
	 */
	private SmoothFrame sf;
	/**
	 * Path of the last screenshot, set before writing and passed to the media scanner by allScan.
	 */
	private String picture;
	private ProgressDialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before init, because init looks up every view and the orientation
		// check below uses the head and bottom found there. Starting in landscape hides both bars
		// so the video fills the screen.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playvideo);
		System.out.println("PlayVideo onCreate!!!!");
		init();

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			head.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
			System.out.println("启动是横屏");
		} else {
			System.out.println("启动是竖屏");
		}
	}

	/**
	 * Expects the launching intent to carry these extras; sessionID and webAddress stay fixed even
	 * after a swipe changes the camera.
	 */
	private void getPreData() {
		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		cameraId = b.getString("cameraId");
		cameraName = b.getString("cameraName");
		serverIP = b.getString("serverIp");
		sessionID = b.getString("sessionID");
		webAddress = b.getString("webAddress");
		position = b.getInt("position");
	}

	/**
	 * Order matters. The views must exist before listeners are set, and the extras must be read
	 * and the handler created before the video thread starts, because that thread reads cameraId
	 * and posts to handler. Message 5 then shows the camera name, the loading indicator and the
	 * speed text.
	 */
	public void init() {

		cameraRev = 32;
		cameraRevText = "转速：0%";

		proBar = (ProgressBar) this.findViewById(R.id.progressBar1);
		head = (RelativeLayout) this.findViewById(R.id.head);
		bottom = (LinearLayout) this.findViewById(R.id.buttom);

		iv_up = (ImageView) this.findViewById(R.id.iv_up);
		iv_down = (ImageView) this.findViewById(R.id.iv_down);
		iv_left = (ImageView) this.findViewById(R.id.iv_left);
		iv_right = (ImageView) this.findViewById(R.id.iv_right);

		iv_zoom_in = (ImageView) this.findViewById(R.id.iv_zoom_in);
		iv_zoom_out = (ImageView) this.findViewById(R.id.iv_zoom_out);
		iv_plus = (ImageView) this.findViewById(R.id.iv_plus);
		iv_minus = (ImageView) this.findViewById(R.id.iv_minus);

		tv_rev = (TextView) this.findViewById(R.id.tv_zhuansu);

		videoImage = (ImageView) this.findViewById(R.id.video_image);
		tv_cameraName = (TextView) this.findViewById(R.id.tv_cameraName);
		tv_reading = (TextView) this.findViewById(R.id.tv_reading);
		btn_back = (Button) this.findViewById(R.id.btn_back);
		iv_cut = (ImageView) this.findViewById(R.id.cut);
		iv_photo = (ImageView) this.findViewById(R.id.photo);

		setOnClick();

		getPreData();
		chClient = CustomerHttpClient.getInstance();
		handler = new MyHandler();
		if (svThread == null) {
			isEnd = false;
			svThread = new ShowVideoThread(cameraId, serverIP, sessionID,
					webAddress, cameraName);
			svThread.start();
		}

		// The command queue is synchronized because the touch listeners add to it on the UI thread
		// while PTZcontrolThread removes from it.
		if (PTZcmdList == null) {
			PTZcmdList = Collections.synchronizedList(new ArrayList<String>());
		} else {
			PTZcmdList.clear();
		}
		if (PTZThread == null) {
			PTZThread = new PTZcontrolThread();
			PTZThread.start();
		}
		handler.sendEmptyMessage(5);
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

		iv_cut.setOnClickListener(new MyIVCutListener());
		iv_photo.setOnClickListener(new MyIVPhotoListener());
	}

	/**
	 * Switches to the camera at position. release blocks the calling UI thread until the old video
	 * thread has ended, so the new thread never shares tsc or the decoders with it. A new thread
	 * starts only if svThread has been cleared by then.
	 */
	public void startThread() {

		cameraId = TreeActivity.cameraList.get(position).getCameraID();
		serverIP = TreeActivity.cameraList.get(position).getServerIP();
		cameraName = TreeActivity.cameraList.get(position).getCameraName();

		release();

		if (svThread == null) {
			isEnd = false;
			svThread = new ShowVideoThread(cameraId, serverIP, sessionID,
					webAddress, cameraName);
			svThread.start();
		}
		handler.sendEmptyMessage(5);

	}

	/**
	 * Follows the same rule as at start: landscape hides the head and bottom bars, portrait shows
	 * them.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 得到当前横屏模式信息
			System.out.println("现在是横屏");
			bottom.setVisibility(View.GONE);
			head.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 得到当前竖屏模式信息
			System.out.println("现在是竖屏");
			bottom.setVisibility(View.VISIBLE);
			head.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * dest 1 goes to the next camera and dest 0 to the previous, wrapping at both ends: with three
	 * cameras, position 2 and dest 1 give 0, and position 0 and dest 0 give 2. A list of one
	 * camera is ignored. position moves even when the new camera's status is not above 0, but then
	 * no new stream is started.
	 */
	public void Fling(int dest) {

		if (TreeActivity.cameraList.size() != 1) {
			if (dest == 1) {
				if (position == TreeActivity.cameraList.size() - 1) {
					position = 0;
					if (TreeActivity.cameraList.get(position).getnStatus() > 0) {
						startThread();
					}
				} else {
					position++;
					if (TreeActivity.cameraList.get(position).getnStatus() > 0) {
						startThread();
					}
				}
			} else if (dest == 0) {
				if (position == 0) {
					position = TreeActivity.cameraList.size() - 1;
					if (TreeActivity.cameraList.get(position).getnStatus() > 0) {
						startThread();
					}
				} else {
					position--;
					if (TreeActivity.cameraList.get(position).getnStatus() > 0) {
						startThread();
					}
				}
			}
		}
	}

	/**
	 * Maps cameraRev to a percentage of the midpoint 32. For 40 it gives (40 - 32) / 32 * 100 =
	 * 25, and since 40 % 8 == 0 the text shows "+25%". 36 gives 12.5 and shows "+12.5%". 28 gives
	 * -12.5; no sign is added below 32, so the minus comes from the number itself.
	 */
	public void setcameraRevPercent() {

		float cameraRevPercent = (float) (cameraRev - 32) / 32.0F * 100.0F;
		String sign = "";
		if (cameraRev > 32) {
			sign = "+";
		}
		if (cameraRev % 8 == 0) {
			cameraRevText = "转速:" + sign + (int) cameraRevPercent + "%";
		} else {
			cameraRevText = "转速:" + sign + cameraRevPercent + "%";
		}
	}

	/**
	 * Asks the media scanner to index the saved screenshot so other apps can find it.
	 */
	public void allScan() {
		MediaScannerConnection.scanFile(this, new String[] { picture }, null, null);
	}

	/**
	 * Builds a yyyyMMddHHmmss string used as the screenshot name, so two shots within one second
	 * get the same name.
	 */
	public String getSysTime() {
		StringBuffer curTime = new StringBuffer();
		Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		curTime.append(year);
		// Calendar months are zero-based, so 1 is added. Each value below 10 gets a leading zero.
		if (month + 1 < 10) {
			curTime.append("0");
		}
		curTime.append(month + 1);
		curTime.append(day < 10 ? "0" : "").append(day);
		curTime.append(hour < 10 ? "0" : "").append(hour);
		curTime.append(minute < 10 ? "0" : "").append(minute);
		curTime.append(second < 10 ? "0" : "").append(second);
		System.out.println("curTime====" + curTime.toString());
		return curTime.toString();
	}

	public void release() {
		try {
			// Sets isEnd to stop the video loop, then blocks until the video thread has ended,
			// however it ended. If isEnd is already true, it does not wait. The decoder flags are
			// reset so the next stream initialises with its own frame size.
			if (!isEnd) {
				isEnd = true;
				ShowVideoThread thread = svThread;
				if (thread != null) {
					thread.join();
				}
			}
			bInitH264 = false;
			bInitZpav = false;
			tsc = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * release runs here too, so closing the activity waits for the video thread to finish its
	 * cleanup.
	 */
	protected void onDestroy() {
		super.onDestroy();
		release();
	}

	// convert the bottom-up BGR byte[] to ARGB int[]
	public int[] getPixelsFromByte(byte[] data, int w, int h) {
		// Requires data to hold at least w * h * 3 bytes. Output row i comes from source row h - 1
		// - i, which flips the image: with w = 352 and h = 288, the first output pixel reads from
		// offset (287 * 352 + 0) * 3 = 303072. Alpha is always 255.
		int size = w * h;
		int[] pixels = new int[size];
		int blu, red, green;
		for (int i = 0; i < h; i++)
			for (int j = 0; j < w; j++) {
				blu = data[((h - i - 1) * w + j) * 3] & 0xff;
				green = data[((h - i - 1) * w + j) * 3 + 1] & 0xff;
				red = data[((h - i - 1) * w + j) * 3 + 2] & 0xff;
				pixels[i * w + j] = 255 << 24 | red << 16 | green << 8 | blu;
			}
		return pixels;
	}

	/**
	 * A horizontal move of more than 120 pixels between finger down and finger up counts as a
	 * swipe. Moving left (xBegin 400, xEnd 250, difference 150) calls Fling(1), and moving right
	 * calls Fling(0). Returning true keeps the view receiving the up event.
	 */
	class MyIVVideoImageListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xBegin = (int) event.getX();
				break;
			case MotionEvent.ACTION_UP:
				xEnd = (int) event.getX();
				if (xBegin - xEnd > 120) {
					Fling(1);
				} else if (xEnd - xBegin > 120) {
					Fling(0);
				}
				break;
			}
			return true;
		}
	}

	class MyIVBackListener implements OnClickListener {

		public void onClick(View v) {
			PlayVideo.this.finish();
		}
	}

	/**
	 * Runs one stream from connect to cleanup. run reads the activity's cameraId, serverIP,
	 * cameraName, sessionID and webAddress fields.
	 */
	class ShowVideoThread extends Thread {

		private String tCameraId;
		private String tServerIp;
		private String tSessionId;
		private String tIp;
		private int tPort;
		private String tWebAddress;
		private String tCameraName;

		/**
		 * Size index taken from tsc.vpSize when a decoder is initialised; the loop uses it to
		 * check and size every frame.
		 */
		int codeSize = 0;
		/**
		 * Milliseconds slept on each loop pass; it is updated from SmoothFrame only when a packet
		 * arrived.
		 */
		private int sleepTime = 10;
		SpeexPlayer player = null;

		/**
		 * Each new thread replaces the shared SmoothFrame, so pacing starts fresh for every
		 * stream.
		 */
		public ShowVideoThread(String cameraId, String serverIP,
				String SessionId, String webAddress, String cameraName) {
			System.out.println("ShowVideoThread");
			sf = new SmoothFrame();
		}

		/**
		 * Initialises the H264 decoder on first use with the size at tsc.vpSize. If that index is
		 * outside the tables or init does not return 1, the method returns null without setting
		 * bInitH264, so the next packet tries again. The length passed to the decoder leaves out
		 * the packet's last 3 bytes. H264_DATA uses decode and DVR_DATA uses decodeN.
		 */
		private byte[] decodeH264Data(byte[] data, int streamType) {
			byte[] decodedData = null;
			if (!bInitH264) { // 解码器第一次使用
				System.out.println("初始化H264解码器!");
				if (!isValidSizeIndex(tsc.vpSize)) {
					return decodedData;
				}
				codeSize = tsc.vpSize;
				f_x264 = x264.init(width[codeSize], height[codeSize]) == 1;
				if (!f_x264) {
					System.out.println("初始化解码器失败");
					return decodedData;
				}
				bInitH264 = true;
			}
			if (streamType == H264_DATA) {
				decodedData = x264.decode(data, data.length - 3);
			} else if (streamType == DVR_DATA) {
				decodedData = x264.decodeN(data, data.length - 3);
			}
			return decodedData;
		}

		/**
		 * Uses the same lazy initialisation as decodeH264Data but with its own flag. The payload
		 * skips a 28-byte header at the front and 3 bytes at the end, so packets shorter than 31
		 * bytes give null. A 1031-byte packet yields 1000 bytes copied from offset 28.
		 */
		private byte[] decodeZpavData(byte[] data) {
			if (!bInitZpav) {
				System.out.println("初始化Zpav解码器!");
				if (!isValidSizeIndex(tsc.vpSize)) {
					return null;
				}
				codeSize = tsc.vpSize;
				Log.d("lhs", "codeSize = " + codeSize);
				int iRet = zpav.init(1, width[codeSize], height[codeSize]);// 创建并初始化解码器
				if (iRet != 1) {
					System.out.println("初始化解码器失败");
					return null;
				}
				bInitZpav = true;
			}
			if (data.length < 3 + 28) {
				return null;
			}
			byte[] tmpData = new byte[(data.length - 3 - 28)];
			System.arraycopy(data, 28, tmpData, 0, tmpData.length);
			byte[] decodedData = zpav.decode(0, tmpData, tmpData.length);// 解码
			return decodedData;
		}

		/**
		 * Checks against both tables so that a size index from tsc never reads past either array;
		 * valid values are 0 to 10.
		 */
		private boolean isValidSizeIndex(int index) {
			return index >= 0 && index < width.length && index < height.length;
		}

		// return -2 is the data's type is incorrect. normal is 0-3
		private int getStreamType(byte[] data, int len) {
			// Tags are compared as ASCII bytes. Audio, too-short and unknown packets match no case
			// in the run switch, so they reach the size check undecoded.
			int iRet = -2;
			if (len < 4)
				return -1;
			byte[] va = new byte[4];
			System.arraycopy(data, 0, va, 0, 4);
			if (va[0] == 'V' && va[1] == 'S' && va[2] == 'T' && va[3] == 'A') {// 音频数据
				iRet = AUDIO_DATA;
				Log.d("lhs", "tcp 音频数据哦");
			} else if (va[0] == 'V' && va[1] == 'S' && va[2] == 'T'
					&& va[3] == 'V') {// Zpav数据
				iRet = ZPAV_DATA;
			} else if (va[0] == 'R' && va[1] == 'Y' && va[2] == 'D'
					&& va[3] == 'V') {// H264数据
				iRet = H264_DATA;
			} else if (va[0] == 'R' && va[1] == 'V' && va[2] == 'D'
					&& va[3] == 'V') {// DVR data, type 3
				iRet = DVR_DATA;
			}
			return iRet;
		}

		/**
		 * A missing video server, an empty address or a port of 0 each post message 4, which shows
		 * an error and closes the activity.
		 */
		public void run() {

			videoServer = chClient.getVideoServer(cameraId, serverIP,
					cameraName);
			if (videoServer == null) {
				handler.sendEmptyMessage(4);
				return;
			}
			tIp = videoServer.getAddress();
			tPort = videoServer.getPort();

			// receive video data form IP camera
			tsc = TcpSocketChannel.getInstance();

			if (tIp != null && !"".equals(tIp) && tPort != 0) {
				tsc.setChannelInfo(tIp, tPort, cameraId, serverIP, sessionID,
						webAddress);
				// A refused connection posts message 3, which closes the activity.
				if (!tsc.begin()) {
					handler.sendEmptyMessage(3);
					return;
				}
				// The Speex player is created before the loop and stopped in the cleanup after it.
				if (player == null) {
					System.out.println("initial Speex player!");
					player = new SpeexPlayer();
					player.startPlay();
				}
				try {
					while (!isEnd) {
						byte[] data = tsc.getData(sf);
						if (data != null) {
							int streamType = getStreamType(data, data.length);
							switch (streamType) {
							case H264_DATA:
							case DVR_DATA:
								data = decodeH264Data(data, streamType);
								break;
							case ZPAV_DATA:
								data = decodeZpavData(data);
								break;
							}
							// Any other length, including a null from a decoder that failed, is
							// dropped. The Bitmap is also kept in bmp, which the screenshot button
							// saves.
							if (data != null
									&& data.length == width[codeSize]
											* height[codeSize] * 3) {
								int[] pixels = getPixelsFromByte(data,
										width[codeSize], height[codeSize]);
								bmp = Bitmap.createBitmap(pixels,
										width[codeSize], height[codeSize],
										Bitmap.Config.ARGB_8888);
								Message msg = handler.obtainMessage(1, bmp);
								handler.sendMessage(msg);
							}
							sleepTime = sf.SleepTime();
						}
						// A pass with no packet still sleeps for the last sleepTime and still
						// calls BeginNextFrame.
						sleep(sleepTime);
						sf.BeginNextFrame();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				System.out.println("stop rece...............>>>>>>>>>>>>>>>>>>");
				// This cleanup runs once the loop ends. svThread is cleared so startThread can
				// create a new one.
				player.stopPlay();
				player = null;
				tsc.stop();
				svThread = null;
				synchronized (exitLock) {
					exitLock.notifyAll();
				}
				// Only an exception ends the loop without isEnd: message 4 then shows the error and
				// closes the activity, after the cleanup above.
				if (!isEnd) {
					handler.sendEmptyMessage(4);
				}
			} else {
				handler.sendEmptyMessage(4);
			}

		}
	}

	/**
	 * Finger down queues the start command and calls startPTZ on the frame pacer; finger up queues
	 * the stop command. The other direction and zoom listeners follow the same pattern with their
	 * own action code.
	 */
	class MyIVUpListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				PTZcmdList.add(String.valueOf(PTZ_UP)
						+ String.valueOf(TOUCH_DOWN));
				sf.startPTZ();
				break;
			case MotionEvent.ACTION_UP:
				PTZcmdList.add(String.valueOf(PTZ_UP)
						+ String.valueOf(TOUCH_UP));
				break;

			}
			return true;
		}
	}

	class MyIVDownListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				PTZcmdList.add(String.valueOf(PTZ_DOWN)
						+ String.valueOf(TOUCH_DOWN));
				sf.startPTZ();
				break;
			case MotionEvent.ACTION_UP:
				PTZcmdList.add(String.valueOf(PTZ_DOWN)
						+ String.valueOf(TOUCH_UP));
				break;
			}
			return true;
		}
	}

	class MyIVLeftListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				PTZcmdList.add(String.valueOf(PTZ_LEFT)
						+ String.valueOf(TOUCH_DOWN));
				sf.startPTZ();
				break;
			case MotionEvent.ACTION_UP:
				PTZcmdList.add(String.valueOf(PTZ_LEFT)
						+ String.valueOf(TOUCH_UP));
				break;
			}
			return true;
		}
	}

	class MyIVRightListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				PTZcmdList.add(String.valueOf(PTZ_RIGHT)
						+ String.valueOf(TOUCH_DOWN));
				sf.startPTZ();
				break;
			case MotionEvent.ACTION_UP:
				PTZcmdList.add(String.valueOf(PTZ_RIGHT)
						+ String.valueOf(TOUCH_UP));
				break;
			}
			return true;
		}
	}

	/**
	 * Raises the speed by 4, up to 64, and refreshes the label through message 6. The next command
	 * sent uses the new value, even a command that was queued earlier.
	 */
	class MyIVPlusListener implements OnClickListener {

		public void onClick(View v) {
			cameraRev = cameraRev + 4;
			if (cameraRev > 64)
				cameraRev = 64;
			setcameraRevPercent();
			handler.sendEmptyMessage(6);
		}
	}

	/**
	 * Lowers the speed by 4, down to 0; 0 shows as "-100%".
	 */
	class MyIVMinusListener implements OnClickListener {

		public void onClick(View v) {
			cameraRev = cameraRev - 4;
			if (cameraRev < 0)
				cameraRev = 0;
			setcameraRevPercent();
			handler.sendEmptyMessage(6);
		}
	}

	private int cameraRevValue;

	class MyIVZoomInListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			cameraRevValue = cameraRev;
			if (cameraRevValue > 63)
				cameraRevValue = 63;
			switch (event.getAction()) {
			case (MotionEvent.ACTION_DOWN):
				PTZcmdList.add(String.valueOf(PTZ_ZOOM_IN)
						+ String.valueOf(TOUCH_DOWN));
				sf.startPTZ();
				break;
			case (MotionEvent.ACTION_UP):
				PTZcmdList.add(String.valueOf(PTZ_ZOOM_IN)
						+ String.valueOf(TOUCH_UP));
				break;
			}
			return true;
		}
	}

	class MyIVZoomOutListener implements OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			cameraRevValue = cameraRev;
			if (cameraRevValue > 63)
				cameraRevValue = 63;

			switch (event.getAction()) {
			case (MotionEvent.ACTION_DOWN):
				PTZcmdList.add(String.valueOf(PTZ_ZOOM_OUT)
						+ String.valueOf(TOUCH_DOWN));
				sf.startPTZ();
				break;
			case (MotionEvent.ACTION_UP):
				PTZcmdList.add(String.valueOf(PTZ_ZOOM_OUT)
						+ String.valueOf(TOUCH_UP));
				break;
			}
			return true;
		}
	}

	/**
	 * Polls the queue every 100 ms and sends at most one command per pass, oldest first. Each send
	 * runs on this thread, so a slow call delays the rest of the queue.
	 */
	class PTZcontrolThread extends Thread {

		public PTZcontrolThread() {

		}

		@Override
		public void run() {
			int cmd;
			String tmp;
			int cmd_t;
			// Runs until the activity finishes, and sends the commands still queued before it ends.
			while (!isFinishing() || PTZcmdList.size() > 0) {
				if (PTZcmdList.size() > 0) {
					tmp = PTZcmdList.remove(0);// 取最先放进去的一个命令
					cmd_t = Integer.parseInt(tmp);
					System.out.println("ptz cmd is : " + cmd_t);
					cmd = cmd_t / 10;
					touch_cmd = cmd_t % 10;
					// Direction commands pass 7 with a direction code from 1 to 4, zoom commands
					// pass 4 with 1 or 2, and every finger-up passes 0. cameraId and cameraRev are
					// read when the command is sent, not when it was queued, so after a swipe a
					// queued command goes to the new camera.
					switch (cmd) {
					case PTZ_UP:
						if (touch_cmd == TOUCH_DOWN) {
							chClient.PTZControl(cameraId, 7, 1, cameraRev);
						} else if (touch_cmd == TOUCH_UP) {
							chClient.PTZControl(cameraId, 7, 0, cameraRev);
						}
						break;
					case PTZ_DOWN:
						if (touch_cmd == TOUCH_DOWN) {
							chClient.PTZControl(cameraId, 7, 2, cameraRev);
						} else if (touch_cmd == TOUCH_UP) {
							chClient.PTZControl(cameraId, 7, 0, cameraRev);
						}
						break;
					case PTZ_LEFT:
						if (touch_cmd == TOUCH_DOWN) {
							chClient.PTZControl(cameraId, 7, 3, cameraRev);
						} else if (touch_cmd == TOUCH_UP) {
							chClient.PTZControl(cameraId, 7, 0, cameraRev);
						}
						break;
					case PTZ_RIGHT:
						if (touch_cmd == TOUCH_DOWN) {
							chClient.PTZControl(cameraId, 7, 4, cameraRev);
						} else if (touch_cmd == TOUCH_UP) {
							chClient.PTZControl(cameraId, 7, 0, cameraRev);
						}
						break;
					case PTZ_ZOOM_IN:
						if (touch_cmd == TOUCH_DOWN) {
							chClient.PTZControl(cameraId, 4, 1, cameraRev);
						} else if (touch_cmd == TOUCH_UP) {
							chClient.PTZControl(cameraId, 4, 0, cameraRev);
						}
						break;
					case PTZ_ZOOM_OUT:
						if (touch_cmd == TOUCH_DOWN) {
							chClient.PTZControl(cameraId, 4, 2, cameraRev);
						} else if (touch_cmd == TOUCH_UP) {
							chClient.PTZControl(cameraId, 4, 0, cameraRev);
						}
						break;
					default:
						break;
					}
				}
				// An interrupt is only printed, and the loop keeps running.
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Saves the last shown frame as a JPEG at quality 100 in a vsstooSource folder on external
	 * storage, named by getSysTime. Nothing is saved before the first frame arrives or when a file
	 * of that name already exists. A failed mkdir returns without saving.
	 */
	class MyIVCutListener implements OnClickListener {
		public void onClick(View v) {

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String sdDirStr = Environment.getExternalStorageDirectory()
						.toString();
				String vstDirStr = sdDirStr + "/" + "vsstooSource";
				File vstDir = new File(vstDirStr);
				Boolean bMkDir = true;
				if (!vstDir.exists()) {
					if (!vstDir.isDirectory()) {
						bMkDir = vstDir.mkdir();
					}

					if (bMkDir) {
						System.out.println("创建文件夹vsstooSource成功！");
					} else {
						System.out.println("创建文件夹vsstooSource失败！");
						return;
					}
				}
				if (bmp != null) {
					String imageName = getSysTime();
					File screenshot = new File(vstDir + "/" + imageName + ".jpg");
					picture = screenshot.toString();
					System.out.println("picture======" + picture);
					if (!screenshot.exists()) {
						try {
							screenshot.createNewFile();
							FileOutputStream fOut;
							fOut = new FileOutputStream(screenshot);
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

							fOut.flush();
							fOut.close();
							// Asks the media scanner to read the new image so that it becomes
							// visible to other apps.
							allScan();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				Toast.makeText(PlayVideo.this, "sd卡不存在或写保护", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Opens PictureActivity only when external storage is mounted; otherwise it shows the same
	 * toast as the screenshot button.
	 */
	class MyIVPhotoListener implements OnClickListener {

		public void onClick(View v) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Intent intent = new Intent();
				intent.setClass(PlayVideo.this, PictureActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(PlayVideo.this, "sd卡不存在或写保护",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Created in init on the UI thread, so every case here runs there. Case 1 draws a frame and
	 * hides the loading views. Cases 3 and 4 stop the loop, clear svThread, show an error toast
	 * and finish the activity. Case 5 resets to the loading state for a new camera, and case 6
	 * refreshes the speed label.
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				proBar.setVisibility(View.GONE);
				tv_reading.setVisibility(View.GONE);
				videoImage.setVisibility(View.VISIBLE);
				videoImage.setImageBitmap((Bitmap) msg.obj);
				break;
			case 3:
				isEnd = true;
				svThread = null;
				proBar.setVisibility(View.GONE);
				tv_reading.setVisibility(View.GONE);
				Toast.makeText(PlayVideo.this, "连接转发服务器失败！",
						Toast.LENGTH_SHORT).show();
				PlayVideo.this.finish();
				break;
			case 4:
				proBar.setVisibility(View.GONE);
				tv_reading.setVisibility(View.GONE);
				isEnd = true;
				svThread = null;
				Toast.makeText(PlayVideo.this, "转发服务器错误！", Toast.LENGTH_SHORT)
						.show();
				PlayVideo.this.finish();
				break;
			case 5:
				tv_cameraName.setText(cameraName);
				videoImage.setVisibility(View.GONE);
				tv_reading.setVisibility(View.VISIBLE);
				proBar.setVisibility(View.VISIBLE);
				tv_rev.setText(cameraRevText);
				break;
			case 6:
				tv_rev.setText(cameraRevText);
				break;
			}
		}
	}

}
