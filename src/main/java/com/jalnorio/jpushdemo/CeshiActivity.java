/*
 * Test screen for changing the login and site addresses, prefilled from the "ceshi" preferences.
 * Confirming with tv_cs writes both addresses into GlobalUrl's static fields, saves them, and
 * returns isCeshi true. tv_leave returns isCeshi false and changes nothing.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnorio.data.GlobalUrl;

import org.apache.commons.lang3.StringUtils;

/**
 * 测试界面</br>
 * 在此界面可切换登录地址和站点地址，</br>
 * 保存后跳回登录界面
 */
public class CeshiActivity extends Activity implements View.OnClickListener {

	private EditText et_login;
	private EditText et_other;
	private SharedPreferences sp ;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ceshi);
		
		et_login = (EditText) findViewById(R.id.et_login);
		et_other = (EditText) findViewById(R.id.et_other);
		
		TextView tv_cs = (TextView)findViewById(R.id.tv_cs);
		TextView tv_leave = (TextView)findViewById(R.id.tv_leave);
		
		tv_cs.setOnClickListener(this);
		tv_leave.setOnClickListener(this);
		
		sp = getSharedPreferences("ceshi", Context.MODE_PRIVATE);
		
		String site = sp.getString("site", "");
		// Blank saved values leave the layout's default text in place.
		if(StringUtils.isNotBlank(site)){
			et_other.setText(site);
		}
		
		String login = sp.getString("login", "");
		if(StringUtils.isNotBlank(login)){
			et_login.setText(login);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cs:
			// Both fields must be non-blank after trimming and start with "http", which "https"
			// also passes. Otherwise the click does nothing and the screen stays open.
			if(StringUtils.isNotBlank(et_login.getText().toString().trim()) 
					&& et_login.getText().toString().trim().startsWith("http")
					&& StringUtils.isNotBlank(et_other.getText().toString().trim()) 
					&& et_other.getText().toString().trim().startsWith("http"))
			{
				//修改登录地址 本地地址 和 站点地址
				GlobalUrl.current = 3; 
				
				GlobalUrl.SITE_URL = et_other.getText().toString().trim();
				GlobalUrl.LOGIN_URL = et_login.getText().toString().trim();
				GlobalUrl.setUrl();
				// This is assigned after setUrl, so afterwards it holds the typed site address.
				GlobalUrl.SITE_LOCAL_URL = et_other.getText().toString().trim();
				
				if(sp != null){
					SharedPreferences.Editor edit = sp.edit();
					
					// The values are saved trimmed, as assigned above, so the next visit prefills
					// them.
					edit.putString("site", GlobalUrl.SITE_URL);
					edit.putString("login", GlobalUrl.LOGIN_URL);
					
					edit.commit();
				}
				
				Intent intent = new Intent(CeshiActivity.this, LoginActivity.class);
				intent.putExtra("isCeshi", true);
				// -1 is RESULT_OK; the caller tells the two outcomes apart by the isCeshi extra.
				setResult(-1, intent);
				finish();
			}
			
			break;
			
		case R.id.tv_leave:
			Intent i = new Intent(CeshiActivity.this, LoginActivity.class);
			i.putExtra("isCeshi", false);
			setResult(-1, i);
			finish();
			break;

		default:
			break;
		}
	}

}
