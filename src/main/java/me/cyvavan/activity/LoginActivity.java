/*
 * Reads the user name and password, signs in through the shared CustomerHttpClient on a background
 * thread, then returns to the UI thread. On success it opens TreeActivity with the credentials and
 * the client's addresses and session id; on failure it shows a toast and stays.
 */
package me.cyvavan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import me.cyvavan.util.CustomerHttpClient;

/**
 * 登录界面：登录成功后打开设备树。
 */
public class LoginActivity extends Activity {
	private EditText etUsername;
	private EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		etUsername = (EditText) findViewById(R.id.username);
		etPassword = (EditText) findViewById(R.id.password);
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read here on the UI thread, and every click starts its own thread,
				// so repeated clicks run parallel sign-ins against the same client.
				new LoginThread(etUsername.getText().toString(), etPassword.getText().toString()).start();
			}
		});
	}

	/** 在后台登录，结果回到界面线程 */
	class LoginThread extends Thread {
		private String username;
		private String pwd;

		LoginThread(String username, String pwd) {
			this.username = username;
			this.pwd = pwd;
		}

		@Override
		public void run() {
			final CustomerHttpClient chClient = CustomerHttpClient.getInstance();
			// login makes network calls, which is why it runs on this thread and not on the UI
			// thread.
			final boolean succeed = chClient.login(username, pwd);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (succeed) {
						Intent intent = new Intent(LoginActivity.this, TreeActivity.class);
						intent.putExtra("username", username);
						intent.putExtra("pwd", pwd);
						// These getters return what login has just stored, so they are read only
						// in the succeed branch.
						intent.putExtra("serverAddress", chClient.getServerAddress());
						intent.putExtra("webAddress", chClient.getWebAddress());
						intent.putExtra("sessionID", chClient.getSessionID());
						startActivity(intent);
					} else {
						Toast.makeText(LoginActivity.this, "登录失败，请检查用户名和密码", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
