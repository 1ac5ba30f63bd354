/*
 * Shows the share screen from its layout only, because initView is empty and gives no view a
 * listener or data.
 */
package com.zensavo.myapp.activity;

import android.os.Bundle;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmActivity;

/**
 * 我要分享
 */
public class MoreShareActivity extends BmActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_share_activity);
		initView();
	}

	private void initView() {
	}
}
