/*
 * Robolectric sends X264Com calls here; decode skips to the first Annex B start code, decodes with
 * jcodec, then writes rows bottom-up with red and blue swapped.
 */
package me.cyvavan.stubs;

import java.nio.ByteBuffer;

import me.cyvavan.vplayer.X264Com;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native x264 library that X264Com loads (its .so can't be had): a Robolectric
 * shadow that decodes H.264 with jcodec and answers the picture as bottom-up BGR, 3 bytes a pixel.
 */
@Implements(X264Com.class)
public class ShadowX264Com {
	private int width;
	private int height;
	private H264Decoder decoder;

	@Implementation
	protected static void __staticInitializer__() {
		// the native library is not loaded
	}

	@Implementation
	public int init(int w, int h) {
		width = w;
		height = h;
		decoder = new H264Decoder();
		return 1;
	}

	@Implementation
	public void release() {
		decoder = null;
	}

	@Implementation
	public byte[] decodeN(byte[] src, int wsize) {
		return decode(src, wsize);
	}

	/** Decodes the access unit in the first wsize bytes; null when no picture comes out. */
	@Implementation
	public byte[] decode(byte[] src, int wsize) {
		int start = 0;
		while (start + 3 < wsize && !(src[start] == 0 && src[start + 1] == 0
				&& (src[start + 2] == 1 || src[start + 2] == 0 && src[start + 3] == 1))) {
			start++;
		}
		if (decoder == null || start + 3 >= wsize) {
			return null;
		}
		try {
			// Each side is rounded up to a multiple of 16, so a width of 100 becomes 112 and the
			// buffer holds whole macroblocks.
			Picture buffer = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J);
			Picture frame = decoder.decodeFrame(ByteBuffer.wrap(src, start, wsize - start), buffer.getData());
			if (frame == null || frame.getWidth() < width || frame.getHeight() < height) {
				return null;
			}
			Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
			ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
			byte[] in = rgb.getPlaneData(0);
			byte[] out = new byte[width * height * 3];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int from = (y * frame.getWidth() + x) * 3;
					int to = ((height - 1 - y) * width + x) * 3;
					out[to] = (byte) (in[from + 2] + 128);
					out[to + 1] = (byte) (in[from + 1] + 128);
					out[to + 2] = (byte) (in[from] + 128);
				}
			}
			return out;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
