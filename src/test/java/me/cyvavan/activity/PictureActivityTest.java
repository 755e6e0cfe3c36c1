/*
 * Robolectric tests of the screenshot list and viewer. Before each test, three 8 by 8 JPEG files
 * named a, b and c are written to vsstooSource, and the list shows them in name order. ViewPicture
 * is driven through stepping, wrapping, swiping, hiding its bars and deleting files, and the grid
 * is checked empty on return.
 */
package me.cyvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
	private File dir;

	@Before
	public void saveScreenshots() throws Exception {
		// Marked as mounted so the storage checks pass and the folder can be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), "vsstooSource");
		dir.mkdirs();
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
	}

	@After
	public void leavePlayers() {
		// OPENED in PlayVideoTest is static, so a fresh instance also closes the players this
		// class opened.
		new PlayVideoTest().leavePlayers();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void photoButtonListsScreenshotsAndOpensOne() throws Exception {
		PlayVideo player = PlayVideoTest.play("大厅", "大厅东").get();
		player.findViewById(R.id.photo).performClick();
		Intent list = shadowOf(player).getNextStartedActivity();
		PictureActivity pictures = Robolectric.buildActivity(PictureActivity.class, list).setup().get();
		GridView grid = (GridView) pictures.findViewById(R.id.gridview);
		assertEquals(3, grid.getAdapter().getCount());
		View item = grid.getAdapter().getView(1, null, grid);
		// Position 1 is b.jpg because PictureActivity sorts the files by name.
		assertEquals("b.jpg", text(item, R.id.text));

		grid.performItemClick(item, 1, 1);
		Intent view = shadowOf(pictures).getNextStartedActivity();
		assertEquals(ViewPicture.class.getName(), view.getComponent().getClassName());
		assertEquals(1, view.getIntExtra("position", -1));
	}

	@Test
	public void viewerSteps_wraps_deletes_togglesBarsAndReturns() throws Exception {
		// Opened without an intent, since PictureActivity reads no extras.
		ActivityController<PictureActivity> list = Robolectric.buildActivity(PictureActivity.class).setup();
		GridView grid = (GridView) list.get().findViewById(R.id.gridview);
		grid.performItemClick(null, 0, 0);
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		ViewPicture viewer = Robolectric.buildActivity(ViewPicture.class, intent).setup().get();
		View root = viewer.getWindow().getDecorView();
		assertEquals("a.jpg", text(root, R.id.image_name));
		assertEquals("1 of 3", text(root, R.id.tv_per));

		// Back from the first picture wraps to the last (1 of 3 becomes 3 of 3), and forward from
		// the last wraps to the first.
		viewer.findViewById(R.id.backword).performClick();
		assertEquals("3 of 3", text(root, R.id.tv_per));
		viewer.findViewById(R.id.forward).performClick();
		assertEquals("1 of 3", text(root, R.id.tv_per));
		// A swipe from x 300 to 100 moves to the next picture; the two swipes from 100 to 300 step
		// back from b to a, then wrap to c.
		PlayVideoTest.swipe(viewer.findViewById(R.id.iv), 300, 100);
		assertEquals("b.jpg", text(root, R.id.image_name));
		PlayVideoTest.swipe(viewer.findViewById(R.id.iv), 100, 300);
		PlayVideoTest.swipe(viewer.findViewById(R.id.iv), 100, 300);
		assertEquals("c.jpg", text(root, R.id.image_name));

		// One tap hides both bars and a second tap shows them again.
		PlayVideoTest.press(viewer.findViewById(R.id.iv));
		assertEquals(View.GONE, viewer.findViewById(R.id.head).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.bottom).getVisibility());
		PlayVideoTest.press(viewer.findViewById(R.id.iv));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.head).getVisibility());

		// Deleting c removes the file, and because c was last the viewer shows b as 2 of 2.
		viewer.findViewById(R.id.delete).performClick();
		assertFalse(new File(dir, "c.jpg").exists());
		assertEquals("b.jpg", text(root, R.id.image_name));
		assertEquals("2 of 2", text(root, R.id.tv_per));
		viewer.findViewById(R.id.delete).performClick();
		viewer.findViewById(R.id.delete).performClick();
		assertEquals("0 of 0", text(root, R.id.tv_per));
		assertEquals(0, dir.list().length);

		viewer.findViewById(R.id.btn_back).performClick();
		assertTrue(viewer.isFinishing());
		// Restarting makes the list redraw from the shared list the viewer emptied, so the grid
		// has no items.
		list.pause().stop().restart();
		assertEquals(0, grid.getCount());
	}
}
