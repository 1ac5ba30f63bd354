/*
 * Lets the user pick an area: it requests the area list, shows the names, and on a tap stores the
 * chosen area id under "areaId" and opens MainActivity. The tab passed on is the incoming "id"
 * extra, or "0" when that extra is absent. The list starts empty and gets an adapter only after a
 * successful, non-empty response.
 */
package com.zensavo.myapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmActivity;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.AreaEntity;
import com.zensavo.myapp.entity.AreaListEntity;
import com.zensavo.myapp.utils.HttpUtils;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * 选择地区
 */
public class SelectAreaActivity extends BmActivity {
	private ListView _area_list;
	private AreaAdapter _areaAdapter;
	/**
	 * Filled only in the success callback; the adapter and the click listener index it directly by
	 * position.
	 */
	private ArrayList<AreaEntity> _areaList = new ArrayList<AreaEntity>();
	
	private String[] array;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_area_activity);

		initView();
		getArea();
	}

	private void initView() {
		_area_list = (ListView) findViewById(R.id.area_list);
		_area_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is used as the index into _areaList, which works because rows
				// follow list order.
				String _areaId = _areaList.get(position).id;
				BM.setStore("areaId", _areaId);
				Bundle bundle = new Bundle();
				// MainActivity needs the "id" extra, so "0" (home tab) is supplied when the caller
				// gave none.
				bundle.putString("id", getIntent().getStringExtra("id") != null ? getIntent().getStringExtra("id") : "0");
				BM.jumpActivityParams(SelectAreaActivity.this, MainActivity.class, bundle);
			}			
		});
	}

	private void getArea() {
		_areaList.clear();
		HttpUtils.doArea(BM.getCxt(),
				new BmHttpResponseHandler<AreaListEntity>() {
					@Override
					public void onSuccess(AreaListEntity response)
							throws JSONException {
						// A null or empty response adds nothing and sets no adapter, so the list
						// stays blank.
						if (response != null && response.areaListEntities != null
								&& response.areaListEntities.size() > 0) {
							_areaList.addAll(response.areaListEntities);
							array = new String[response.areaListEntities.size()+1];
							for(int i=0;i<response.areaListEntities.size();i++){
								array[i] = response.areaListEntities.get(i).name;
							}
							try {
								// The adapter is created only once data exists; any exception
								// while setting it is printed.
								_areaAdapter = new AreaAdapter(SelectAreaActivity.this);
								_area_list.setAdapter(_areaAdapter);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(BmErrorEntity errorInfo) {
						super.onFailure(errorInfo);
						BM.toast(errorInfo.errMsg);
					}
				});
	}

	public class AreaAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;

		public AreaAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count comes from _areaList, so rows match what the success callback added.
			return _areaList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.area_item, null);
			}
			// recycled rows are refilled for the current position
			TextView area_item_text = (TextView) convertView
					.findViewById(R.id.area_item_text);
			area_item_text.setText(_areaList.get(position).name);
			return convertView;
		}

	}
}
