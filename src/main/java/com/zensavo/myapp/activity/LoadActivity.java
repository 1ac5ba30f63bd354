/*
 * Splash screen that picks the next screen, opens it after a delay or on a tap, and refreshes the
 * splash image. Login is chosen when Utils.getUser gives an empty string, and the main screen
 * otherwise. A Timer fires after 1500 ms, and a tap on the welcome text does the same thing at
 * once; either path starts the intent and finishes this activity. The cached splash image from the
 * store is shown first. doLoadSplash then replaces it and caches a non-empty new value.
 */
package com.zensavo.myapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmActivity;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.LoadEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.StringUtils;
import com.zensavo.myapp.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class LoadActivity extends BmActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_activity);
		initView();
	}
	
	/**
	 * Running initView again schedules a new Timer, re-binds the tap listener and sends another
	 * splash request.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        initView();
    }
	
	private void initView(){	
		// The default target is login; it changes only when a stored user string is present.
		Class c = LoginActivity.class;
		if (!Utils.getUser(BM).equals(""))
			c = MainActivity.class;
    	// Built once and shared by the timer task and the tap listener, so both paths open the
    	// same screen with the same extras.
    	final Intent intent = new Intent(this, c);        
        Bundle bundle = new Bundle(); 
        bundle.putString("id", "0");
        intent.putExtras(bundle);
        
        // The timer and the tap listener both start the same intent; a tap cancels the timer, so
        // the next screen starts once.
        final Timer timer = new Timer();         
        TimerTask task = new TimerTask(){              
        	     @Override
        	     public void run() {
        	      // Cancelling inside run lets the Timer's background thread end once its single
        	      // task has fired.
        	      timer.cancel();
        	      startActivity(intent);
        	        finish();            
        	     }        }; 
        timer.schedule(task, 1500);  

        findViewById(R.id.load_activity_welcome_text).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stops the pending task so the next screen is not started a second time after a
				// quick tap.
				timer.cancel();
				startActivity(intent);        	        
				finish();
			}
		});
                
        final ImageView background = (ImageView)findViewById(R.id.load_activity_background_img);
        // Shows the last cached image right away, so the screen has a picture while the request is
        // still running.
        if (!StringUtils.isEmpty(BM.getStore("splash")))
		  BM.loadImage(BM.getStore("splash"), background);
        
        HttpUtils.doLoadSplash(this, new BmHttpResponseHandler<LoadEntity>() {
            @Override
            public void onSuccess(LoadEntity response) throws JSONException {
            	   Log.e("doLoadSplash", " response =[" + response.splash + "]");
               // An empty response keeps whatever cached image is already displayed and stored.
               if (!StringUtils.isEmpty(response.splash)){
                   BM.setStore("splash", response.splash);
                   BM.loadImage(response.splash, background);
               }
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });
	}

}
