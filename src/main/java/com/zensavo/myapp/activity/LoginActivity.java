/*
 * Login screen. The login button first requires both phone and password to be non-empty. It then
 * sends them through HttpUtils.doLogin. On success the returned user is saved as JSON through
 * Utils.setUser, and the app moves to SelectAreaActivity with an "id" of "0". On failure the
 * server's error message is shown as a toast. The other two controls only navigate, to
 * registration and to password recovery.
 */
package com.zensavo.myapp.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmActivity;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.UserEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import org.json.JSONException;

public class LoginActivity extends BmActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		initView();
	}
	
	/**
	 * Looks up every view before wiring listeners, because each listener uses these fields.
	 */
	private void initView(){
		_phone = (EditText) findViewById(R.id.login_activity_phone_edit);
		_pwd = (EditText) findViewById(R.id.login_activity_pwd_edit);
		_reg = (Button) findViewById(R.id.login_activity_reg_but);
		_login = (Button) findViewById(R.id.login_activity_login_but);
		_getpwd = (TextView) findViewById(R.id.login_activity_pwd_but);
		
		_reg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BM.jumpActivity(LoginActivity.this, LoginRegesterActivity.class);
			}
		});
		
		_login.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				loginHandler();
			}
		});
		
		_getpwd.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				BM.jumpActivity(LoginActivity.this, LoginGetPwdActivity.class);
			}
		});
	}
	
	private void loginHandler(){	
		// The check compares against the empty string only, so a field holding just spaces passes
		// and is sent as typed.
		if(_phone.getText().toString().equals("") || _pwd.getText().toString().equals("")){
        	BM.toast("用户名和密码不能为空");
			return;
		}
		HttpUtils.doLogin(this, _phone.getText().toString(), _pwd.getText().toString(), new BmHttpResponseHandler<UserEntity>() {
            @Override
            public void onSuccess(UserEntity response) throws JSONException {
            	   Log.e("BMLOG", "login success");
            	   Log.e("BMLOG", "login uid: " + response.uid);
                  // Saves the whole returned entity as a JSON string before navigating, so the
                  // stored user is in place for the next screen.
                  Utils.setUser(BM, response.toJsonString());
                  Bundle bundle = new Bundle(); 
                  bundle.putString("id", "0");
                  // Navigation happens only inside the success callback; a failed login leaves the
                  // user on this screen with a toast.
                  BM.jumpActivityParams(LoginActivity.this, SelectAreaActivity.class, bundle);     
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });		
	}
	
	private EditText _phone;
	private EditText _pwd;
	private Button _reg;
	private Button _login; 
	private TextView _getpwd;
}
