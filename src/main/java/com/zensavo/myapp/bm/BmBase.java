package com.zensavo.myapp.bm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.zensavo.myapp.utils.StringUtils;

/**
 * Helpers shared by every screen: local store, toast, jumps, image loading and input types; call
 * setCxt then init before anything else.
 */
public class BmBase {
	private static final String STORE_NAME = "bm_store";
	/**
	 * Static, so every BmBase instance shares one client.
	 */
	private static BmHttpClient http = new BmHttpClient();
	private Context _cxt = null;
	private SharedPreferences _store = null;

	public void setCxt(Context cxt) {
		this._cxt = cxt;
	}

	public Context getCxt() {
		return this._cxt;
	}

	public void init() {
		// Needs setCxt first. Every store method fails with a NullPointerException until this has
		// run.
		_store = _cxt.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * An absent key reads as "".
	 */
	public String getStore(String key) {
		return _store.getString(key, "");
	}

	public void setStore(String key, String value) {
		// commit writes to disk before returning, and its success flag is ignored.
		_store.edit().putString(key, value).commit();
	}

	/**
	 * An absent key reads as false.
	 */
	public boolean getStoreBoolean(String key) {
		return _store.getBoolean(key, false);
	}

	public void setStore(String key, boolean value) {
		_store.edit().putBoolean(key, value).commit();
	}

	public void toast(String text) {
		Toast.makeText(_cxt, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts to and finishes from, so the screen left behind is not on the back stack.
	 */
	public void jumpActivity(Activity from, Class<?> to) {
		Intent intent = new Intent(from, to);
		from.startActivity(intent);
		from.finish();
	}

	/**
	 * Like jumpActivity, with bundle as the target's extras.
	 */
	public void jumpActivityParams(Activity from, Class<?> to, Bundle bundle) {
		Intent intent = new Intent(from, to);
		intent.putExtras(bundle);
		from.startActivity(intent);
		from.finish();
	}

	/**
	 * url is a full address, sent with an empty base; the handler takes only image/png and
	 * image/jpeg answers, and an empty url loads nothing.
	 */
	public void loadImage(String url, final ImageView imageView) {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		http.get(_cxt, url, null, "", new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(byte[] binaryData) {
				// decodeByteArray gives null for bytes it cannot decode, which clears the view.
				imageView.setImageBitmap(BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length));
			}
		});
	}

	/**
	 * Decimal input with at most two digits after the point; extra digits are cut off as they
	 * are typed.
	 */
	public void editTextMoneyType(EditText editText) {
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the first point counts.
				int point = s.toString().indexOf(".");
				// Example: "12.345" has the point at 2 and 6 - 2 - 1 = 3 digits after it, so
				// everything from index 5 is deleted, leaving "12.34". The delete fires this
				// watcher again, which then finds two digits and stops.
				if (point >= 0 && s.length() - point - 1 > 2) {
					s.delete(point + 3, s.length());
				}
			}
		});
	}

	/**
	 * The app's versionName from the manifest; "" if the package is not found.
	 */
	public String getVersion() {
		String version = "";
		try {
			version = _cxt.getPackageManager().getPackageInfo(_cxt.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// On failure version keeps its "" start value.
			e.printStackTrace();
		}
		return version;
	}
}
