/*
 * Shows the invite-friends screen from its layout, and its return button closes the activity.
 */
package com.zensavo.myapp.activity;

import android.os.Bundle;
import android.view.View;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmActivity;

/**
 * 邀请好友
 */
public class MoreInviteActivity extends BmActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_invite_activity);
		initView();
	}

	private void initView() {
		// The return button closes the screen.
		findViewById(R.id.more_invite_activity_return).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
