/*
 * Registration screen. The agreement link text comes from a string resource rendered as HTML and
 * opens LoginAgreementActivity. The captcha button checks that a phone number is entered. It then
 * calls doCaptcha and starts the countdown once the server accepts. The register button requires
 * phone, password and code to be non-empty and sends them through doReg. On success the returned
 * user is saved as JSON through Utils.setUser, and the stored "jumpAccountInfo" flag is set to
 * true. The app then opens MainActivity with an "id" of "3" instead of the "0" that login uses.
 * Failures toast the server's error message.
 */
package com.zensavo.myapp.activity;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmActivity;
import com.zensavo.myapp.bm.BmCountDownButton;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.EmptyEntity;
import com.zensavo.myapp.entity.UserEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import org.json.JSONException;

public class LoginRegesterActivity extends BmActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_regester_activity);
		initView();
	}
	
	private void initView(){
		_verify = (EditText) findViewById(R.id.login_regester_activity_verify_edit);
		_pwd  = (EditText) findViewById(R.id.login_regester_activity_pwd_edit);
		_phone  = (EditText) findViewById(R.id.login_regester_activity_phone_edit);
		_captcha = (Button) findViewById(R.id.login_regester_activity_getverify_but);
		_return = (Button) findViewById(R.id.login_regester_activity_return);
		_reg = (Button) findViewById(R.id.login_regester_activity_reg_but);
		_xy = (TextView) findViewById(R.id.login_regester_activity_xy_text);
		
		// Html.fromHtml lets the resource string carry markup for the link text.
		_xy.setText(Html.fromHtml(getString(R.string.login_regester)));
		_xy.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				BM.jumpActivity(LoginRegesterActivity.this, LoginAgreementActivity.class);
			}
		});
		
		_return.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				BM.jumpActivity(LoginRegesterActivity.this, LoginActivity.class);
			}
		});
		
		_reg.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				regHandler();
			}
		});
		
	    // captcha() touches _countDownButton only in its async success callback, so building the
	    // countdown after this listener still leaves it ready before any response arrives.
	    _captcha.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				captcha();
			}
		});
		
		// Same setup as on the password reset screen: empty label and two colour strings on the
		// captcha button.
		_countDownButton = new BmCountDownButton(60000, 1000);
		_countDownButton.setButton(_captcha, "",  
				"#007311",  
				"#808080");
	}
	
	private void captcha(){
		String phone = _phone.getText().toString();
		// An empty phone field stops the request with a toast, and no countdown starts.
		if (phone.equals("")){
			BM.toast("请输入手机号");
			return;
		}		
		HttpUtils.doCaptcha(this, phone, new BmHttpResponseHandler<EmptyEntity>() {
            @Override
            public void onSuccess(EmptyEntity response) throws JSONException {
            	   Log.e("BMLOG", "captcha_regester");
            	   BM.toast("验证码已经发送成功，等待接收短信");
            	  _countDownButton.begin();
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });		
	}
	
	private void regHandler(){	
		// Only empty strings are rejected; the phone format and password length are not checked
		// here.
		if(_phone.getText().toString().equals("") || _pwd.getText().toString().equals("") || _verify.getText().toString().equals("")){
        	BM.toast("[用户名 密码 验证码]不能为空");
			return;
		}
		 // Argument order is phone, password, then code, which differs from doFindPassword's
		 // phone, code, password order.
		 HttpUtils.doReg(this, _phone.getText().toString(), _pwd.getText().toString(), _verify.getText().toString(), new BmHttpResponseHandler<UserEntity>() {
            @Override
            public void onSuccess(UserEntity response) throws JSONException {
            	   Log.e("login_regester", "request success");
            	   Utils.setUser(BM, response.toJsonString());
            	   // This flag is set only on successful registration, not on login, and is stored
            	   // before the jump to MainActivity.
            	   BM.setStore("jumpAccountInfo", true);
            	   Bundle bundle = new Bundle(); 
                   // "3" here differs from the "0" that login and the splash screen pass, so
                   // MainActivity receives a different id after registration.
                   bundle.putString("id", "3");
           	       BM.jumpActivityParams(LoginRegesterActivity.this, MainActivity.class, bundle);           	                    
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });		
	}
	
	 private EditText _verify;
	 private EditText _pwd;
	 private EditText _phone;
	 private Button _captcha;
	 private Button _return;
	 private Button _reg;
	 private TextView _xy;
	 
	 private BmCountDownButton _countDownButton ;
}
