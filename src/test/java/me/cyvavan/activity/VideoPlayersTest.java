/*
 * Runs the two player screens against Platform's streams. cameraOfSite builds CameraListActivity
 * from CameraListActivityTest.site, clicks a node row and waits for the list's click listener to
 * change, which is taken to mean the camera rows are showing. It then clicks a camera row and
 * retargets the intent that was started at the chosen player, so both players get the extras the
 * list gives. The tests wait for frames of the expected colour and for PTZControl entries in
 * Platform's log.
 */
package me.cyvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** PlayVideoActivity and VideoPlayActivity, started with CameraListActivity's extras for a camera. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayersTest {

	/** Lists the hall in CameraListActivity and answers the extras it passes for its first camera. */
	static Intent firstCameraOfHall(Class<? extends Activity> player) throws Exception {
		return cameraOfSite(player, 0, 0);
	}

	/** Opens the site's node at row node in CameraListActivity and answers the extras of its camera row. */
	static Intent cameraOfSite(Class<? extends Activity> player, int node, int camera) throws Exception {
		CameraListActivity list = Robolectric.buildActivity(CameraListActivity.class, CameraListActivityTest.site(null))
				.setup().get();
		ListView rows = (ListView) list.findViewById(R.id.cameralist);
		Waits.until("sites", () -> rows.getAdapter() != null);
		// The first listener is kept so that the wait below can detect the swap by reference
		// comparison.
		ListView.OnItemClickListener sites = rows.getOnItemClickListener();
		rows.performItemClick(null, node, 0);
		Waits.until("node", () -> rows.getOnItemClickListener() != sites);
		rows.performItemClick(null, camera, 0);
		// setClass keeps all extras and replaces only the target component, so one run of the list
		// can feed either player.
		return shadowOf(list).getNextStartedActivity().setClass(list, player);
	}

	@Test
	public void playVideoActivityShowsFramesSteersAndSwipes() throws Exception {
		ActivityController<PlayVideoActivity> controller = Robolectric.buildActivity(PlayVideoActivity.class,
				firstCameraOfHall(PlayVideoActivity.class)).setup();
		PlayVideoActivity activity = controller.get();
		ImageView video = (ImageView) activity.findViewById(R.id.video_image);
		PlayVideoTest.waitForColour(video, 0xc83232);

		// Platform writes jsessionid last in each log entry, so every expected entry ends with
		// this suffix.
		String session = " jsessionid=" + activity.getIntent().getStringExtra("sessionID");
		PlayVideoTest.press(activity.findViewById(R.id.iv_down));
		// One press is expected to log two entries in order, first param=2 and then param=0, both
		// with the same type and speed.
		PlayVideoTest.waitForLog("PTZControl sxtid=c1 type=7 param=2 speed=32" + session);
		PlayVideoTest.waitForLog("PTZControl sxtid=c1 type=7 param=0 speed=32" + session);

		// After the swipe, the test expects the next camera of the hall, 大厅西, to show its name and
		// frames of a different colour.
		PlayVideoTest.swipe(video, 300, 100);
		TextView name = (TextView) activity.findViewById(R.id.tv_cameraName);
		Waits.until("next camera's name", () -> name.getText().toString().equals("大厅西"));
		PlayVideoTest.waitForColour(video, 0x3232c8);
		// The activity is taken through pause, stop and destroy so that it goes through its
		// teardown before the test ends.
		controller.pause().stop().destroy();
	}

	@Test
	public void videoPlayActivityShowsFramesAndZooms() throws Exception {
		ActivityController<VideoPlayActivity> controller = Robolectric.buildActivity(VideoPlayActivity.class,
				firstCameraOfHall(VideoPlayActivity.class)).create();
		VideoPlayActivity activity = controller.get();
		assertFalse("stream set up on the UI thread", activity.f_x264);
		controller.start().resume().visible();
		PlayVideoTest.waitForColour((ImageView) activity.findViewById(R.id.video_image), 0xc83232);

		String session = " jsessionid=" + activity.getIntent().getStringExtra("sessionID");
		PlayVideoTest.press(activity.findViewById(R.id.iv_zoom_out));
		PlayVideoTest.waitForLog("PTZControl sxtid=c1 type=4 param=2 speed=32" + session);
		PlayVideoTest.waitForLog("PTZControl sxtid=c1 type=4 param=0 speed=32" + session);
		controller.pause().stop().destroy();
	}

	/**
	 * The timeout ends the test if a player never closes.
	 */
	@Test(timeout = 60000)
	public void playersLeftBeforeTheirRefusalIsShownClose() throws Exception {
		ActivityController<VideoPlayActivity> video = Robolectric.buildActivity(VideoPlayActivity.class,
				cameraOfSite(VideoPlayActivity.class, 1, 2)).create();
		assertEquals("停用通道", video.get().getIntent().getStringExtra("cameraName"));
		// The player is only created before it is handed, with its handler, to leaveWhileQueued.
		PlayVideoTest.leaveWhileQueued(video, video.get().handler, 3);

		ActivityController<PlayVideoActivity> play = Robolectric.buildActivity(PlayVideoActivity.class,
				cameraOfSite(PlayVideoActivity.class, 1, 2)).create();
		PlayVideoTest.leaveWhileQueued(play, play.get().handler, 3);
	}
}
