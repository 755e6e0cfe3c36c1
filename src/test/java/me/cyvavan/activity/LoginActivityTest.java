package me.cyvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void signInWithNoDirectoryShowsFailureAndStays() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.username)).setText("nobody");
		((EditText) activity.findViewById(R.id.password)).setText("x");
		activity.findViewById(R.id.login).performClick();
		Waits.until("failure toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals("登录失败，请检查用户名和密码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
