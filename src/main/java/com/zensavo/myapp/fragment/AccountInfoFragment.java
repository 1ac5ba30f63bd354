/*
 * Edits the user's nickname, mobile number and invite code. The caller must set the public user
 * before onActivityCreated, since initView fills the fields from it. Saving sends the edits to the
 * server, and on success writes them into that same user object and the cached user before
 * returning to menu 3.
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
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.EmptyEntity;
import com.zensavo.myapp.entity.UserEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import org.json.JSONException;

public class AccountInfoFragment  extends BmFragment {
	private Button _ret;
	private Button _save;
	private EditText _invitecode;
	private EditText _bankcode;
	private EditText _mobile;
	private EditText _bank;
	private EditText _nickname;
	public UserEntity user=null;
	
	/**
	 * fragment页面创建的时候调用的函数
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init();
		return inflater.inflate(R.layout.account_finishinfo_activity, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initBut();
	}
	
	private void initView(){
		this._ret = (Button)getActivity().findViewById(R.id.account_finishinfo_activity_return);
		this._save = (Button)getActivity().findViewById(R.id.account_finishinfo_activity_save_but);
		
		this._nickname = (EditText)getActivity().findViewById(R.id.account_finishinfo_activity_nickname_edit);
		this._mobile = (EditText)getActivity().findViewById(R.id.account_finishinfo_activity_mobile_edit);
		this._invitecode = (EditText)getActivity().findViewById(R.id.account_finishinfo_activity_invitecode_edit);
		this._nickname.setText(user.nickname);
		this._mobile.setText(user.mobile);
		this._invitecode.setText(user.invitecode);
		// A non-empty invite code is locked so it can be entered only once; an empty one stays
		// editable.
		if(!user.invitecode.equals("")){
			this._invitecode.setEnabled(false);
		}
		
	}
	
	private void initBut(){
		
		this._ret.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returning goes to menu 3 without saving, so unsaved edits in the fields are
				// dropped.
				jumpFragmentMenu(3);
		
			}
		
		});
		this._save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveInfo();
			}
		
		});
	}
	
	private void saveInfo(){
		// The two empty strings fill the request's fifth and sixth parameters, which this form
		// does not collect. The other values are read from the fields at the moment save is
		// tapped.
		HttpUtils.doModInfo(getActivity(), Utils.getToken(BM), _nickname.getText().toString(), _mobile.getText().toString(), "", "", _invitecode.getText().toString(), new BmHttpResponseHandler<EmptyEntity>(){

			@Override
			public void onSuccess(EmptyEntity entity) throws JSONException {
				Log.e("BMLOG", "on success!");
				BM.toast("修改资料成功");
				// The shared user and the cache are updated only after the server accepts the change.
				user.nickname = _nickname.getText().toString();
				user.mobile = _mobile.getText().toString();
				user.invitecode = _invitecode.getText().toString();
				Utils.setUser(BM,user.toJsonString());
				jumpFragmentMenu(3);
			}
			
			@Override
            public void onFailure(BmErrorEntity error) {
                // On failure the user object and cache are left unchanged and the page stays open,
                // so the entries can be corrected and resubmitted.
                super.onFailure(error);
                BM.toast(error.errMsg);
            }
			
		});
	}

}
