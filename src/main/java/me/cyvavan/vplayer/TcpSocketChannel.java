/*
 * Receives one camera stream over TCP. init connects to ip and port and starts a ReceiveThread,
 * which splits incoming bytes at the "<!ROW>" delimiter. Each piece is queued as audio when it
 * starts with VSTA, and as a video frame otherwise. Players take pieces with getData and
 * getAudioData. setChannelInfo must run before begin, and stop must end one stream before begin
 * opens the next, because init does nothing while start is true.
 */
package me.cyvavan.vplayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import me.cyvavan.util.ConnectionUtil;

public class TcpSocketChannel {
	
	private static TcpSocketChannel instance;
	
	String ip = "";
	int port = 0;
	/**
	 * volatile because the receive thread reads it in its loop while other threads clear it in
	 * stop or close.
	 */
	volatile boolean start = false;
	private InetSocketAddress remoteAddr;

	/**
	 * Both queues are guarded by synchronizing on the list itself, by the receive thread when
	 * adding and by readers when removing.
	 */
	ArrayList<byte[]> lst_data = new ArrayList<byte[]>();//frame buffer list(420)
	ArrayList<byte[]> lst_audio = new ArrayList<byte[]>();//VSTA audio packets
	ReceiveThread rt = null;
	public int vpSize = 0;
	/**
	 * Replaced by each piece's frame-rate byte when that byte is positive; it is 9 until then.
	 */
	private int frameRate = 9;
	private String cameraId;
	private String serverIP;
	private String sessionID;
	private String webAddress;

	private TcpSocketChannel(){
	}
	
	/**
	 * 视频和音频共用的唯一通道
	 */
	public static synchronized TcpSocketChannel getInstance(){
		if(instance == null){
			instance = new TcpSocketChannel();
		}
		return instance;
	}
	
	public TcpSocketChannel(String ip, int port, String cameraId, String serverIp, String sessionId, String webAddr){
		this.ip = ip;
		this.port = port;
		this.remoteAddr = new InetSocketAddress(ip, port);
		this.cameraId = cameraId;
		this.serverIP = serverIp;
		this.sessionID = sessionId;
		this.webAddress = webAddr;
	}
	
	/**
	 * 设置下一次连接的转发服务器和摄像头
	 */
	public void setChannelInfo(String ip, int port, String cameraId, String serverIp, String sessionId, String webAddr){
		this.ip = ip;
		this.port = port;
		this.cameraId = cameraId;
		this.serverIP = serverIp;
		this.sessionID = sessionId;
		this.webAddress = webAddr;
	}
	
	/**
	 * 开始接收
	 */
	public boolean begin(){
		return init();
	}
	
	/**
	 * 结束接收线程并清空缓存，下一次begin()重新开始
	 */
	public void stop(){
		// Cleared first so the receive loop ends at its next check.
		start = false;
		if(rt != null){
			// Closing the socket makes a pending read fail at once, so join does not wait for the
			// 10 second read timeout.
			rt.close();
			try {
				rt.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			rt = null;
		}
		// The queues are cleared after join, so no late piece from the old stream remains for the
		// next begin.
		synchronized (lst_data) {
			lst_data.clear();
		}
		synchronized (lst_audio) {
			lst_audio.clear();
		}
	}
	
	/**
	 * 初始化TCP连接
	 * @return
	 */
	public boolean init(){
		boolean result = false;
		try {
			// While a stream runs, init returns false without connecting.
			if(!start){
				// The constructor connects and throws on failure; the catch then returns false and
				// start stays false.
				Socket s = new Socket(ip, port);
				// A read that blocks longer than 10 seconds throws, which ends the receive thread
				// through its catch.
				s.setSoTimeout(10000);
				start = true;
				rt = new ReceiveThread(s);
				result = true;
			}
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 停止连接
	 */
	public void close(){
		// This only clears the flag; the receive thread closes the socket after its current read
		// returns.
		if(start){
			start = false;
		}
	}
	
	/**
	 * 获取是否运行标识
	 * @return
	 */
	public Boolean getRunStatus(){
		return start;
	}
	
	/**
	 * 返回视频数据流
	 * @return
	 */
	public byte[] getData(SmoothFrame sf){
		synchronized (lst_data) {
			byte[] frame = null;
			if(lst_data.size() > 0) {
				// The recorded count includes the frame about to be removed: with three queued, sf
				// sees 3 and two stay.
				sf.setBufSize(lst_data.size());
				sf.setFrameRate(frameRate);
				// Pieces come out oldest first; when the queue is empty this returns null and
				// leaves sf untouched.
				frame = lst_data.remove(0);
			}
			return frame;
		}
	}
	
	/**
	 * 返回音频数据包(VSTA)
	 */
	public byte[] getAudioData(){
		synchronized (lst_audio) {
			return lst_audio.size() > 0 ? lst_audio.remove(0) : null;
		}
	}
	
	/**
	 * 处理数据进程
	 */
	class ReceiveThread extends Thread
	{
		Socket s = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		/**
		 * Holds unparsed bytes across reads, up to 1 MiB.
		 */
		final int bSize = (1024 * 1024);
		// SleepTime 的计数，跨调用累计
		int hn = 0;
		int ln = 0;
		
		public ReceiveThread(Socket s)
		{
				this.s = s;
				// The thread starts itself, so the socket is assigned before start is called.
				this.start();
		}
		
		public void close()
		{
			try{
				if(in != null){
					in.close();
					in = null;
				}
				if(out != null){
					out.close();
					out = null;
				}
				if(this.s != null)
				{
					this.s.close();
					this.s = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		public void run()
		{
			try
		    {
				in = new BufferedInputStream(s.getInputStream());
				out = new BufferedOutputStream(s.getOutputStream());
		        byte[] buffer = new byte[bSize];
		        int bufLen = 0;
		        byte[] token = new byte[6];//String tokenS = "<!ROW>";
		        token[0] = (byte)'<';
		        token[1] = (byte)'!';
		        token[2] = (byte)'R';
		        token[3] = (byte)'O';
		        token[4] = (byte)'W';
		        token[5] = (byte)'>';
		        String hd = "";
		        byte[] head = hd.getBytes();
		        for(int i = head.length -1; i >=0; i--){//每个字节减去'0'
		        	head[i] -= '0';
		        }
				out.write(head);
				out.flush();
				sleep(10);
				
				ConnectionUtil util = new ConnectionUtil();
				// Called once before the loop; the first flag below then keeps out every video
				// piece until one whose key byte is 1 arrives.
				util.getKeyFrame(cameraId, serverIP, sessionID, webAddress);
				boolean first = true;
		        while(start)
		        {
		        	// New bytes are appended after the unparsed leftovers; a read of zero bytes or
		        	// the end of the stream ends the loop.
		        	int n = in.read(buffer,bufLen, bSize - bufLen);
		        	if(n <= 0){
		        		break;
		        	}
		        	bufLen += n;
		        	int staIndex = 0;
		        	int sn = 0;
		        	// Scans every position where a whole six-byte delimiter still fits; a
		        	// delimiter split across two reads is found after the next append.
		        	for(int i=0; i + token.length <= bufLen; i++){
		        		sn = 0;
		        		for(int j = 0; j < token.length; j++){
		        			if(buffer[i+j] == token[j]){
		        				sn++;
		        			}else{
		        				continue;
		        			}
		        		}
	        			if(sn == token.length){
	        				// Pieces under three bytes, such as back-to-back delimiters, are
	        				// skipped because three trailer bytes are read below.
	        				if(i - staIndex < 3){
	        					i += token.length - 1;
	        					staIndex = i + 1;
	        					continue;
	        				}
	        				byte[] tmp = new byte[i-staIndex];//去掉分隔符<!ROW>
	        				System.arraycopy(buffer, staIndex, tmp, 0, tmp.length);
	        				// The last byte of a piece is read as key, the second last as fps and
	        				// the third last as size.
	        				byte key = tmp[tmp.length-1];
	        				byte fps = tmp[tmp.length-2];
	        				byte size = tmp[tmp.length-3];
	        				// Bytes are signed, so a value above 127 reads as negative and leaves
	        				// frameRate unchanged; audio pieces update it too.
	        				if(fps > 0){
	        					frameRate = fps;
	        				}
	        				if(tmp.length > 4 && tmp[0] == 'V' && tmp[1] == 'S' && tmp[2] == 'T' && tmp[3] == 'A'){
	        					synchronized (lst_audio) {
	        						lst_audio.add(tmp);
	        					}
	        				}else synchronized (lst_data) {
	        					// Until the first key frame, video pieces are dropped, so the
	        					// queue always begins at a key frame.
	        					if(first){
									if(key == 1){//first buffer only for key frame
										vpSize = size;
										lst_data.add(tmp);
										first = false;
									}
								}else{
									lst_data.add(tmp);
								}
		        					
							}
	        				i += token.length - 1;
	        				staIndex = i + 1;
	        			}
		        	}
		        	
		        	// For example, with bufLen 100 and the last delimiter ending before index 80,
		        	// bytes 80 to 99 move to the front and bufLen becomes 20. When no delimiter
		        	// was found, staIndex stays 0 and all bytes are kept for the next read.
		        	if(staIndex > 0 && staIndex < bufLen){//把剩余未处理的数据移到缓存开头
		        		bufLen -= staIndex;
		        		System.arraycopy(buffer, staIndex, buffer, 0, bufLen);
		        	}else if(staIndex == bufLen){
		        		bufLen = 0;
		        	}
		        	
		        	sleep(10);
		        }
		        start = false;
		        close();
		    }
		    catch(Exception e)
		    {
		    	System.out.println("");
		    	// Any failure, including the read timeout or a socket closed by stop, ends the
		    	// stream the same way.
		    	start = false;
		    	close();
		      e.printStackTrace();
		    }
		}
		
		/**
		 * 休眠时间
		 * @param fRate		正常速度
		 * @param bs		从服务器端获取的桢缓存情况
		 * @return
		 */
		public int SleepTime(int fRate, int bs){
			// fRate must be positive, because zero throws ArithmeticException. Example: fRate 25
			// and bs 50 give st 40, then 40 × (1 + 0.05 × 12 − 1.0) = 24, since fRate/2 is integer
			// division.
			int st = 1000/fRate;
			double tt = st * (1 + (0.05 * (fRate/2) - 0.02*bs));
			st = (int)tt;
			
			if(bs >= 10){
				hn++;
			}
			
			if(bs <= 2){
				ln++;
			}
			
			// From the tenth call with at least 10 buffered onward, each further such call is 10
			// shorter, because hn drops back to 9 after each cut.
			if(hn >= 10){
				st -= 10;
				hn--;
			}
			
			// Likewise, the fifth call with at most 2 buffered, and each later one, adds 10.
			if(ln >= 5){
				st += 10;
				ln--;
			}
			
			// A non-positive result falls back to 20. Example: fRate 25 and bs 100 give 40 × (1.6
			// − 2.0) = −16, which becomes 20.
			if(st <= 0){
				st = 20;
			}
			return st;
		}
	}
	
}
