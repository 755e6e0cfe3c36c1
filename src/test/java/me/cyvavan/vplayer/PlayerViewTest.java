/*
 * Tests PlayerView's start button. With no radio button checked, a click shows an alert and leaves
 * svThread null and the label "start". After radio0 is checked, a click switches the label to
 * "stop" and frames of the expected colour appear; a third click switches it back, and the test
 * waits until svThread is null again.
 */
package me.cyvavan.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import me.cyvavan.activity.PlayVideoTest;
import me.cyvavan.activity.R;
import me.cyvavan.activity.Waits;
import me.cyvavan.stubs.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {

	@Test
	public void startNeedsAServerThenPlaysItUntilStopped() throws Exception {
		// Platform.start opens the HTTP and stream ports before the activity is built, and later
		// calls in the same class loader reuse that instance.
		Platform.start();
		PlayerView player = Robolectric.setupActivity(PlayerView.class);
		Button button = (Button) player.findViewById(R.id.button1);
		button.performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(player.svThread);
		assertEquals("start", button.getText().toString());

		((RadioButton) player.findViewById(R.id.radio0)).setChecked(true);
		button.performClick();
		assertEquals("stop", button.getText().toString());
		PlayVideoTest.waitForColour((ImageView) player.findViewById(R.id.imageView1), 0xc83232);

		button.performClick();
		assertEquals("start", button.getText().toString());
		Waits.until("stream ended", () -> player.svThread == null);
	}
}
