/*
 * Confirms the pending order: it lists the goods returned by Utils.getOrderGoods, shows their
 * total count and price, and fetches the first-order bonus points. Confirming turns each goods
 * entry into JSON, posts them with the user token, then clears the stored order, saves the new
 * order id and opens MainActivity on tab 2. Return clears the stored order and opens tab 0. The
 * adapter reads _goodsListEntity directly, so replacing that list and calling notifyDataSetChanged
 * is what refreshes the rows.
 */
package com.zensavo.myapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmActivity;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.FirstPointEntity;
import com.zensavo.myapp.entity.GoodsEntity;
import com.zensavo.myapp.entity.OrderEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * 确认订单
 */
public class OrderConfirmActivity extends BmActivity {
	private Button _retBut;
	private Button _sureBut;
	private TextView _info;

	/**
	 * Replaced wholesale in getOrderGoods; the adapter reads this field on every call, so it sees
	 * the new list.
	 */
	private ArrayList<GoodsEntity> _goodsListEntity = new ArrayList<GoodsEntity>();
	private OrderGoodsAdapter _goodsAdapter = null;
	private ListView _list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_confirm_activity);
		initView();
	}

	private void initView() {
		_retBut = (Button) findViewById(R.id.order_confirm_activity_return);
		_sureBut = (Button) findViewById(R.id.order_confirm_activity_sure_but);
		_info = (TextView) findViewById(R.id.order_confirm_activity_info_text);

		_retBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				retOrder();
			}
		});

		_sureBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addOrder();
			}
		});

		_list = (ListView) findViewById(R.id.order_confirm_activity_data_list);
		// The adapter must exist before getOrderGoods, which calls notifyDataSetChanged on it.
		_goodsAdapter = new OrderGoodsAdapter(this);
		_list.setAdapter(_goodsAdapter);

		getOrderGoods();
		
		getFirstPoint();
	}
	
	private void getFirstPoint(){
		// Only the point value from the response is shown; a failure shows the server message as a
		// toast.
		HttpUtils.doFirstPoint(this, new BmHttpResponseHandler<FirstPointEntity>(){
			@Override
			public void onSuccess(FirstPointEntity response)
					throws JSONException {
				((TextView)findViewById(R.id.order_confirm_activity_fp_text)).setText("今日首单，将会获得" + response.point + "积分");
			}
			@Override
			public void onFailure(BmErrorEntity errorInfo) {
				super.onFailure(errorInfo);
				BM.toast(errorInfo.errMsg);
			}			
		});
	}

	private void retOrder() {
		Utils.clearOrder(BM);
		Bundle bundle = new Bundle();
		bundle.putString("id", "0");
		// "id" "0" opens MainActivity on the home tab.
		BM.jumpActivityParams(this, MainActivity.class, bundle);
	}

	private void addOrder() {
		// A non-buyer gets a toast and nothing is sent.
		if (!Utils.isBuyer(BM)) {
			BM.toast("您不是买家，无法下订单");
		} else {
			ArrayList<String> submitData = new ArrayList<String>();
			if (_goodsListEntity.size() > 0) {
				for (int i = 0; i < _goodsListEntity.size(); i++) {
					// An entry whose JSON fails is skipped, so only the rest are sent; if none
					// succeed, no request is made.
					try {
						submitData.add(_goodsListEntity.get(i).toSubmitJsonString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (submitData.size() > 0) {
					// ArrayList.toString joins the strings as "[a, b]", which makes two JSON
					// objects into the text of a JSON array.
					HttpUtils.doAddOrder(this, submitData.toString(), Utils
							.getToken(BM),
							new BmHttpResponseHandler<OrderEntity>() {

								@Override
								public void onSuccess(OrderEntity response)
										throws JSONException {
									Log.e("BMLOG", "on success!");
									BM.toast("订单提交成功");
									Utils.clearOrder(BM);
									Utils.setOrderId(BM, response.oid);
									Bundle bundle = new Bundle();
									// "id" "2" opens MainActivity on the order tab.
									bundle.putString("id", "2");
									BM.jumpActivityParams(
											OrderConfirmActivity.this,
											MainActivity.class, bundle);
								}

								@Override
								public void onFailure(
										BmErrorEntity errorInfo) {
									super.onFailure(errorInfo);
									BM.toast(errorInfo.errMsg);
								}
							});
				}
			}
		}
	}

	private void getOrderGoods() {
		// clear empties the old list object, then the field points at the list Utils returns.
		_goodsListEntity.clear();
		_goodsListEntity = Utils.getOrderGoods(BM);
		Log.e("BMLOG", "order goods: " + _goodsListEntity.toString());
		_goodsAdapter.notifyDataSetChanged();

		// baseprice and number must parse as floats, or parseFloat throws. E.g. baseprice "12.50",
		// number "2" gives goodsNum 2.0 and money 25.0, shown as "共2.0件商品，合计：￥25.0", since
		// doubleValue drops the trailing zeros of the 2-digit HALF_UP scale.
		float money = 0;
		float goodsNum = 0;
		for (int i = 0; i < _goodsListEntity.size(); i++) {
			float price = Float.parseFloat(_goodsListEntity.get(i).baseprice);
			float nowNumber = Float.parseFloat(_goodsListEntity.get(i).number);
			goodsNum += nowNumber;
			money += price * nowNumber;
		}

		_info.setText("共" + goodsNum + "件商品，合计：￥"
				+ new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP)
						.doubleValue());

		// An empty order leaves the confirm button disabled, so addOrder cannot be reached with no
		// goods.
		if (_goodsListEntity.size() > 0)
			_sureBut.setEnabled(true);
		else
			_sureBut.setEnabled(false);
	}

	/**
	 * Rows come straight from _goodsListEntity by position; getItem and getItemId return fixed
	 * values that this screen does not use.
	 */
	public class OrderGoodsAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;

		public OrderGoodsAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return _goodsListEntity.size();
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
				convertView = layoutInflater.inflate(
						R.layout.order_confirm_item, null);
			}
			// recycled rows are refilled for the current position
			ImageView img = (ImageView) convertView
					.findViewById(R.id.order_confirm_item_pic_img);
			TextView title = (TextView) convertView
					.findViewById(R.id.order_confirm_item_title_text);
			TextView seller = (TextView) convertView
					.findViewById(R.id.order_confirm_item_seller_text);
			TextView area = (TextView) convertView
					.findViewById(R.id.order_confirm_item_area_text);
			TextView price = (TextView) convertView
					.findViewById(R.id.order_confirm_item_price_text);
			TextView number = (TextView) convertView
					.findViewById(R.id.order_confirm_item_number_text);

			// Brand name and goods name are joined with no separator.
			title.setText(_goodsListEntity.get(position).brandname
					+ _goodsListEntity.get(position).name);
			seller.setText(_goodsListEntity.get(position).seller_name);
			area.setText(_goodsListEntity.get(position).area);
			price.setText("￥" + _goodsListEntity.get(position).baseprice);
			number.setText(_goodsListEntity.get(position).number);

			// The image is set again for every bound row, so a recycled row does not keep the old
			// picture.
			BM.loadImage(_goodsListEntity.get(position).image, img);
			return convertView;
		}

	}
}
