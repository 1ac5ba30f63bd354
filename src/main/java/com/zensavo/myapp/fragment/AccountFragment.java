/*
 * Account page that shows the signed-in user's details and routes to sub-pages. When the activity
 * is ready it first parses the cached user JSON into _user. It then binds views and starts a
 * user-info request whose reply refreshes the labels, the level icon and the cached user. Next it
 * attaches click handlers and shows a pending badge, and if a one-shot stored flag asks for it, it
 * jumps straight to the info editor with _user. Two badges mark messages and points; their
 * visibility follows stored booleans keyed by MainActivity's action constants, which hideBadgeView
 * clears.
 */
package com.zensavo.myapp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.activity.LoginActivity;
import com.zensavo.myapp.activity.MainActivity;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.bm.BmUpdateManager;
import com.zensavo.myapp.entity.UserEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;
import com.zensavo.myapp.view.BadgeView;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends BmFragment {
	private Button _logout;
	private LinearLayout _info;
	private LinearLayout _modpwd;
	private LinearLayout _phoneBut;
	private LinearLayout _recode;
	private LinearLayout _message;
	private LinearLayout _invoice;
	private LinearLayout _reward;
	private LinearLayout _versionBut;
	private LinearLayout _about;
	private TextView _name;
	private TextView _phone;
	private TextView _point;
	private TextView _policy;
	private TextView _version;
	private TextView _message_notify;
	private TextView _point_notify;
	private BadgeView _message_badge_view;
	private BadgeView _point_badge_view;
	private ImageView _img;
	private UserEntity _user=null;
	
	/**
	 * fragment页面创建的时候调用的函数
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init();
		return inflater.inflate(R.layout.account_activity, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getUserInfo must run first because checkModify and the info button hand _user to
		// AccountInfoFragment. initBut and initBadgeView in turn need the views bound by initView.
		getUserInfo();
		
		initView();
		initBut();
		initBadgeView();
		checkModify();
	}
	
	/**
	 * Reads the jumpAccountInfo flag and writes false before jumping, so the redirect to the info
	 * editor happens once each time the flag is set. If getActivity returns null, nothing happens.
	 */
	private void checkModify() {
		MainActivity mac = (MainActivity)getActivity();
		if(mac !=null){
			if(mac.BM.getStoreBoolean("jumpAccountInfo")){
				mac.BM.setStore("jumpAccountInfo", false);
				AccountInfoFragment fm = new AccountInfoFragment();
				fm.user = _user;
				jumpFragment(fm);
			}
		}
	}

	/**
	 * Acts only when mac.isShown(3) returns true. The message flag is checked first, so when both
	 * flags are set only the message badge is shown here; the point badge waits for a later
	 * showBadgeView call.
	 */
	private void initBadgeView() {
		MainActivity mac = (MainActivity)getActivity();
		if(mac !=null){
			if(mac.isShown(3)){
				if(BM.getStoreBoolean(MainActivity.CUSTOM_MESSAGE_ACTION)){
					this.showBadgeView(MainActivity.CUSTOM_MESSAGE_ACTION);
				}else if(BM.getStoreBoolean(MainActivity.CUSTOM_POINT_ACTION)){
					this.showBadgeView(MainActivity.CUSTOM_POINT_ACTION);
				}
			}
		}
	}

	/**
	 * Builds _user from the cached string returned by Utils.getUser. The entity is created before
	 * parsing, so on a JSONException the trace is printed and _user is still non-null, just not
	 * filled from the cache.
	 */
	public void getUserInfo(){
		String us = Utils.getUser(BM);
		Log.e("BMLOG",  "user info read");
		try {
            _user = new UserEntity();
            _user.initWithJson(new JSONObject(us));
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	private void initView(){
		this._logout = (Button)getActivity().findViewById(R.id.account_activity_loginout_but);
		this._info = (LinearLayout)getActivity().findViewById(R.id.account_activity_info_but);
		this._modpwd = (LinearLayout)getActivity().findViewById(R.id.account_activity_modpwd_but);
		this._phoneBut = (LinearLayout)getActivity().findViewById(R.id.account_activity_modphone_but);
		this._recode = (LinearLayout)getActivity().findViewById(R.id.account_activity_recode_but);
		this._message = (LinearLayout)getActivity().findViewById(R.id.account_activity_message_but);
		this._invoice = (LinearLayout)getActivity().findViewById(R.id.account_activity_invoice_but);
		this._reward = (LinearLayout)getActivity().findViewById(R.id.account_activity_reward_but);
		this._versionBut = (LinearLayout)getActivity().findViewById(R.id.account_activity_version_but);
		this._about = (LinearLayout)getActivity().findViewById(R.id.account_activity_about_but);
		this._name = (TextView)getActivity().findViewById(R.id.account_activity_name_text);
		this._phone = (TextView)getActivity().findViewById(R.id.account_activity_phone_text);
		this._point = (TextView)getActivity().findViewById(R.id.account_activity_point_text);
		this._version = (TextView)getActivity().findViewById(R.id.account_activity_version_text);
		this._policy = (TextView)getActivity().findViewById(R.id.account_activity_level_tv);
		this._message_notify = (TextView)getActivity().findViewById(R.id.account_activity_message_notify);
		this._point_notify = (TextView)getActivity().findViewById(R.id.account_activity_point_notify);
		this._img = (ImageView)getActivity().findViewById(R.id.account_activity_level_img);
		// Both badges start with the text "1" and stay hidden until showBadgeView finds its stored
		// flag set.
		this._message_badge_view = new BadgeView(this.getActivity(), _message_notify);
		_message_badge_view.setText("1");
		_message_badge_view.setBadgePosition(BadgeView.POSITION_CENTER_RIGHT);
		_message_badge_view.setTextSize(10);
		this._point_badge_view = new BadgeView(this.getActivity(), _point_notify);
		_point_badge_view.setText("1");
		_point_badge_view.setBadgePosition(BadgeView.POSITION_CENTER_RIGHT);
		_point_badge_view.setTextSize(10);
		
		// 获取用户信息
		HttpUtils.doUserInfo(getActivity(), Utils.getToken(BM), new BmHttpResponseHandler<UserEntity>(){

			@Override
			public void onSuccess(UserEntity entity) throws JSONException {
				Log.e("BMLOG", "on success!");
				_phone.setText(entity.username);
				_point.setText("当前积分：" + entity.point);
				_version.setText(BM.getVersion());
				_name.setText(entity.nickname);
				
				// Picks the icon by the level string: "2", "3" and "4" map to l2, l3 and l4, and
				// any other value, such as "1" or "5", keeps l1.
				int id = R.drawable.l1;
				if(entity.level.equals("2")){
					id = R.drawable.l2;
		        }else if(entity.level.equals("3")){
		        	id = R.drawable.l3;
		        }else if(entity.level.equals("4")){
		        	id = R.drawable.l4;
		        }
				_img.setImageResource(id);
				// The stored token is copied onto the fresh entity before it is serialized, so the
				// cached user written next carries the current token along with the server's
				// fields.
				entity.token = Utils.getToken(BM);
				// 更新本地缓存里面的用户信息
				Utils.setUser(BM, entity.toJsonString());
			}
			
			@Override
            public void onFailure(BmErrorEntity error) {
                super.onFailure(error);
                BM.toast(error.errMsg);
            }
			
		});
	}
	
	private void initBut(){
		this._img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jumpFragment(new AccountPointFragment());
			}
		
		});
		this._policy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jumpFragment(new AccountPointFragment());
			}
		
		});
		this._logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logging out empties the cached user, then opens LoginActivity with an "id" of
				// "0" in the bundle.
				Utils.setUser(BM, "");		
				Bundle b = new Bundle();
				b.putString("id", "0");
				BM.jumpActivityParams(getActivity(), LoginActivity.class,b);
			}
		
		});
		this._info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				AccountInfoFragment fm = new AccountInfoFragment();
				fm.user = _user;
				jumpFragment(fm);
			}
		
		});
		this._modpwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jumpFragment(new AccountModPwdFragment());
			}
		
		});
		this._phoneBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jumpFragment(new AccountModPhoneFragment());
			}
		
		});
		this._recode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jumpFragment(new AccountRecodeFragment());
				// Opening records clears the point flag through hideBadgeView, so the badge stays
				// gone when this page is rebuilt; the message button does the same for its flag.
				hideBadgeView(MainActivity.CUSTOM_POINT_ACTION);
			}
		
		});
		this._message.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jumpFragment(new AccountMessageFragment());
				hideBadgeView(MainActivity.CUSTOM_MESSAGE_ACTION);
			}
		
		});
		this._reward.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 jumpFragment(new RewardFragment());
			}
		
		});
		this._invoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 jumpFragment(new AccountInvoiceListFragment());
			}
		
		});
		this._versionBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//版本判断
            	BmUpdateManager bm = new BmUpdateManager(BM.getCxt(),R.layout.bm_update_progress,R.id.bm_update_progress);
            	Utils.update(BM,bm,true);
			}
		
		});
		this._about.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 jumpFragment(new AboutFragment());
			}
		
		});
	}
	
	/**
	 * Shows a badge only when the key matches one of the two action constants, that badge exists
	 * and its stored flag is true; any other key is ignored. The null checks let callers invoke
	 * this before initView has built the badges.
	 */
	public void showBadgeView(String key) {
		Log.e("showBadgeView", key);
		if(_message_badge_view !=null && key.equals(MainActivity.CUSTOM_MESSAGE_ACTION)){
			if(BM.getStoreBoolean(key)){
				_message_badge_view.show();
			}
		}else if(_point_badge_view !=null && key.equals(MainActivity.CUSTOM_POINT_ACTION)){
			if(BM.getStoreBoolean(key)){
				_point_badge_view.show();
			}
		}
	}
	
	/**
	 * Hides the matching badge only while its flag is still true. It then always writes false for
	 * the key and calls MainActivity.hideBadgeView(3), even for a key that matches neither
	 * constant.
	 */
	public void hideBadgeView(String key) {
		Log.e("hideBadgeView", key);
		if(_message_badge_view != null && key.equals(MainActivity.CUSTOM_MESSAGE_ACTION)){
			 if(BM.getStoreBoolean(key)){
				_message_badge_view.hide();
			 }
		}else if(_point_badge_view != null && key.equals(MainActivity.CUSTOM_POINT_ACTION)){
			if(BM.getStoreBoolean(key)){
				_point_badge_view.hide();
			}
		}
		BM.setStore(key, false);
		MainActivity mac = (MainActivity)getActivity();
		if(mac !=null){
			mac.hideBadgeView(3);
		}
	}

}
