/*
 * Plays the live video of one camera and sends it pan, tilt and zoom commands. init() reads login
 * and camera details from the intent extras and starts a ShowVideoThread. That thread gets a video
 * server from ConnectionUtil, opens a TcpSocket, reads a size code, sets up the X264Com decoder,
 * and then loops turning packets into Bitmaps. It reports to the UI thread through MyHandler
 * messages: 1 shows a frame, 3 and 4 report failure and finish, 5 shows the loading state, and 6
 * refreshes the speed text. isEnd, svThread and the decoder are shared by both threads, and
 * release() joins the old thread before freeing the decoder.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import me.cyvavan.bean.VideoServerBean;
import me.cyvavan.util.CameraListData;
import me.cyvavan.util.ConnectionUtil;
import me.cyvavan.vplayer.TcpSocket;
import me.cyvavan.vplayer.X264Com;

public class PlayVideoActivity extends Activity {
	private TextView tv_rev; //text: speed:
	private TextView tv_cameraName;//camera name
	private TextView tv_reading;//loading
	private Button btn_back;
	private String cameraName;
	/**
	 * Read and written by the UI thread and the video thread; both loops in run() test it on each
	 * pass, so setting it true stops the thread at its next check.
	 */
	volatile Boolean  isEnd ;// set to stop the video thread
	MyHandler handler;//handler
	private ProgressDialog progressDialog;
	
	private ImageView videoImage;
	private ImageView iv_up;
	private ImageView iv_down;
	private ImageView iv_left;
	private ImageView iv_right;
	private ImageView iv_zoom_in;
	private ImageView iv_zoom_out;
	private ImageView iv_plus;//+ 
	private ImageView iv_minus;//-

	private String username;
	private String pwd;
	private String cameraId;
	private String webAddress;
	private String sessionID;
	private String serverAddress;
	VideoServerBean videoServer;

	private String serverIP;
	/**
	 * Speed sent with every PTZ command. It starts at 32, which is shown as 0%, and the plus and
	 * minus buttons move it in steps of 4 within 0 to 64.
	 */
	private int cameraRev;
	private int cameraRevValue;
	private String cameraRevText;

	ConnectionUtil util;
	
	ShowVideoThread svThread = null;
	X264Com x264 = new X264Com();
	/**
	 * True only when x264.init returned 1 for the size code read from the server.
	 */
	boolean f_x264 = false;
	Object exitLock = new Object();
	 int position;
	
	//video sizes, indexed by the size code from the server
	int[] width = {160,176,320,352,640,720,720};
	/**
	 * Both arrays have 7 entries, and run() rejects any size code outside them. A decoded frame
	 * must hold width*height*3 bytes, so code 2 gives 320x240 and needs 230400 bytes.
	 */
	int[] height = {120,144,240,288,480,288,576};
	
	/**
	 * x coordinates of the touch down and touch up on the video image, compared to detect a
	 * horizontal swipe.
	 */
	int xBegin = 0;
	int xEnd = 0;
	boolean bExit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplay);		
		init();
		
	}
	/**
	 * Must run after setContentView so that findViewById finds the views, and before the thread
	 * starts, because the thread and the handler both use util and handler.
	 */
	public void init() {
		
		//rev
		cameraRev=32;
		cameraRevText="转速：0%";
		//find view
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
		tv_cameraName = (TextView) findViewById(R.id.tv_cameraName);
		tv_reading = (TextView) findViewById(R.id.tv_reading);
		btn_back = (Button) findViewById(R.id.btn_back);
		
		setOnClick();
		
		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		// get data
		username = b.getString("username");// ID
		pwd = b.getString("pwd");// password
		serverAddress = b.getString("serverAddress");// server description
		cameraId = b.getString("cameraId");// control camera ID
		cameraName = b.getString("cameraName");// cameraName
		webAddress = b.getString("webAddress");// control web address
		sessionID = b.getString("sessionID");// SessionID
		serverIP = b.getString("serverIp");// video server address
		// Index of this camera in CameraListData.cameralist; Fling moves it and startThread reads
		// the camera details at that index.
		position=b.getInt("position");
		
		util = new ConnectionUtil();
		handler = new MyHandler();
		if (svThread == null) {
			isEnd = false;
			svThread = new ShowVideoThread(cameraId, serverIP, sessionID, webAddress, cameraName);
			svThread.start();
		}
		// Message 5 shows the camera name and the loading text and hides the image until message 1
		// delivers the first frame.
		handler.sendEmptyMessage(5);
		
		
	}
	public void setOnClick() {
		videoImage.setOnTouchListener( new MyIVVideoImageListener());
		btn_back.setOnClickListener(new MyIVBackListener() );
		iv_up.setOnTouchListener(new MyIVUpListener());
		iv_down.setOnTouchListener(new MyIVDownListener());
		iv_left.setOnTouchListener(new MyIVLeftListener());
		iv_right.setOnTouchListener(new MyIVRightListener());
		iv_plus.setOnClickListener(new MyIVPlusListener());
		iv_minus.setOnClickListener(new MyIVMinusListener());	
		iv_zoom_in.setOnTouchListener(new MyIVZoomInListener()); 
		iv_zoom_out.setOnTouchListener(new MyIVZoomOutListener());
	}
	//restart the video thread for the camera at position
	public void startThread() {
		// Loads the new camera's details before release(), because the new thread's run() reads
		// these activity fields, not its constructor arguments. release() blocks until the old
		// thread ends and frees its decoder, so the new thread starts from a fresh decoder.
		cameraId=CameraListData.cameralist.get(position).getCameraID();
		serverIP=CameraListData.cameralist.get(position).getServerIP();
		cameraName=CameraListData.cameralist.get(position).getCameraName();
		release();
		if (svThread == null) {
			isEnd = false;
			svThread = new ShowVideoThread(cameraId, serverIP, sessionID, webAddress, cameraName);
			svThread.start();
		}
		handler.sendEmptyMessage(5);
	}
	
	/**
	 * dest 1 moves to the next camera and dest 0 to the previous one, wrapping at either end. With
	 * 3 cameras at position 2, dest 1 gives 0. The stream restarts only when the new camera's
	 * nStatus is 1. Otherwise position still changes while the old stream keeps playing, and with
	 * a single camera nothing happens.
	 */
	public void Fling(int dest){//Fling left   or  right   
		if (CameraListData.cameralist.size()!=1) {
			if (dest == 1) {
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
			}else{
				if (dest == 0) {
					if (position == 0) {
						position =CameraListData.cameralist.size() - 1;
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
		}
	}
	
	
	/**
	 * Maps cameraRev 0..64 to -100%..+100% around 32. For 36: (36-32)/32*100 = 12.5, and 36 is not
	 * a multiple of 8, so the text shows +12.5%. For 40 the result is 25.0, which is cast to show
	 * +25%. Values below 32 carry their own minus sign. Callers send message 6 to display the
	 * text.
	 */
	public void setcameraRevPercent(){
		String sign = "";
		float cameraRevPercent;
		cameraRevPercent=(cameraRev-32)/32.0f*100;

		if(cameraRev>32)    sign = "+";
		if( (cameraRev % 8 ==0)){
			cameraRevText="转速:"+ sign+(int)cameraRevPercent+"%"; 
		}
		else
			cameraRevText="转速:"+ sign+cameraRevPercent+"%";  
		}
	
	/**
	 * Stops the video thread and blocks until it exits, then frees the decoder. The thread sees
	 * isEnd, closes its socket and clears svThread before it ends. After messages 3 and 4
	 * svThread is already null, so nothing is waited for.
	 */
	public void release(){
		try{
			isEnd=true;
			ShowVideoThread thread = svThread;
			if(thread != null){
				// join runs on the calling thread, usually the UI thread, and blocks it until the
				// video thread finishes its current getData, decode or sleep and sees isEnd.
				thread.join();
			}
			x264.release();
		}catch(InterruptedException e){
			e.printStackTrace();
		};
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
	   release(); 
	}
	//thread display video
	class ShowVideoThread extends Thread{
		private String tCameraId;
		private String tServerIp;
		private String tSessionId;
		private String tWebAddress;
		private String tCameraName;
		int codeSize=0;
		private String tIp;
		private int tPort;
		TcpSocket s;
		/**
		 * The body is empty; run() takes cameraId, serverIP, sessionID and webAddress from the
		 * activity's fields at the moment it runs.
		 */
		public ShowVideoThread(String cameraId,String serverIP,String SessionId,String webAddress,String cameraName){
			
		}
		@Override
	    public void run() {
			// Runs on this background thread, so the network lookup stays off the UI thread. A
			// null result is reported as message 4.
			videoServer=util.getVideoServer( cameraId, serverIP, sessionID, webAddress, cameraName);
			if(videoServer==null){
				handler.sendEmptyMessage(4);
			}else{
				 tIp = videoServer.getAddress();
				 tPort = videoServer.getPort();
				 s = new TcpSocket(tIp,tPort,cameraId,serverIP,sessionID,webAddress);
				 if(s.init()){
					 Boolean bGet = false;
					 // Polls getSize until it returns non-null. The thread stops early, closing
					 // the socket, when the connection drops, isEnd is set or the size code is
					 // unusable. Returning inside the synchronized block still releases exitLock.
					 while(!bGet && !isEnd){
							if(!s.getRunStatus()) {
								s.close();
								svThread=null;
								synchronized (exitLock) {
									exitLock.notifyAll();
									return;
								 }
							}
						 int  size[] = s.getSize();
						 if(size != null){
							 // The size code is used to index both width and height, so it must be
							 // a valid index into both.
							 if(size.length == 0 || size[0] < 0 || size[0] >= width.length || size[0] >= height.length){
								 s.close();
								 svThread=null;
								 synchronized (exitLock) {
									 exitLock.notifyAll();
									 return;
								 }
							 }
							 codeSize = size[0];
							 f_x264 = x264.init(width[codeSize], height[codeSize])==1;
							 if(!f_x264){
								 System.out.println("初始化解码器失败");
								 s.close();
								 svThread=null;
								 return ;
							 }
							 bGet = true;
						 }
					 }
					
					 try{
					// Each pass checks the connection, takes at most one packet, and decodes and
					// posts it if complete, then sleeps 10 ms.
					while(!isEnd){
						//监测连接情况
						if(!s.getRunStatus()) {
							System.out.println("连接中断！");
							// Ending through isEnd makes the check after the loop skip message 4,
							// so a dropped connection gives no error toast.
							isEnd=true;
							continue;
						}
						byte[] data=s.getData();
						if(data != null){
							
							// The decoder is given data.length-3, so the last 3 bytes of each
							// packet are left out of decoding.
							data = x264.decode(data,data.length-3);
						// Only a buffer of exactly 3 bytes per pixel for the current size is
						// shown; any other decode result is dropped without a message.
						if(data!=null&&data.length==width[codeSize] * height[codeSize]*3){
						int[] pixels = getPixelsFromByte(data,width[codeSize],height[codeSize]);
						Bitmap bmp = Bitmap.createBitmap(pixels,width[codeSize],height[codeSize],Bitmap.Config.ARGB_8888);
						// The Bitmap travels as msg.obj so that only the UI thread touches the
						// views.
						Message msg = handler.obtainMessage(1, bmp);
						handler.sendMessage(msg);
						}
						}
		
						
						sleep(10);
						}
					 }catch(Exception e){
						 e.printStackTrace();
					 }
					
					 // This runs however the loop ends, so the socket is always closed here.
					 s.close();
					 svThread = null;
					 synchronized (exitLock){
						 exitLock.notifyAll();
					 }
					 // Only an exception ends the loop without isEnd: message 4 shows the error.
					 if(!isEnd){
						 handler.sendEmptyMessage(4);
					 }
				 }else{
					 handler.sendEmptyMessage(3);
				 }
				
			}
		}
	}
	//handle messages
	class MyHandler extends Handler{
		public void handleMessage(Message msg){
			super.handleMessage(msg);	
			switch(msg.what){
				case 1:
				    // Each frame hides the loading text and replaces the image.
				    tv_reading.setVisibility(View.GONE);
					videoImage.setVisibility(View.VISIBLE);
					videoImage.setImageBitmap((Bitmap) msg.obj);
					break;
				case 3:
					// Clearing svThread before finish() makes the release() in onDestroy skip the
					// wait, since the thread has already ended.
					isEnd = true;
					svThread = null;
					tv_reading.setVisibility(View.GONE);
					Toast.makeText(PlayVideoActivity.this, "连接转发服务器失败！", Toast.LENGTH_SHORT).show();							
					finish();
					break;
				case 4:
					tv_reading.setVisibility(View.GONE);
					isEnd = true;
					svThread = null;
					Toast.makeText(PlayVideoActivity.this, "转发服务器错误！", Toast.LENGTH_SHORT).show();	
					finish();								
					break;				
				case 5:// when start  reading
					tv_cameraName.setText(cameraName);//show camera name
					videoImage.setVisibility(View.GONE);//hide ImageView
					tv_reading.setVisibility(View.VISIBLE);//show loading
					tv_rev.setText(cameraRevText);//show rev
					break;
				case 6:
					tv_rev.setText(cameraRevText);
					break;
			default:
				break;
			
			}
		}
	}
	//change BGR byte array (rows stored bottom-up) to rgb array
	public int[] getPixelsFromByte(byte[] data,int w,int h){
		int[] pixels = new int[w*h];
		int r,g,b;
		for(int i=0;i<h;i++){//h
			for(int j=0;j<w;j++){//w	
				b=data[((h-i-1)*w+j)*3+0]&0xff;
				g=data[((h-i-1)*w+j)*3+1]&0xff;
				r=data[((h-i-1)*w+j)*3+2]&0xff;	
				pixels[i*w+j] =0xff000000|r<<16|g<<8|b;
			
			}
		}
		return pixels;
	}
	class MyIVBackListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			PlayVideoActivity.this.finish();
		}
	}
	class MyIVVideoImageListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A swipe needs more than 120 px of x movement between down and up. A leftward swipe
			// calls Fling(1) for the next camera, and a rightward swipe calls Fling(0) for the
			// previous one.
			int action = event.getAction();
			switch ( action) {
				case MotionEvent.ACTION_DOWN:
					xBegin = (int) event.getX();
					break;
					
				case MotionEvent.ACTION_UP:
					xEnd = (int) event.getX();
						if (xBegin-xEnd>120) {//Slide left
							System.out.println("(xBegin-xEnd>120");
							Fling(1);
						}else if (xEnd-xBegin>120) {//Slide right
							System.out.println("(xEnd-xBegin)>120");
							Fling(0);
						}
					break;
	
				default:
					break;
			}
			// Returning true consumes ACTION_DOWN, which is what lets this listener receive the
			// matching ACTION_UP.
			return true;
		}
	}
	
	class MyIVUpListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Pressing sends command 7 with direction 1 at speed cameraRev, and releasing sends
			// direction 0 to stop. The down, left and right listeners use directions 2, 3 and 4.
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
				{
					util.PTZControl(webAddress, cameraId, 7, 1, cameraRev, sessionID);// start
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					
					util.PTZControl(webAddress, cameraId, 7, 0, cameraRev, sessionID);// stop
					break;
				}
			}
			return true;
		}
		
	}
	class MyIVDownListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
				{
					util.PTZControl(webAddress, cameraId, 7, 2, cameraRev, sessionID);// start
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					
					util.PTZControl(webAddress, cameraId, 7, 0, cameraRev, sessionID);// stop
					break;
				}
			}
			return true;
		}
	}
	
	class MyIVLeftListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			   case MotionEvent.ACTION_DOWN:
			   {
					util.PTZControl(webAddress, cameraId, 7, 3, cameraRev, sessionID);// start
					break;
			   }
			   case MotionEvent.ACTION_UP:
				{
					util.PTZControl(webAddress, cameraId, 7, 0, cameraRev, sessionID);// stop
					break;
				}
			}
			return true;
		}
	}
	class MyIVRightListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			   case MotionEvent.ACTION_DOWN:
			   {
					util.PTZControl(webAddress, cameraId, 7, 4, cameraRev, sessionID);// start
					break;
			   }
			   case MotionEvent.ACTION_UP:
				{
					util.PTZControl(webAddress, cameraId, 7, 0, cameraRev, sessionID);// stop
					break;
				}
			}
			return true;
		}
	}
	class MyIVZoomInListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// cameraRev can reach 64, but zoom commands are capped at 63; cameraRev itself is left
			// unchanged.
			int cameraRevValue=cameraRev;
			if( cameraRevValue >63 ){
				cameraRevValue=63;
			}
			switch(event.getAction()){
			   case MotionEvent.ACTION_DOWN:
			   {
					// Zoom uses command 4 with 1 for in and 2 for out; releasing sends 0 to stop.
					util.PTZControlZoom(webAddress, cameraId, 4, 1, cameraRevValue, sessionID);// start zoom in
					
					break;
			   }
			   case MotionEvent.ACTION_UP:
				{
					util.PTZControlZoom(webAddress, cameraId, 4, 0, cameraRevValue, sessionID);// stop zoom in
					break;
				}
			}
			return true;
		}
	}
	
	class MyIVZoomOutListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int cameraRevValue=cameraRev;
			if( cameraRevValue >63 ){
				cameraRevValue=63;
			}
			switch(event.getAction()){
			   case MotionEvent.ACTION_DOWN:
			   {
					util.PTZControlZoom(webAddress, cameraId, 4, 2, cameraRevValue, sessionID);// startReduce
					break;
			   }
			   case MotionEvent.ACTION_UP:
				{
					util.PTZControlZoom(webAddress, cameraId, 4, 0, cameraRevValue, sessionID);// stopReduce
					break;
				}
			}
			return true;
		}
	}
	
	class MyIVMinusListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Lowers speed by 4 with a floor of 0. For example, 32 goes to 28, which is shown as
			// -12.5%.
			cameraRev=cameraRev-4;
			if(cameraRev<0){
				cameraRev=0;
			}
			setcameraRevPercent();
			
			handler.sendEmptyMessage(6);
		}
	}
	
	class MyIVPlusListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Raises speed by 4 with a ceiling of 64; from 60 it reaches 64, which is shown as
			// +100%.
			cameraRev=cameraRev+4;
			if(cameraRev>64){
				cameraRev=64;
			}
			setcameraRevPercent();
			handler.sendEmptyMessage(6);
		}
	}
	
}
