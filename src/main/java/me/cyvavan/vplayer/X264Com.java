/*
 * Declares native x264 init, release and decode calls; the library loads in the static
 * initializer.
 */
package me.cyvavan.vplayer;

//JNI x264 library for Android
public class X264Com {
	static {
		System.loadLibrary("");
	}

	public native int init(int W,int H);
	public native void release();
	public native byte[] decodeN(byte[] src, int wsize);
	public native byte[] decode(byte[] src, int wsize);
}
