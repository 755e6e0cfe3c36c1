/*
 * Loads the native ZpavCom library when the class is first used and exposes its init, settings,
 * encode, decode and release calls as native methods.
 */
package com.fentefen;

public class ZpavCom {
	static {
		System.loadLibrary("ZpavCom");
	}
	
	public native int init(int w,int h,int type);
	
	public native void setKeyFrameRate(int type);
	
	public native void setQP(int qp);
	
	public native void setCodeMode(int mode);
	
	public native boolean isKey();
	
	public native void release(int type);
	
	public native byte[] encode(int type,byte[] inData,int inLen);
	
	public native byte[] decode(int type,byte[] inData,int dataLen);
	
}
