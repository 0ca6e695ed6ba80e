/*
 * Greets the logged-in user by nickname. The enter button clears the first-login flag and opens
 * the main screen with the login's type, id and token, plus the password of the last stored
 * account. The activity then finishes, so back does not return here.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalnorio.jpushdemo.db.AccountDao;
import com.jalnorio.jpushdemo.domain.Account;

/**
 * 首次登录后的欢迎页：点"开始使用"记下已不是首次登录，进入主界面
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		((TextView) findViewById(R.id.tv_welcome)).setText("欢迎您，" + GloableParameters.login.nick);
		findViewById(R.id.bt_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enter();
			}
		});
	}

	private void enter() {
		// commit writes the flag synchronously, before the main screen is started.
		getSharedPreferences("usrinfo", MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
		// 与自动登录相同，密码取自刚保存的账号
		Account account = new AccountDao(this).queryLastUsr();
		Intent intent = new Intent(this, MainFragmentActivity.class);
		intent.putExtra("type", GloableParameters.login.type);
		intent.putExtra("id", GloableParameters.login.id);
		intent.putExtra("pass", account.getPassword());
		intent.putExtra("token", GloableParameters.login.token);
		startActivity(intent);
		finish();
	}
}
