/*
 * Loads the native SpeexCode library on first use and declares its init, encode, decode and unInit
 * calls.
 */
package com.talsalio;

public class SpeexCode {
	static {
		System.loadLibrary("SpeexCode");
	}
	
	public native int init(int type,int quality);
	
	public native int encode(byte[] inData,int inLen,byte[] out);
	
	public native int decode(byte[] inData,int inLen,byte[] out);
	
	public native void unInit(int state);
}
