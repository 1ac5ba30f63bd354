/*
 * Shows the user agreement fetched from the server. The text arrives in AgreementEntity.agreement
 * and is rendered as HTML into the text view. The return button leads to the registration screen,
 * where the agreement link sits. A failed request shows its error message as a toast and leaves
 * the text view as laid out.
 */
package com.zensavo.myapp.activity;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmActivity;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.AgreementEntity;
import com.zensavo.myapp.utils.HttpUtils;

import org.json.JSONException;

public class LoginAgreementActivity extends BmActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_xy_activity);
		initView();
	}
	
	private void initView(){
		_ret = (Button) findViewById(R.id.login_xy_activity_return);
		_tx = (TextView) findViewById(R.id.login_xy_activity_text);
		
		_ret.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Returns to registration by starting that screen, not by finishing this one.
				BM.jumpActivity(LoginAgreementActivity.this, LoginRegesterActivity.class);
			}
		});	
		
		HttpUtils.doAgreement(this, new BmHttpResponseHandler<AgreementEntity>(){
			@Override
			public void onSuccess(AgreementEntity response) throws JSONException {
				 Log.e("BMLOG", "on success!");				
				 // Html.fromHtml turns the markup into styled text, so the tags are not shown
				 // literally.
				 _tx.setText(Html.fromHtml(response.agreement));
			}
			@Override
			public void onFailure(BmErrorEntity errorInfo) {
				super.onFailure(errorInfo);
				BM.toast(errorInfo.errMsg);
			}
	    });	
	}
	
	private TextView _tx;
	private Button _ret;
}
