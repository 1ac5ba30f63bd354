/*
 * Password reset screen. The user first asks for a captcha for a phone number. A successful
 * doCaptcha call shows a toast and starts the countdown on the captcha button. Submitting requires
 * phone, new password and captcha to be non-empty, then sends them through doFindPassword. Success
 * returns to login with a prompt to log in again. Every failure path toasts the server's error
 * message and stays here.
 */
package com.zensavo.myapp.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmActivity;
import com.zensavo.myapp.bm.BmCountDownButton;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.EmptyEntity;
import com.zensavo.myapp.utils.HttpUtils;

import org.json.JSONException;

public class LoginGetPwdActivity extends BmActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_getpwd_activity);
		initView();
		// Must follow initView, since the listeners are set on buttons that initView looks up;
		// reversed, the buttons would still be null.
		initBut();
	}

	private void initView() {
		_getCaptcha = (Button) findViewById(R.id.login_getpwd_activity_verify_but);
		_getpwd = (Button) findViewById(R.id.login_getpwd_activity_getpwd_but);
		_ret = (Button) findViewById(R.id.login_getpwd_activity_return);
		
		_phone = (EditText) findViewById(R.id.login_getpwd_activity_phone_edit);
		_pwd = (EditText) findViewById(R.id.getpwd_activity_pwd_edit);
		_captcha = (EditText) findViewById(R.id.login_getpwd_activity_verify_edit);
		// Created once per screen; begin is called again for each captcha that the server accepts.
		_countDownButton = new BmCountDownButton(60000, 1000);
		// Binds the countdown to the captcha button with an empty label and two colour strings.
		_countDownButton.setButton(_getCaptcha, "",  
				"#007311",  
				"#808080");
	}
	
	private void initBut(){
		_ret.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BM.jumpActivity(LoginGetPwdActivity.this, LoginActivity.class);
			}
		});
		_getCaptcha.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				captcha();
			}	
		});
		_getpwd.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				submit();
			}	
		});
	}
	
	private void submit(){	
		// All three fields must be non-empty; only the empty string is rejected, so blanks pass.
		if(_phone.getText().toString().equals("") || _pwd.getText().toString().equals("") || _captcha.getText().toString().equals("")){
        	BM.toast("[手机号 密码 验证码]不能为空");
			return;
		}
		// Argument order is phone, captcha, then password, which differs from the phone, password,
		// code order that registration uses with doReg.
		HttpUtils.doFindPassword(this, _phone.getText().toString(), _captcha.getText().toString(), _pwd.getText().toString(), new BmHttpResponseHandler<EmptyEntity>() {
            @Override
            public void onSuccess(EmptyEntity response) throws JSONException {
            	  BM.toast("新密码已经设置，请重新登录");
            	  BM.jumpActivity(LoginGetPwdActivity.this, LoginActivity.class);
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });
	}
	
	private void captcha(){	
		String phone = _phone.getText().toString();
		// A captcha cannot be requested without a phone number, so no request is sent for an empty
		// field.
		if (phone.equals("")){
			BM.toast("请输入手机号");
			return;
		}		
		HttpUtils.doCaptcha(this, phone, new BmHttpResponseHandler<EmptyEntity>() {
            @Override
            public void onSuccess(EmptyEntity response) throws JSONException {
            	   Log.e("BMLOG", "captcha_regester");
            	   BM.toast("验证码已经发送成功，等待接收短信");
            	   // The countdown starts only after the server accepts the request, so a failed
            	   // send leaves the button as it was.
            	   _countDownButton.begin();
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });		
	}
	
	private Button _getCaptcha;
    private Button _getpwd;
    private EditText _phone;
    private EditText _pwd;
	private EditText _captcha;
	private Button _ret;
	private BmCountDownButton _countDownButton ;
}
