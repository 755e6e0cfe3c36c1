/*
 * Plays audio pulled from the shared TcpSocketChannel. The constructor sets up a SpeexCode
 * instance, and startPlay launches a background loop. Every 10 ms the loop takes a packet from
 * getAudioData, strips its header, decodes it and writes the PCM to an 8000 Hz mono 16-bit
 * AudioTrack. The isPlay flag is the only link between caller and loop. stopPlay clears it, and
 * the loop ends after its current pass, then stops and releases the track.
 */
package com.talsalio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import me.cyvavan.vplayer.TcpSocketChannel;

public class SpeexPlayer {
	private AudioTrack audioTrack;
	private boolean isPlay = false;
	private SpeexCode speex;
	private TcpSocketChannel tsc;
	int bufLen = 0;

	public SpeexPlayer() {
		speex = new SpeexCode();
		speex.init(1, 4);
		tsc = TcpSocketChannel.getInstance();
	}

	public void startPlay() {
		RecordPlayThread rpt = new RecordPlayThread();
		Thread th = new Thread(rpt);
		// Set before the thread starts, or its loop may see false and end at once.
		this.isPlay = true;
		th.start();
	}
	
	public void stopPlay(){
		System.out.println("stop play!!!!");
		this.isPlay = false;
	
	}

	class RecordPlayThread extends Thread {
		@Override
		public void run() {
			int bufsize = 0;
			android.os.Process.setThreadPriority(
					android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			try {
				bufsize = AudioTrack.getMinBufferSize(8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufsize,
						AudioTrack.MODE_STREAM);

				byte[] bs = new byte[bufsize];
				audioTrack.play();
				System.out.println("audioTrack.play()");

				// Decoded output lands in this fixed 4096-byte buffer, so one packet can yield at
				// most 4096 bytes of PCM.
				byte[] decodeData = new byte[1024 * 4];
				int deLen = 0;

				while (isPlay) {
					if (tsc != null) {
						byte[] tempBuffer = tsc.getAudioData();

						// Packets of 12 bytes or less have no payload after the header and are
						// skipped.
						if (tempBuffer != null && tempBuffer.length > 8 + 4) {
							// skip the 12-byte packet header
							byte[] inData = new byte[tempBuffer.length - 8 - 4];
							System.arraycopy(tempBuffer, 12, inData, 0,
									tempBuffer.length - 8 - 4);
							deLen = speex.decode(inData, inData.length, decodeData);
							System.out.println("decode len = " + deLen);
							// Only a length from 1 to 4096 is copied out; zero or negative decode
							// results are dropped.
							if (deLen > 0 && deLen <= decodeData.length) {
								byte[] out = new byte[deLen];
								System.arraycopy(decodeData, 0, out, 0, deLen);

								audioTrack.write(out, 0, deLen);
							}
						}
					}
					// Stops the loop from spinning when no data is waiting, so stopPlay takes
					// effect within about one pass.
					sleep(10);
				}
			} catch (Exception t) {
				t.printStackTrace();
			} finally {
				// The track is null when creating it failed.
				if (audioTrack != null) {
					audioTrack.stop();
					audioTrack.release();
				}
			}
		}
	}

}
