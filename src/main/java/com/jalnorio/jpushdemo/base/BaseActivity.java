package com.jalnorio.jpushdemo.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity基类.
 */
public class BaseActivity extends Activity {

	/**
	 * 跳转至Activity
	 * 
	 * @param intent
	 *            目标Activity的Intent
	 */
	public void jumpActivity(Intent intent) {
		// Without a result request, the request code 0 is never used.
		jumpActivity(intent, null, 0, false);
	}

	/**
	 * 跳转至Activity
	 * 
	 * @param intent
	 *            目标Activity的Intent
	 * @param bundle
	 *            Activity传递的值
	 * @param requestCode
	 *            RequestCode
	 */
	public void jumpActivity(Intent intent, Bundle bundle, int requestCode) {
		// Always starts for a result, so the target's reply arrives in onActivityResult with this
		// request code.
		jumpActivity(intent, bundle, requestCode, true);
	}

	
	/**
	 * 跳转至Activity
	 * 
	 * @param intent
	 *            目标Activity的Intent
	 * @param bundle
	 *            Activity传递的值
	 * @param requestCode
	 *            RequestCode
	 * @param isForResult
	 *            是否需要回调
	 */
	private void jumpActivity(Intent intent, Bundle bundle, int requestCode,
			boolean isForResult) {
		// The caller's intent is copied so adding the bundle does not change it. A null intent
		// becomes an empty one.
		Intent mIntent = intent != null ? new Intent(intent) : new Intent();
		if (bundle != null) {
			mIntent.putExtras(bundle);
		}
		if (isForResult) {
			startActivityForResult(mIntent, requestCode);
		} else {
			startActivity(mIntent);
		}
	}

}
