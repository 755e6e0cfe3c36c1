/*
 * init ignores its arguments; decode ignores type and copies the first dataLen bytes.
 */
package me.cyvavan.stubs;

import com.fentefen.ZpavCom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native Zpav codec library that ZpavCom loads: no package serves this codec, so
 * a plain Robolectric shadow. The stand-in platform sends Zpav (VSTV) frames raw, as bottom-up BGR,
 * so decode answers the payload as it is.
 */
@Implements(ZpavCom.class)
public class ShadowZpavCom {

	@Implementation
	protected static void __staticInitializer__() {
		// the native library is not loaded
	}

	@Implementation
	public int init(int w, int h, int type) {
		return 1;
	}

	@Implementation
	public byte[] decode(int type, byte[] inData, int dataLen) {
		byte[] out = new byte[dataLen];
		System.arraycopy(inData, 0, out, 0, dataLen);
		return out;
	}
}
