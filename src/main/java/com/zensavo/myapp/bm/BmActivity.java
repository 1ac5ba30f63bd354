/*
 * Base activity that shows main_activity, hands itself to a BmBase helper and then calls its init,
 * and forwards resume and pause to JPush. Back must be pressed twice within two seconds to finish.
 */
package com.zensavo.myapp.bm;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zensavo.myapp.R;

public class BmActivity extends Activity {
	public BmBase BM = new BmBase();
	private long mExitTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		BM.setCxt(this);
		BM.init();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 两秒内再按一次返回键才退出
			// mExitTime starts at 0, so the first press shows the toast. A second press within
			// 2000 ms of the recorded time finishes the activity, while a later press just
			// restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 2 * 1000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Back is always consumed here, so the superclass never handles it.
			retValue = true;
			break;
		default:
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}
	@Override  
	protected void onResume() {  
		super.onResume();  
		JPushInterface.onResume(this);  
	}  
	@Override  
	protected void onPause() {  
		super.onPause();  
		JPushInterface.onPause(this);  
	} 
}
