/*
 * Copies any extras of the launching intent onto an intent for MainActivity, starts it and
 * finishes right away, so this screen stays out of the back stack.
 */
package com.daldaria.tikuanji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页，打开主界面并传递推送参数
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainActivity.class);
		if (getIntent() != null && getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}
}
