/*
 * Robolectric tests of PlayVideo reached through the tree. They cover camera frames and audio,
 * switching cameras by swipe, pan, tilt and zoom commands with their speed, saving the shown
 * frame, the error on a refused stream, and SmoothFrame pacing. Every opened player is recorded in
 * OPENED and destroyed after the test, because all players share one TcpSocketChannel. Frames are
 * recognised by the colour at the image's centre, and server calls by lines in Platform's log.
 */
package me.cyvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.cyvavan.stubs.Platform;
import me.cyvavan.tree.TreeView;
import me.cyvavan.util.CustomerHttpClient;
import me.cyvavan.vplayer.SmoothFrame;
import me.cyvavan.vplayer.TcpSocketChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {

	/**
	 * Static, so that PictureActivityTest's fresh instance can close these players too.
	 */
	private static final List<ActivityController<PlayVideo>> OPENED = new ArrayList<ActivityController<PlayVideo>>();

	/** The intent with which the tree opens PlayVideo on a camera of a node under 一号门店. */
	static Intent playIntent(String node, String camera) throws Exception {
		// Signs in, taps 一号门店, the node and then the camera in the tree; the tree's next started
		// intent is the one for PlayVideo.
		TreeActivity tree = LoginActivityTest.openTree();
		TreeView view = (TreeView) tree.findViewById(R.id.treeView);
		TreeActivityTest.tap(view, "一号门店");
		TreeActivityTest.tap(view, node);
		TreeActivityTest.tap(view, camera);
		return shadowOf(tree).getNextStartedActivity();
	}

	static ActivityController<PlayVideo> play(String node, String camera) throws Exception {
		ActivityController<PlayVideo> controller = Robolectric.buildActivity(PlayVideo.class, playIntent(node, camera));
		// Recorded before setup, so leavePlayers destroys it even when the test fails later.
		OPENED.add(controller);
		return controller.setup();
	}

	/** Leaves the players a test opened, as the user would, so that the shared channel is free. */
	@After
	public void leavePlayers() {
		for (ActivityController<PlayVideo> controller : OPENED) {
			// Controllers that are already destroyed are skipped, so none is destroyed twice.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		OPENED.clear();
	}

	/** Waits until the image shows a frame of the colour the stand-in drew for the camera. */
	public static void waitForColour(ImageView image, int rgb) {
		Waits.until("a frame of colour " + Integer.toHexString(rgb), () -> {
			if (!(image.getDrawable() instanceof BitmapDrawable)) {
				return false;
			}
			Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
			int pixel = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
			// Shifts 0, 8 and 16 take the blue, green and red bytes, ignoring alpha, and each must
			// be within 24. For example, 0xc02f38 against 0xc83232 differs by 8, 3 and 6, so it
			// matches.
			for (int shift = 0; shift <= 16; shift += 8) {
				if (Math.abs(((pixel >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 24) {
					return false;
				}
			}
			return true;
		});
	}

	static void swipe(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// Down at x from and up at x to, 100 later and both at y 50; the swipe's direction is the
		// sign of to minus from.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 50, 0));
	}

	@Test
	public void h264CameraShowsLoadingThenFramesAndPlaysAudio() throws Exception {
		AtomicInteger pcm = new AtomicInteger();
		// Counts the PCM bytes written to any AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.addAndGet(data.length));
		ActivityController<PlayVideo> controller = Robolectric.buildActivity(PlayVideo.class,
				playIntent("大厅", "大厅东")).create();
		OPENED.add(controller);
		// After create alone, the loading text shows and the image stays hidden until frames
		// arrive.
		shadowOf(Looper.getMainLooper()).idle();
		PlayVideo activity = controller.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_reading).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.video_image).getVisibility());
		assertEquals("大厅东", ((TextView) activity.findViewById(R.id.tv_cameraName)).getText().toString());
		controller.start().resume().visible();

		// Once frames arrive the loading text is hidden, and the server has received the
		// confirmation for c1 with the client's session.
		waitForColour((ImageView) activity.findViewById(R.id.video_image), 0xc83232);
		assertEquals(View.GONE, activity.findViewById(R.id.tv_reading).getVisibility());
		assertTrue(Platform.log().contains(
				"confirmConnect cameraId=c1 jsessionid=" + CustomerHttpClient.getInstance().getSessionID()));
		Waits.until("PCM at the audio track", () -> pcm.get() > 0);

		controller.pause().stop().destroy();
		// Destroying the player stops the shared channel.
		assertFalse(TcpSocketChannel.getInstance().getRunStatus());
	}

	@Test
	public void framesArePacedAtTheFrameRateTheServerReports() {
		SmoothFrame sf = new SmoothFrame();
		sf.setFrameRate(25);
		sf.setBufSize(50); // two seconds of frames: the buffer that the pacing aims at
		sf.BeginNextFrame();
		int sleep = sf.SleepTime();
		// At 25 frames a second each frame takes 1000 / 25 = 40, and with the buffer at its aim
		// the pause must fall between 31 and 40.
		assertTrue("sleep " + sleep, sleep > 30 && sleep <= 40);
	}

	@Test
	public void zpavAndDvrCamerasShowFrames() throws Exception {
		ActivityController<PlayVideo> zpav = play("后厨", "仓库");
		waitForColour((ImageView) zpav.get().findViewById(R.id.video_image), 0xc8b432);
		// The first player is closed before the second opens, since both would use the one
		// channel.
		leavePlayers();

		ActivityController<PlayVideo> dvr = play("后厨", "后厨录像");
		waitForColour((ImageView) dvr.get().findViewById(R.id.video_image), 0x32b432);
	}

	/**
	 * The timeout is what ends leaveWhileQueued if destroy never returns.
	 */
	@Test(timeout = 60000)
	public void refusedStreamShowsErrorAndCloses() throws Exception {
		ActivityController<PlayVideo> controller = play("后厨", "停用通道");
		Waits.until("screen closes", () -> controller.get().isFinishing());
		assertEquals("转发服务器错误！", ShadowToast.getTextOfLatestToast());

		// Leaving while the refusal is still queued must not wait for a stream that never began.
		ActivityController<PlayVideo> early = Robolectric.buildActivity(PlayVideo.class,
				playIntent("后厨", "停用通道")).create();
		OPENED.add(early);
		// Destroys the screen while message 4 is still queued on the player's handler, and checks
		// that destroy returns within 10 seconds.
		leaveWhileQueued(early, early.get().handler, 4);
	}

	/** Leaves the screen while message what is still queued; the test's timeout ends a wait that never would. */
	static void leaveWhileQueued(ActivityController<?> controller, Handler handler, int what) throws Exception {
		// Polls in 20 ms steps; if the message never comes, the test's timeout ends the wait.
		while (!handler.hasMessages(what)) {
			Thread.sleep(20);
		}
		long start = System.currentTimeMillis();
		controller.destroy();
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void swipeSwitchesToNextCameraAndWraps() throws Exception {
		ActivityController<PlayVideo> controller = play("大厅", "大厅东");
		PlayVideo activity = controller.get();
		ImageView video = (ImageView) activity.findViewById(R.id.video_image);
		TextView name = (TextView) activity.findViewById(R.id.tv_cameraName);
		waitForColour(video, 0xc83232);

		// A swipe from 300 to 100 moves to the next camera of the node.
		swipe(video, 300, 100);
		Waits.until("next camera's name", () -> name.getText().toString().equals("大厅西"));
		waitForColour(video, 0x3232c8);

		// 大厅后门 is offline: the swipe passes it, the next wraps to the first camera
		swipe(video, 300, 100);
		swipe(video, 300, 100);
		Waits.until("first camera's name", () -> name.getText().toString().equals("大厅东"));
		waitForColour(video, 0xc83232);
	}

	/** A tap: a touch that goes down and up in one place. */
	static void press(View view) {
		swipe(view, 5, 5);
	}

	static void waitForLog(String entry) {
		Waits.until(entry, () -> Platform.log().contains(entry));
	}

	@Test
	public void controlsSendCommandsWithTheSpeedShown() throws Exception {
		PlayVideo activity = play("大厅", "大厅东").get();
		String session = " jsessionid=" + CustomerHttpClient.getInstance().getSessionID();
		TextView speed = (TextView) activity.findViewById(R.id.tv_zhuansu);

		press(activity.findViewById(R.id.iv_up));
		// A press sends the move with param 1 on touch down and param 0 on release, both at speed
		// 32, the value for 0%.
		waitForLog("PTZControl sxtid=c1 type=7 param=1 speed=32" + session);
		waitForLog("PTZControl sxtid=c1 type=7 param=0 speed=32" + session);
		press(activity.findViewById(R.id.iv_zoom_in));
		waitForLog("PTZControl sxtid=c1 type=4 param=1 speed=32" + session);

		activity.findViewById(R.id.iv_plus).performClick();
		// Each plus adds 12.5%, so eight clicks reach +100%, and the ten clicks check the clamp;
		// at +100% the speed sent becomes 64.
		Waits.until("speed text", () -> speed.getText().toString().equals("转速:+12.5%"));
		for (int i = 0; i < 9; i++) {
			activity.findViewById(R.id.iv_plus).performClick();
		}
		Waits.until("speed clamped at +100%", () -> speed.getText().toString().equals("转速:+100%"));
		press(activity.findViewById(R.id.iv_left));
		waitForLog("PTZControl sxtid=c1 type=7 param=3 speed=64" + session);
		// Sixteen minus clicks go from +100% to -100%, and the seventeenth checks the lower clamp.
		for (int i = 0; i < 17; i++) {
			activity.findViewById(R.id.iv_minus).performClick();
		}
		Waits.until("speed clamped at -100%", () -> speed.getText().toString().equals("转速:-100%"));
	}

	@Test
	public void cutSavesTheShownFrameAsJpeg() throws Exception {
		PlayVideo activity = play("大厅", "大厅东").get();
		waitForColour((ImageView) activity.findViewById(R.id.video_image), 0xc83232);
		File dir = new File(Environment.getExternalStorageDirectory(), "vsstooSource");

		// With storage removed, cut shows a toast and creates no folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.findViewById(R.id.cut).performClick();
		assertEquals("sd卡不存在或写保护", ShadowToast.getTextOfLatestToast());
		assertFalse(dir.exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity.findViewById(R.id.cut).performClick();
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		try (FileInputStream in = new FileInputStream(saved[0])) {
			// JPEG files begin with the bytes 0xFF 0xD8.
			assertEquals(0xff, in.read());
			assertEquals(0xd8, in.read());
		}
	}
}
