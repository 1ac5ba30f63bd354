/*
 * Lets the user change the account's phone number: a verification code is requested for the
 * entered number, then the new number, code and password are sent with the token. The countdown
 * button is built in initView and started only when the code request succeeds. A successful change
 * stores an empty user string through Utils.setUser and moves to LoginActivity. Empty fields are
 * caught locally with a prompt before any request is sent.
 */
package com.zensavo.myapp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zensavo.myapp.R;
import com.zensavo.myapp.activity.LoginActivity;
import com.zensavo.myapp.bm.BmCountDownButton;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.EmptyEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import org.json.JSONException;

public class AccountModPhoneFragment extends BmFragment {
    private Button _ret;
    private Button _save;
    private Button _captchaBut;

    private EditText _phone;
    private EditText _captcha;
    private EditText _pwd;

    /**
     * Created in initView with 60000 and 1000 and bound to _captchaBut; begin is called only from
     * the captcha success callback.
     */
    private BmCountDownButton _countDownButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        init();
        return inflater.inflate(R.layout.account_modphone_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView runs first so the buttons exist when initBut attaches listeners to them.
        initView();
        initBut();
    }
    public void initView(){
        _ret=(Button)getActivity().findViewById(R.id.account_modphone_activity_return);
        _save=(Button)getActivity().findViewById(R.id.account_modphone_activity_save_but);
        _captchaBut=(Button)getActivity().findViewById(R.id.account_modphone_activity_captcha_but);

        _phone=(EditText)getActivity().findViewById(R.id.account_modphone_activity_phone_edit);
        _captcha=(EditText)getActivity().findViewById(R.id.account_modphone_activity_captcha_edit);
        _pwd=(EditText)getActivity().findViewById(R.id.account_modphone_activity_pwd_edit);

        _countDownButton=new BmCountDownButton(60000,1000);
        // Binds the countdown to the captcha button with an empty label and two colour strings.
        _countDownButton.setButton(_captchaBut,"","#007311","#808080");
    }

    private void initBut() {
        _ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpFragmentMenu(3);
            }
        });

        _save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               modPhone();
            }
        });

        _captchaBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captcha();
            }
        });
    }

    private void captcha(){
        String phone=_phone.getText().toString();
        // Only emptiness is checked; any other text, including spaces, is sent unchanged.
        if(phone.equals("")){
            BM.toast("请输入手机号");
        }else{
            HttpUtils.doCaptcha(getActivity(), phone, new BmHttpResponseHandler<EmptyEntity>() {
                @Override
                public void onSuccess(EmptyEntity response) throws JSONException {
                    Log.e("BMLOG","captcha_regester");
                    BM.toast("验证码已经发送成功，等待接收短信");
                    // Starts the countdown only after the server accepts the request, so a failed
                    // request leaves it unstarted.
                    _countDownButton.begin();
                }
                @Override
                public void onFailure(BmErrorEntity errorInfo) {
                    super.onFailure(errorInfo);
                    BM.toast(errorInfo.errMsg);
                }
            });
        }
    }
    private void modPhone(){
        // All three fields must be non-empty; text is compared without trimming, so
        // whitespace-only input passes.
        if(!_phone.getText().toString().equals("")&&!_pwd.getText().toString().equals("")&&!_captcha.getText().toString().equals("")){
            // The password is passed before the phone, followed by the captcha and the callback.
            HttpUtils.doModPhone(getActivity(), Utils.getToken(BM), _pwd.getText().toString(), _phone.getText().toString(), _captcha.getText().toString(), new BmHttpResponseHandler<EmptyEntity>() {
                @Override
                public void onSuccess(EmptyEntity response) throws JSONException {
                    Log.e("BMLOG","mod phone request success");
                    // The stored user is set to "" before moving to LoginActivity.
                    Utils.setUser(BM,"");
                    BM.jumpActivity(getActivity(), LoginActivity.class);
                }
                @Override
                public void onFailure(BmErrorEntity errorInfo) {
                    super.onFailure(errorInfo);
                    BM.toast(errorInfo.errMsg);
                }
            });
        }else{
            BM.toast("[手机号 密码 验证码]不能为空");
        }
    }
}
