/*
 * Changes the account password: the old password, new password and its repeat are read from three
 * fields and, if none is empty, sent with the token to doSetPassword. On success the stored user
 * is set to an empty string and LoginActivity is opened. On failure the server's errMsg is passed
 * to BM.toast after the base handler runs.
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
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.EmptyEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import org.json.JSONException;

public class AccountModPwdFragment extends BmFragment {
    private Button _ret;
    private Button _save;
    private EditText _old;
    private EditText _new;
    private EditText _new2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        init();
        return inflater.inflate(R.layout.account_modpwd_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView must run before initBut so the listeners attach to buttons that are already
        // assigned.
        initView();
        initBut();
    }
    public void initView(){
        _ret=(Button)getActivity().findViewById(R.id.account_modpwd_activity_return);
        _save=(Button)getActivity().findViewById(R.id.account_modpwd_activity_but);
        _old=(EditText)getActivity().findViewById(R.id.account_modpwd_activity_old_edit);
        _new=(EditText)getActivity().findViewById(R.id.account_modpwd_activity_new_edit);
        _new2=(EditText)getActivity().findViewById(R.id.account_modpwd_activity_new2_edit);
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
                // Each click re-reads the fields, so the latest input is used.
                modPassword();
            }
        });
    }
    private void modPassword(){
        final String old=_old.getText().toString();
        final String newPwd=_new.getText().toString();
        final String new2Pwd=_new2.getText().toString();
        // All three must be non-empty, compared without trimming; the new and repeat values are
        // not compared here, and both are passed on to doSetPassword.
        if(!old.equals("")&&!newPwd.equals("")&&!new2Pwd.equals("")){
            HttpUtils.doSetPassword(getActivity(), Utils.getToken(BM), old, newPwd, new2Pwd, new BmHttpResponseHandler<EmptyEntity>() {
                @Override
                public void onSuccess(EmptyEntity response) throws JSONException {
                    Log.e("BMLOG","on success!");
                    BM.toast("密码修改成功");
                    // The stored user is set to "" before LoginActivity is opened.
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
            BM.toast("旧密码，新密码，重复密码不能为空");
        }
    }
}
