/*
 * Shows an about page. The layout is inflated when the view is created, and once the activity
 * exists the return button and text view are looked up through it. The return button is wired back
 * to menu 3, and the text is filled from an HTTP request.
 */
package com.zensavo.myapp.fragment;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.AboutEntity;
import com.zensavo.myapp.utils.HttpUtils;

import org.json.JSONException;

public class AboutFragment  extends BmFragment {
	private Button _ret;
	private TextView _tx;

	/**
	 * fragment页面创建的时候调用的函数
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init();
		return inflater.inflate(R.layout.about_us_activity, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initView();
	}
	
	private void initView(){
		_ret = (Button)getActivity().findViewById(R.id.about_us_activity_return);
		
		_ret.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jumpFragmentMenu(3);
			}
		
		});
		_tx = (TextView)getActivity().findViewById(R.id.about_us_activity_text);
		// The text arrives asynchronously. onSuccess renders entity.content as HTML into _tx, and
		// onFailure runs the base handling and then toasts error.errMsg, leaving the text as the
		// layout set it.
		HttpUtils.doAbout(getActivity(), new BmHttpResponseHandler<AboutEntity>(){

			@Override
			public void onSuccess(AboutEntity entity) throws JSONException {
				Log.e("BMLOG", "on success!");
				_tx.setText(Html.fromHtml(entity.content));
			}
			
			@Override
            public void onFailure(BmErrorEntity error) {
                super.onFailure(error);
                BM.toast(error.errMsg);
            }
			
		});
	}

}
