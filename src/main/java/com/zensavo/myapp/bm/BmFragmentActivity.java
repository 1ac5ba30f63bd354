/*
 * Tabbed base activity. Subclasses fill menuClickView, menuTextView, menuImageView and fragments
 * in matching order and set fragmentView to a container id. initFragment then shows the fragment
 * at showTableIndex, gives every fragment the shared list and container id, and wires each tab to
 * swap its fragment in. Tab selection recolours the icons and labels and calls operateViewInSub.
 * Back must be pressed twice within two seconds to finish, and pause and resume are forwarded to
 * JPush.
 */
package com.zensavo.myapp.bm;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zensavo.myapp.R;

import java.util.ArrayList;

public class BmFragmentActivity extends FragmentActivity {
	/**
	 * Passed as both the flag and the mask in hideSystemMenu.
	 */
	public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
	public BmBase BM = new BmBase();
	private final static String LOG_TAG = "BMLOG";
	private Context _cxt = null;
	public boolean ctlSystemKey = true;
	public ArrayList<LinearLayout> menuClickView =new  ArrayList<LinearLayout>();
	public ArrayList<TextView> menuTextView =new  ArrayList<TextView>();
	public ArrayList<ImageView> menuImageView =new  ArrayList<ImageView>();
	public ArrayList<BmFragment> fragments = new ArrayList<BmFragment>();
	/**
	 * Container view id. It must be set before initFragment or clickView is called.
	 */
	public int fragmentView = 0;
	/**
	 * Index of the selected tab. It is read by initFragment and kept up to date by
	 * selectMenuByIndex.
	 */
	public int showTableIndex = 0;
	private long mExitTime;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BM.setCxt(this);
		BM.init();
	}
	
	public void hideSystemMenu(){
		Window window  = this.getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		window.setAttributes(attributes);
		// Because the mask equals the value, only this one bit is set, and other window flags are
		// left as they were.
		getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
	}
	
	/**
	 * The fragments list needs at least as many entries as menuClickView, and each view list needs
	 * at least as many as menuClickView. Otherwise get throws IndexOutOfBoundsException.
	 */
	public void initFragment() {
		getSupportFragmentManager().beginTransaction()
				.replace(fragmentView, this.fragments.get(showTableIndex))
				.commit();
		for(int i = 0; i < menuClickView.size();i++){
			LinearLayout v = menuClickView.get(i);
			// Each fragment receives the container id and the same list object, so its
			// jumpFragmentMenu and jumpFragment target this container.
			fragments.get(i).setFragmentViewId(fragmentView);
			fragments.get(i).setFragments(fragments);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One listener body serves every tab. The clicked view's position in
					// menuClickView picks both the highlight and the fragment.
					int index=menuClickView.indexOf(v);
					selectMenuByIndex(index);
					getSupportFragmentManager()
					.beginTransaction()
					.replace(fragmentView,
							fragments.get(index)).commit();
				}
			});
		}
		selectMenuByIndex(showTableIndex);
	}

	public void clickView(int clickIndex){
		// -1 is ignored. Any other value must index menuClickView.
		if(clickIndex != -1){
			View v = menuClickView.get(clickIndex);
			// indexOf returns clickIndex unless the same view object also sits earlier in the
			// list.
			int index=menuClickView.indexOf(v);
			selectMenuByIndex(index);
			getSupportFragmentManager().beginTransaction()
					.replace(fragmentView,
							fragments.get(index)).commit();

		}
	}
	
	/**
	 * Keeps showTableIndex at the selected tab, resets every tab to normal icon and white text,
	 * then highlights index; icon lists hold four entries, so more than four tabs fails.
	 */
	private void selectMenuByIndex(int index) {
		showTableIndex = index;
		ArrayList<Integer> menuIcon = new ArrayList<Integer>();
		menuIcon.add(R.drawable.icon_home);
		menuIcon.add(R.drawable.icon_shopping);
		menuIcon.add(R.drawable.icon_order);
		menuIcon.add(R.drawable.icon_user);
		ArrayList<Integer> menuIconPress = new ArrayList<Integer>();
		menuIconPress.add(R.drawable.icon_home_press);
		menuIconPress.add(R.drawable.icon_shopping_press);
		menuIconPress.add(R.drawable.icon_order_press);
		menuIconPress.add(R.drawable.icon_user_press);
		for(int i = 0; i <menuClickView.size();i++){
			Log.e("BMLOG", menuIcon.get(i).toString());
			menuImageView.get(i).setImageResource(menuIcon.get(i));
			menuTextView.get(i).setTextColor(Color.parseColor("#FFFFFF"));
		}
		menuImageView.get(index).setImageResource(menuIconPress.get(index));
		// The hook runs after the pressed icon is set and before the label turns yellow.
		operateViewInSub(index);
		menuTextView.get(index).setTextColor(Color.parseColor("#fdd10a"));
	}
	
	/**
	 * Receives the newly selected tab index on every selection, so subclasses can adjust their own
	 * views.
	 */
	public void operateViewInSub(int index){//可以被子类重写
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 两秒内再按一次返回键才退出
			// mExitTime starts at 0, so the first back press only shows the toast and starts the
			// two-second window.
			if((System.currentTimeMillis()-mExitTime) > 2*1000){
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();     
				mExitTime = System.currentTimeMillis();      
			}else{
				this.finish();
			} 
			retValue = true;
			break;
			
		default:
			retValue =  super.onKeyDown(keyCode, event);
		}
		return retValue;
	}	
	  
	@Override  
	protected void onPause() {  
	    super.onPause();  
	    JPushInterface.onPause(this);
	}  
	@Override  
	protected void onResume() {  
	    super.onResume();  
	    JPushInterface.onResume(this); 
	} 
}
