/*
 * Robolectric tests of CameraListActivity opened on site 10 of club1. Tapping a node replaces the
 * list with its cameras and the title with the node's name, and tapping a usable camera opens
 * PlayVideo. Back returns one level before the screen finishes, and a session marked expired still
 * loads the list.
 */
package me.cyvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraListActivityTest {

	static Intent site(String session) throws Exception {
		return ShopListActivityTest.signedIn(CameraListActivity.class, session)
				.putExtra("nodeID", "10").putExtra("ownerName", "club1").putExtra("nodeName", "一号门店");
	}

	/**
	 * Reads rows using the camera list's own image and name ids.
	 */
	static String rows(ListView list, int... icons) {
		return ShopListActivityTest.rows(list, R.id.camera_image, R.id.camera_name, icons);
	}

	@Test
	public void drillsDownLevelByLevelAndBack() throws Exception {
		CameraListActivity activity = Robolectric.buildActivity(CameraListActivity.class, site(null)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.cameralist);
		assertEquals("大厅 后厨", rows(list, R.drawable.node, R.drawable.node_off));
		assertEquals("一号门店", ((TextView) activity.findViewById(R.id.node_name)).getText().toString());
		// Keeping the first listener lets the test notice when the next level's listener replaces
		// it, which marks that level as loaded.
		ListView.OnItemClickListener firstLevel = list.getOnItemClickListener();

		list.performItemClick(null, 0, 0);
		Waits.until("next level", () -> list.getOnItemClickListener() != firstLevel);
		assertEquals("大厅东 大厅西 大厅后门",
				rows(list, R.drawable.camera_on, R.drawable.camera_on, R.drawable.camera_off));
		assertEquals("大厅", ((TextView) activity.findViewById(R.id.node_name)).getText().toString());

		list.performItemClick(null, 2, 2);
		assertEquals("摄像头不可用！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		list.performItemClick(null, 1, 1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayVideo.class.getName(), play.getComponent().getClassName());
		assertEquals("c2", play.getStringExtra("cameraId"));
		assertEquals("大厅西", play.getStringExtra("cameraName"));
		// The camera's position in the shown list travels with the intent.
		assertEquals(1, play.getIntExtra("position", -1));

		activity.findViewById(R.id.backto_shoplist).performClick();
		// Back at the second level goes up instead of finishing; populateItems makes the ListView
		// build rows from the new adapter before they are read.
		shadowOf(list).populateItems();
		assertEquals("大厅 后厨", rows(list, R.drawable.node, R.drawable.node_off));
		assertEquals("一号门店", ((TextView) activity.findViewById(R.id.node_name)).getText().toString());
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.backto_shoplist).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lostSessionSignsInAgainWithThePassword() throws Exception {
		// The session in the intent is "expired", yet the first level still lists both nodes.
		CameraListActivity activity = Robolectric.buildActivity(CameraListActivity.class, site("expired")).setup()
				.get();
		assertEquals("大厅 后厨", rows((ListView) activity.findViewById(R.id.cameralist), R.drawable.node,
				R.drawable.node_off));
	}
}
