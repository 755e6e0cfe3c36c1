/*
 * Opens a TCP connection and, on a background ReceiveThread, splits the incoming bytes into frames
 * separated by the six-byte marker "<!ROW>". Each frame keeps its trailing size, fps and key bytes
 * and is queued in lst_data, while its size byte goes to whSize. getData and getSize remove the
 * oldest entry under the same locks the receiver uses, returning null when empty. The volatile
 * start flag is shared: init sets it, close clears it, and the receive loop runs only while it
 * holds.
 */
package me.cyvavan.vplayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.ArrayList;

import me.cyvavan.util.ConnectionUtil;

public class TcpSocket {
	
	String ip = "";
	int port = 0;
	volatile boolean start = false;
	ArrayList<byte[]> lst_data = new ArrayList<byte[]>();//frame buffer list(420)
	ReceiveThread rt = null;
	/**	画面尺寸编号 */
	ArrayList<int[]> whSize = new ArrayList<int[]>();
	private String cameraId;
	private String serverIP;
	private String sessionID;
	private String webAddress;

	public TcpSocket(String ip, int port, String cameraId, String serverIp, String sessionId, String webAddr){
		this.ip = ip;
		this.port = port;
		this.cameraId = cameraId;
		this.serverIP = serverIp;
		this.sessionID = sessionId;
		this.webAddress = webAddr;
	}
	
	/**
	 * 初始化TCP连接
	 * @return
	 */
	public boolean init(){
		boolean result = false;
		try {
			// While start is true a second call opens nothing and returns false.
			if(!start){
				Socket s = new Socket(ip, port);
				// A read blocked for 5 s throws, and the receiver's catch block then clears start
				// and closes the socket.
				s.setSoTimeout(5000);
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
		// Only clears the flag; the receiver closes the socket when it next checks the flag, after
		// its current read and sleep.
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
	public byte[] getData(){
		synchronized (lst_data) {
			byte[] frame = null;
			if(lst_data.size() > 0) {
				frame = lst_data.remove(0);
			}
			return frame;
		}
	}
	
	/**
	 * get size
	 * @return [0] size code
	 */
	public int[] getSize(){
		synchronized (whSize) {
			int[] size = null;
			if (whSize.size() > 0) {
				size = whSize.remove(0);
			}
			return size;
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
		final int bSize = (1024 * 1024); 
		
		public ReceiveThread(Socket s)
		{
				this.s = s;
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
		        // Each byte is turned from an ASCII digit into its numeric value before the head
		        // is sent.
		        for(int i = head.length -1; i >=0; i--){//每个字节减去'0'
		        	head[i] -= '0';
		        }
				out.write(head);
				out.flush();
				sleep(10);
				
				ConnectionUtil util = new ConnectionUtil();
				util.getKeyFrame(cameraId, serverIP, sessionID, webAddress);
				boolean first = true;
		        while(start)
		        {
		        	// Appends after unconsumed bytes; if 1 MiB piles up with no marker, the
		        	// requested length is 0, read returns 0 and the loop ends.
		        	int n = in.read(buffer,bufLen, bSize - bufLen);
		        	if(n <= 0){
		        		break;
		        	}
		        	bufLen += n;
		        	int staIndex = 0;
		        	int sn = 0;
		        	// Example: "ABCDE<!ROW>" matches at i = 5, giving frame ABCDE with size 'C',
		        	// fps 'D' and key 'E'.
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
	        				// Pieces shorter than the three trailer bytes, such as the empty one
	        				// before a leading marker, are skipped.
	        				if(i - staIndex < 3){
	        					i += token.length - 1;
	        					staIndex = i + 1;
	        					continue;
	        				}
	        				byte[] tmp = new byte[i-staIndex];//去掉分隔符<!ROW>
	        				System.arraycopy(buffer, staIndex, tmp, 0, tmp.length);
	        				byte key = tmp[tmp.length-1];
	        				byte fps = tmp[tmp.length-2];
	        				byte size = tmp[tmp.length-3];
	        				synchronized (whSize) {
	        					int[] tmpSize = new int[1];
	        					tmpSize[0] = size;
	        					whSize.add(tmpSize);
							}
	        					synchronized (lst_data) {
									// Pieces are dropped until one has key byte 1, so the queue
									// starts on a key frame; whSize still gets every piece.
									if(first){
										if(key == 1){//first buffer only for key frame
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
		        	
		        	// Moves the partial frame after the last marker to the front; with no marker,
		        	// staIndex stays 0 and the bytes stay in place.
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
		    	start = false;
		    	close();
		      e.printStackTrace();
		    }
		}
	}
}
