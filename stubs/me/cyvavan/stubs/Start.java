/*
 * main hands the user and password to run through system properties and runs it under JUnit; run
 * taps login, idles the main looper until an activity starts or a toast shows, then prints the
 * tree's rows.
 */
package me.cyvavan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import me.cyvavan.activity.LoginActivity;
import me.cyvavan.activity.R;
import me.cyvavan.activity.TreeActivity;
import me.cyvavan.tree.TreeElement;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): brings up the stand-in platform and runs the launcher under Robolectric, the
 * host here, with the tests' configuration; signs in with the user and password given and prints
 * what each screen it reaches shows. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.setProperty("start.user", args.length > 0 ? args[0] : "");
		System.setProperty("start.password", args.length > 1 ? args[1] : "");
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Platform.start();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.username)).setText(System.getProperty("start.user"));
		((EditText) login.findViewById(R.id.password)).setText(System.getProperty("start.password"));
		say("sign-in screen: user " + System.getProperty("start.user") + ", tapping login");
		login.findViewById(R.id.login).performClick();
		Intent next = null;
		// This allows at most 500 rounds, about ten seconds of sleeps plus the looper's own work.
		for (int i = 0; i < 500 && next == null && ShadowToast.getLatestToast() == null; i++) {
			idle();
			next = shadowOf(login).getNextStartedActivity();
		}
		if (next == null) {
			say("sign-in screen shows: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		TreeActivity tree = Robolectric.buildActivity(TreeActivity.class, next).setup().get();
		TextView title = (TextView) tree.findViewById(R.id.club_name);
		for (int i = 0; i < 500 && title.length() == 0 && ShadowToast.getLatestToast() == null; i++) {
			idle();
		}
		say("device tree: " + title.getText());
		ListView rows = (ListView) tree.findViewById(R.id.treeView);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			TreeElement e = (TreeElement) rows.getAdapter().getItem(i);
			say("  " + e.getType() + " " + (e.getType().equals("node") ? e.getNodeName() : e.getCameraName())
					+ (e.getbActive() > 0 ? "" : " (off)"));
		}
		if (ShadowToast.getLatestToast() != null) {
			say("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	private static void say(String line) {
		System.out.println("== " + line);
	}
}
