/*
 * Robolectric sends SpeexCode's init and decode here: init sizes one encoded frame by encoding a
 * silent one, and decode steps through the input by that size.
 */
package me.cyvavan.stubs;

import com.talsalio.SpeexCode;

import java.io.StreamCorruptedException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/**
 * Stand-in for the native Speex library that SpeexCode loads (its .so can't be had): a Robolectric
 * shadow that decodes 8 kHz narrowband Speex with javasound-speex into 16-bit little-endian PCM.
 */
@Implements(SpeexCode.class)
public class ShadowSpeexCode {
	private SpeexDecoder decoder;
	private int frameBytes;

	@Implementation
	protected static void __staticInitializer__() {
		// the native library is not loaded
	}

	@Implementation
	public int init(int type, int quality) {
		decoder = new SpeexDecoder();
		decoder.init(0, 8000, 1, false);
		// the size of one encoded frame at this quality
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(0, quality, 8000, 1);
		encoder.processData(new short[encoder.getFrameSize()], 0, encoder.getFrameSize());
		frameBytes = encoder.getProcessedDataByteSize();
		return 1;
	}

	/** Decodes the whole frames in the first inLen bytes; answers the PCM byte count. */
	@Implementation
	public int decode(byte[] inData, int inLen, byte[] out) {
		int written = 0;
		try {
			for (int at = 0; at + frameBytes <= inLen; at += frameBytes) {
				decoder.processData(inData, at, frameBytes);
				if (written + decoder.getProcessedDataByteSize() > out.length) {
					break;
				}
				written += decoder.getProcessedData(out, written);
			}
		} catch (StreamCorruptedException e) {
			return written;
		}
		return written;
	}
}
