/*
 * Drives ShopListActivity under Robolectric against Platform. signedIn starts Platform, logs in as
 * demo and builds the launch intent from the client's addresses, optionally with a session ID that
 * Platform never issued. rows waits on the main looper until the list has an adapter, lays out its
 * rows, checks each row's icon resource and collects the row names. The test checks the rows and
 * the header name, then taps the first row and reads the extras of the next started activity.
 */
package me.cyvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import me.cyvavan.stubs.Platform;
import me.cyvavan.util.CustomerHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopListActivityTest {

	/** The extras a signed-in screen passes on; sessionID null keeps the live session. */
	static Intent signedIn(Class<? extends Activity> screen, String sessionID) throws Exception {
		Platform.start();
		CustomerHttpClient client = CustomerHttpClient.getInstance();
		client.login("demo", "demo123");
		return new Intent(Intent.ACTION_MAIN).setClassName("me.cyvavan.activity", screen.getName())
				.putExtra("username", "demo").putExtra("pwd", "demo123")
				.putExtra("serverAddress", client.getServerAddress()).putExtra("webAddress", client.getWebAddress())
				.putExtra("sessionID", sessionID == null ? client.getSessionID() : sessionID);
	}

	/** Waits for the list, then answers its row names, each checked against its icon. */
	static String rows(ListView list, int imageId, int nameId, int[] icons) {
		Waits.until("list shown", () -> list.getAdapter() != null);
		// populateItems makes the ListView create its child views; without it getChildCount stays
		// 0 and the loop checks nothing.
		shadowOf(list).populateItems();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView image = (ImageView) list.getChildAt(i).findViewById(imageId);
			// icons needs at least one entry per row, or this throws
			// ArrayIndexOutOfBoundsException; the drawable is compared by the resource ID it was
			// created from.
			assertEquals(icons[i], shadowOf(image.getDrawable()).getCreatedFromResId());
			names.append(((TextView) list.getChildAt(i).findViewById(nameId)).getText()).append(' ');
		}
		// Each name is followed by a space, so trim drops only the last one, e.g. "A B " becomes
		// "A B".
		return names.toString().trim();
	}

	@Test
	public void lostSessionSignsInAgainAndSiteOpensItsList() throws Exception {
		// "expired" is not a key in Platform's sessions map, so video.action answers with a
		// session timeout error; the assertions below still expect the full list.
		ShopListActivity activity = Robolectric.buildActivity(ShopListActivity.class,
				signedIn(ShopListActivity.class, "expired")).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.shoplist);
		assertEquals("一号门店 二号门店",
				rows(list, R.id.shop_image, R.id.shop_name, new int[] { R.drawable.node, R.drawable.node_off }));
		assertEquals("演示俱乐部", ((TextView) activity.findViewById(R.id.shop_name)).getText().toString());

		// Clicks position 0 with a null view; the listener only sees the position and id.
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("10", next.getStringExtra("nodeID"));
		assertEquals("club1", next.getStringExtra("ownerName"));
		assertEquals("一号门店", next.getStringExtra("nodeName"));
		assertEquals("demo123", next.getStringExtra("pwd"));
	}
}
