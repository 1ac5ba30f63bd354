/*
 * Runs the main screen: four tab fragments (home, shopcar, order, account) behind a bottom menu,
 * opened on the tab named by the string extra "id", with badges on the order and account buttons.
 * onCreate registers a receiver for three custom actions, builds the menu, checks for an update,
 * sets the push alias and then shows badges from stored flags, in that order. The receiver and
 * initBadgeView decide badges from per-action flags written with BM.setStore, and hideBadgeView
 * clears the order flag. The receiver is unregistered in onDestroy.
 */
package com.zensavo.myapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmFragmentActivity;
import com.zensavo.myapp.bm.BmUpdateManager;
import com.zensavo.myapp.entity.UserEntity;
import com.zensavo.myapp.fragment.AccountFragment;
import com.zensavo.myapp.fragment.HomeFragment;
import com.zensavo.myapp.fragment.OrderFragment;
import com.zensavo.myapp.fragment.ShopcarFragment;
import com.zensavo.myapp.utils.Utils;
import com.zensavo.myapp.view.BadgeView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面
 */
public class MainActivity extends BmFragmentActivity {
	
	/**
	 * Actions the receiver listens for; each string is also the key passed to BM.setStore and
	 * BM.getStoreBoolean for that action's pending flag.
	 */
	public static final String CUSTOM_MESSAGE_ACTION = "com.xfgs.app.custom.messageList";
	public static final String CUSTOM_ORDER_ACTION = "com.xfgs.app.custom.orderList";
	public static final String CUSTOM_POINT_ACTION = "com.xfgs.app.custom.pointList";
	/**
	 * Badges anchored to the order (index 2) and account (index 3) menu buttons; they stay null
	 * until initMenuBut, which is why showBadgeView, hideBadgeView and isShown check for null.
	 */
	private BadgeView  order_badgeView;
	private BadgeView  account_badgeView;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both extras default to -1, and showBadgeView/clickView are called with them before
			// the action is checked, so the index used here must match the menu order set up in
			// initMenuBut (0 home, 1 shopcar, 2 order, 3 account).
			int index = intent.getExtras().getInt("id",-1);
			int changeIndex = intent.getExtras().getInt("changeIndex",-1);
			showBadgeView(index);
			clickView(changeIndex);
			// The flag is set before branching, so hideBadgeView(2) finds it true and can clear it
			// when the order tab is already open.
			BM.setStore(intent.getAction(), true);
			// Message and point broadcasts cast the fragment at "id" to AccountFragment; an index
			// that does not reach that fragment throws, and only the stack trace is printed.
			if(CUSTOM_MESSAGE_ACTION.equals(intent.getAction())){
				try {
					((AccountFragment)fragments.get(index)).showBadgeView(MainActivity.CUSTOM_MESSAGE_ACTION);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(CUSTOM_ORDER_ACTION.equals(intent.getAction())){
				// If the order tab is showing, the badge is hidden at once, which also resets the
				// order flag just set above.
				if(showTableIndex != 2){
					showBadgeView(2);
				}else
					hideBadgeView(2);
			}else if(CUSTOM_POINT_ACTION.equals(intent.getAction())){
				try {
					((AccountFragment)fragments.get(index)).showBadgeView(MainActivity.CUSTOM_POINT_ACTION);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// The "id" extra must be present: "" selects tab 0, otherwise it is parsed, so "2" opens
		// the order tab.
		String id = getIntent().getExtras().getString("id");
		Log.e("BMLOG",id);
		showTableIndex = id.equals("")?0:Integer.parseInt(id);
		
		initBroadCast();
		initMenuBut();
		checkUpdate();
		
		setAlias();
		
		// Must run after initMenuBut, because the badge views are created there and showBadgeView
		// ignores them while null.
		initBadgeView();
	}
	
	/**
	 * The order badge is shown only when its flag is set and the order tab is not the one opened;
	 * the account badge shows if either the message or the point flag is set.
	 */
	private void initBadgeView(){
		if(BM.getStoreBoolean(CUSTOM_ORDER_ACTION)){
			if(showTableIndex != 2)  showBadgeView(2);
		}
		
		if(BM.getStoreBoolean(CUSTOM_MESSAGE_ACTION) || BM.getStoreBoolean(CUSTOM_POINT_ACTION)){
			showBadgeView(3);
		}
	}
	
	/**
	 * Registration here is paired with unregisterReceiver in onDestroy.
	 */
	private void initBroadCast(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(CUSTOM_MESSAGE_ACTION);
		filter.addAction(CUSTOM_ORDER_ACTION);
		filter.addAction(CUSTOM_POINT_ACTION);
		registerReceiver(receiver, filter);
	}
	
	/**
	 * 隐藏提示
	 * @param index
	 */
	public void hideBadgeView(int index){
		// The order badge is hidden only when visible and flagged, and its flag is cleared; the
		// account branch clears no flag, so that badge stays until both the message and point
		// flags are false.
		if(2 == index){//order
			if(order_badgeView != null && order_badgeView.isShown() && BM.getStoreBoolean(CUSTOM_ORDER_ACTION)){
				order_badgeView.hide();
				BM.setStore(CUSTOM_ORDER_ACTION, false);
			}	
		}else if(3 == index){//account
			if(account_badgeView != null && !BM.getStoreBoolean(CUSTOM_MESSAGE_ACTION) && !BM.getStoreBoolean(CUSTOM_POINT_ACTION)
					&& account_badgeView.isShown()){
				account_badgeView.hide();
		}
	  }
	}
	
	/**
	 * 显示
	 * @param index
	 */
	public void showBadgeView(int index){
		// Only indices 2 and 3 act, so the -1 default from the receiver does nothing; no flag is
		// written here.
		if(2 == index){//order
			if(order_badgeView != null && !order_badgeView.isShown()){
				order_badgeView.show();
			}	
		}else if(3 == index){//account
			if(account_badgeView != null && !account_badgeView.isShown()){
				account_badgeView.show();
		}
	  }
	}
	
	/**
	 * Returns false for a null badge and for any index other than 2 or 3.
	 */
	public boolean isShown(int index){
		if(2 == index){//order
			if(order_badgeView != null && order_badgeView.isShown()){
				return true;
			}else
				return false;
		}else if(3 == index){//account
			if(account_badgeView != null && account_badgeView.isShown()){
				return true;
		    }else
		    	return false;
	  }
		return false;
	}

	@Override
	public void operateViewInSub(int table) {
		// A table of 2 hides the order badge; other values do nothing.
		if(table == 2) {
			hideBadgeView(2);
		}
	}
	
	private void setAlias(){
		String userString = Utils.getUser(BM);
		// An empty stored user string skips the alias; otherwise the uid gives the alias, e.g. uid
		// 42 becomes "bm_userid_42". A JSON error only prints its stack trace.
		if(!userString.equals("")){
			UserEntity user = new UserEntity();
			try {
				user.initWithJson(new JSONObject(userString));
				Log.e("BMLOG", "alias user: " + user.uid);
				Log.e("BMLOG", "set alias : " + "bm_userid_" + user.uid);
				JPushInterface.setAlias(this, "bm_userid_" + user.uid, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void checkUpdate() {
		BmUpdateManager update = new BmUpdateManager(BM.getCxt(),
				R.layout.bm_update_progress, R.id.bm_update_progress);
		Utils.update(BM, update, false);
	}
	
	/**
	 * The four lists are filled in the same order, so position i in menuClickView, menuTextView,
	 * menuImageView and fragments is one tab: 0 home, 1 shopcar, 2 order, 3 account.
	 */
	private void initMenuBut() {
		fragmentView = R.id.main_activity_fragment;
		
		menuClickView
				.add((LinearLayout) findViewById(R.id.menu_index_but));
		menuClickView.add((LinearLayout) findViewById(R.id.menu_shopcar_but));
		menuClickView
				.add((LinearLayout) findViewById(R.id.menu_order_but));
		menuClickView.add((LinearLayout) findViewById(R.id.menu_my_but));
		menuTextView.add((TextView) findViewById(R.id.menu_index_text));
		menuTextView.add((TextView) findViewById(R.id.menu_shopcar_text));
		menuTextView
				.add((TextView) findViewById(R.id.menu_order_text));
		menuTextView.add((TextView) findViewById(R.id.menu_my_text));
		menuImageView
				.add((ImageView) findViewById(R.id.menu_index_img));
		menuImageView.add((ImageView) findViewById(R.id.menu_shopcar_img));
		menuImageView
				.add((ImageView) findViewById(R.id.menu_order_img));
		menuImageView.add((ImageView) findViewById(R.id.menu_my_img));
		fragments.add(new HomeFragment());
		fragments.add(new ShopcarFragment());
		fragments.add(new OrderFragment());
		fragments.add(new AccountFragment());
		// initFragment runs only after every list is filled.
		initFragment();
		
		// Badges are tied to positions 2 and 3, so the menu order above must not change.
		order_badgeView = new BadgeView(this, menuClickView.get(2));
		account_badgeView = new BadgeView(this, menuClickView.get(3));
		// Both badges always display "1"; no count is kept.
		order_badgeView.setText("1");
		account_badgeView.setText("1");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}
