/*
 * Robolectric tests of LoginActivity. An unknown user, a user name with a space and a wrong
 * password each end in the failure toast with nothing started. Good credentials, including a
 * password containing & and +, start TreeActivity. openTree is the entry point other tests use to
 * reach a loaded tree.
 */
package me.cyvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import me.cyvavan.stubs.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	static LoginActivity signIn(String user, String pwd) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.username)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(pwd);
		// The click only starts the login thread, so callers must wait for its toast or its
		// started activity.
		activity.findViewById(R.id.login).performClick();
		return activity;
	}

	/** Signs in as the stand-in's user and opens the tree that the launcher starts. */
	static TreeActivity openTree() throws Exception {
		Platform.start();
		LoginActivity login = signIn("demo", "demo123");
		// A one-element array lets the lambda store the intent it finds.
		Intent[] next = new Intent[1];
		Waits.until("tree started", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		TreeActivity tree = Robolectric.buildActivity(TreeActivity.class, next[0]).setup().get();
		// A non-empty club name marks the tree as loaded.
		Waits.until("tree loaded", () -> ((TextView) tree.findViewById(R.id.club_name)).length() > 0);
		return tree;
	}

	@Test
	public void signInWithUnknownUserShowsFailureAndStays() {
		LoginActivity activity = signIn("nobody", "x");
		Waits.until("failure toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals("登录失败，请检查用户名和密码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void signInReachesTreeWithClubTitle() throws Exception {
		TreeActivity tree = openTree();
		assertEquals("演示俱乐部", ((TextView) tree.findViewById(R.id.club_name)).getText().toString());
	}

	@Test
	public void userNameWithSpaceIsRefusedAndPasswordWithSeparatorsSignsIn() throws Exception {
		Platform.start();
		signIn("demo user", "x");
		Waits.until("failure toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals("登录失败，请检查用户名和密码", ShadowToast.getTextOfLatestToast());
		// In form encoding & separates fields and + means a space, so this sign-in succeeds only
		// if the password reaches the server unchanged.
		LoginActivity guest = signIn("guest", "pa&ss+1");
		Waits.until("tree started", () -> shadowOf(guest).getNextStartedActivity() != null);
	}

	@Test
	public void wrongPasswordShowsFailureAndStays() throws Exception {
		Platform.start();
		LoginActivity activity = signIn("demo", "wrong");
		Waits.until("failure toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals("登录失败，请检查用户名和密码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
