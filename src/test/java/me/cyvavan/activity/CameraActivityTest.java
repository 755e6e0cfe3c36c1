/*
 * Robolectric tests of CameraActivity opened on node 100 of club1. They check the list of three
 * cameras with their on and off icons, the list surviving a leave and return while loading, an
 * offline camera being refused, ShowVideo being opened, and ShowVideo starting a stream only when
 * it stays open. Intents come from ShopListActivityTest.signedIn, and rows are read with
 * CameraListActivityTest.rows.
 */
package me.cyvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import me.cyvavan.stubs.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	static Intent hallIntent() throws Exception {
		// Passes a null session to signedIn and adds the node id, owner and title extras the
		// screen is opened with.
		return ShopListActivityTest.signedIn(CameraActivity.class, null).putExtra("nodeID", "100")
				.putExtra("ownerName", "club1").putExtra("nodeName", "大厅");
	}

	static CameraActivity hall() throws Exception {
		return Robolectric.buildActivity(CameraActivity.class, hallIntent()).setup().get();
	}

	@Test
	public void leftWithHomeAndReopenedWhileLoadingThenListsCameras() throws Exception {
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, hallIntent())
				.create().start().resume();
		// The list is checked after a full stop and restart that follows resume at once, while
		// loading may still be underway.
		controller.pause().stop().restart().start().resume();
		ListView list = (ListView) controller.get().findViewById(R.id.cameralist);
		assertEquals("大厅东 大厅西 大厅后门", CameraListActivityTest.rows(list, R.drawable.camera_on,
				R.drawable.camera_on, R.drawable.camera_off));
	}

	@Test
	public void listsCamerasOpensUsableOneAndGoesBack() throws Exception {
		CameraActivity activity = hall();
		ListView list = (ListView) activity.findViewById(R.id.cameralist);
		assertEquals("大厅东 大厅西 大厅后门", CameraListActivityTest.rows(list, R.drawable.camera_on,
				R.drawable.camera_on, R.drawable.camera_off));

		// Position 2 is 大厅后门, drawn with camera_off; clicking it only shows a toast and starts
		// nothing.
		list.performItemClick(null, 2, 2);
		assertEquals("摄像头不可用！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		list.performItemClick(null, 0, 0);
		Intent show = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowVideo.class.getName(), show.getComponent().getClassName());
		assertEquals("c1", show.getStringExtra("cameraId"));

		activity.findViewById(R.id.backto_shoplist).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showVideoShowsTheCamerasFrames() throws Exception {
		CameraActivity activity = hall();
		ListView list = (ListView) activity.findViewById(R.id.cameralist);
		// The adapter may be attached after setup returns, so the click waits for it.
		Waits.until("list shown", () -> list.getAdapter() != null);
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Left while its stream server is still looked up, the screen starts no stream afterwards.
		String connect = "confirmConnect cameraId=c2 jsessionid=" + intent.getStringExtra("sessionID");
		Robolectric.buildActivity(ShowVideo.class, intent).create().destroy();
		// The sleeps around idling the main looper let any pending lookup finish and post its
		// result, so a late start would show up in the log.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1500);
		assertFalse(Platform.log().contains(connect));

		// A screen that stays open does start the stream: a frame of the expected colour arrives
		// and the log gains the line.
		ActivityController<ShowVideo> show = Robolectric.buildActivity(ShowVideo.class, intent).setup();
		PlayVideoTest.waitForColour((ImageView) show.get().findViewById(R.id.video_image), 0x3232c8);
		assertTrue(Platform.log().contains(connect));
		// Destroying the screen releases the shared channel for later tests.
		show.pause().stop().destroy();
	}
}
