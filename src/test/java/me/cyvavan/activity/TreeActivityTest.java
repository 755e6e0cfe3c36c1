/*
 * Tests TreeActivity's expandable tree. rows names each adapter item by its node name or camera
 * name, chosen by its type. tap waits until a named row shows, then clicks that row's position.
 * The test opens a node and then its child, plays one camera, checks that tapping another only
 * shows a toast and starts nothing, and finally collapses the top node.
 */
package me.cyvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.cyvavan.tree.TreeElement;
import me.cyvavan.tree.TreeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TreeActivityTest {

	static List<String> rows(TreeView view) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			TreeElement e = (TreeElement) view.getAdapter().getItem(i);
			// Any type other than "node" is named by its camera name.
			names.add(e.getType().equals("node") ? e.getNodeName() : e.getCameraName());
		}
		return names;
	}

	static void tap(TreeView view, String name) {
		// Rows may appear only after the main looper runs queued work, so tap waits first; indexOf
		// then gives the click position, e.g. the second row is position 1.
		Waits.until("row " + name, () -> rows(view).contains(name));
		int position = rows(view).indexOf(name);
		view.performItemClick(null, position, position);
	}

	@Test
	public void nodesOpenAndCloseAndCamerasPlay() throws Exception {
		TreeActivity tree = LoginActivityTest.openTree();
		TreeView view = (TreeView) tree.findViewById(R.id.treeView);
		assertEquals(List.of("一号门店", "二号门店"), rows(view));
		// getView with a fresh FrameLayout parent renders row 0 the way the list would, so the
		// row's text view is checked, not just the adapter item.
		TextView row = (TextView) view.getAdapter().getView(0, null, new FrameLayout(tree))
				.findViewById(R.id.tree_text);
		assertEquals("一号门店", row.getText().toString());

		tap(view, "一号门店");
		Waits.until("一号门店 open", () -> rows(view).equals(List.of("一号门店", "大厅", "后厨", "二号门店")));
		tap(view, "大厅");
		Waits.until("大厅 open",
				() -> rows(view).equals(List.of("一号门店", "大厅", "大厅东", "大厅西", "大厅后门", "后厨", "二号门店")));

		tap(view, "大厅西");
		Intent play = shadowOf(tree).getNextStartedActivity();
		assertEquals(PlayVideo.class.getName(), play.getComponent().getClassName());
		assertEquals("c2", play.getStringExtra("cameraId"));
		assertEquals("大厅西", play.getStringExtra("cameraName"));
		assertEquals("127.0.0.1", play.getStringExtra("serverIp"));
		// The expected 1 is the index of 大厅西 among 大厅's cameras (大厅东, 大厅西, 大厅后门), not its row
		// index 3 in the tree.
		assertEquals(1, play.getIntExtra("position", -1));

		tap(view, "大厅后门");
		assertEquals("摄像头已离线", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tree).getNextStartedActivity());

		// Tapping an open node again must remove all of its descendant rows, grandchildren
		// included.
		tap(view, "一号门店");
		assertEquals(List.of("一号门店", "二号门店"), rows(view));
	}
}
