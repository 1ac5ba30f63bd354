package com.zensavo.myapp.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmActivity;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.GoodsEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Shows one product loaded by id and lets the user order it directly or add it to the cart.
 */
public class DetailActivity extends BmActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pro_detail_activity);
		// Expects extras "id", "areaId" and "areaName"; with no extras at all, getExtras() returns
		// null and this throws.
		Bundle bundle = getIntent().getExtras(); 
		_goodsId = bundle.getString("id");
		_areaId = bundle.getString("areaId");
		_areaName = bundle.getString("areaName");
		initView();
	}
	
	private void getGoods(){		
		// The result lands in detail, which addOrder and addShopCar read; until then both buttons do
		// nothing.
		HttpUtils.doGoods(this, _goodsId, new BmHttpResponseHandler<GoodsEntity>(){
			@Override
			public void onSuccess(GoodsEntity response) throws JSONException {
				 Log.e("BMLOG", "on success!");				
				 detail = response;
				 _title.setText(response.name.toString());
				 _brand.setText("品牌：" + response.brandname.toString());
				 _detail.setText(response.detail.toString());
				 // Price text is the currency sign, then base price, then the unit, e.g. "￥12.5斤".
				 _price.setText("￥" + response.baseprice.toString() + response.unit.toString());
				 _seller.setText(response.seller_name.toString());
				 _area.setText(response.area.toString());
				 BM.loadImage(response.image.toString(), _pic);				 
			}
			@Override
			public void onFailure(BmErrorEntity errorInfo) {
				super.onFailure(errorInfo);
				BM.toast(errorInfo.errMsg);
			}
	    });	
	}
	
	
	private void initView(){
		_title = (TextView) findViewById(R.id.pro_detail_activity_title_text);
		_brand = (TextView) findViewById(R.id.pro_detail_activity_brand_text);
		_detail = (TextView) findViewById(R.id.pro_detail_activity_detail_text);
		_price = (TextView) findViewById(R.id.pro_detail_activity_price_text);
		_seller = (TextView) findViewById(R.id.pro_detail_activity_seller_text);
		_area = (TextView) findViewById(R.id.pro_detail_activity_area_text);
		_returnBut= (Button) findViewById(R.id.pro_detail_activity_return);
		_addShopCarBut= (Button) findViewById(R.id.pro_detail_activity_addshopcar_but);
		_addOrderBut= (Button) findViewById(R.id.pro_detail_activity_addorder_but);
		_pic = (ImageView) findViewById(R.id.pro_detail_activity_pic_img);
		_num = (EditText) findViewById(R.id.pro_detail_activity_num_edit);
		
		_addOrderBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				addOrder();
			}
		});
		
		_returnBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				// MainActivity reads "id" to pick its starting tab; "0" here, "1" after adding to
				// the cart, "3" after registration.
				bundle.putString("id", "0");
				BM.jumpActivityParams(DetailActivity.this, MainActivity.class, bundle);
			}
		});
		
		_addShopCarBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addShopCar();
			}
		});
		
		// Restricts the quantity field to a money-style numeric format; the Float.parseFloat calls
		// below refuse an empty field.
		BM.editTextMoneyType(_num);
		// Shows the area name handed on by the list until the goods response fills the area field.
		_area.setText(_areaName);
		getGoods();
	}
	
	private void addOrder(){
		Class to = LoginActivity.class;		
		// An empty stored user means not logged in; the user is sent to login and nothing is
		// queued.
		if (!Utils.getUser(BM).equals("")){ 
			to = OrderConfirmActivity.class;
			ArrayList<GoodsEntity> goodsList = new ArrayList<GoodsEntity>();
			if (!readNumber()) {
				return;
			}
			goodsList.add(detail);
			Utils.addOrder(BM, goodsList);
		}
		BM.jumpActivity(DetailActivity.this, to);							
	}
	
	/**
	 * Puts the quantity field into detail; false when the goods are not loaded yet or the field is
	 * empty. Quantity goes through Float, so "2" is stored as "2.0".
	 */
	private boolean readNumber(){
		if (detail == null) {
			return false;
		}
		try {
			detail.number = "" + Float.parseFloat("" + _num.getText());
			return true;
		} catch (NumberFormatException e) {
			BM.toast("请输入数量");
			return false;
		}
	}
	
	private void addShopCar(){
		if (!readNumber()) {
			return;
		}
		try {
			Log.e("BMLOG", "add order: " + detail.toJsonString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Utils.addShopCar(BM, detail);
		Bundle bundle = new Bundle();
		bundle.putString("id", "1");
		BM.jumpActivityParams(DetailActivity.this, MainActivity.class, bundle);
	}
	
	private TextView _title;
	private TextView _brand;
	private TextView _detail;
	private TextView _price;
	private TextView _seller;
	private TextView _area;
	private ImageView _pic;
	private Button _returnBut;
	private Button _addOrderBut; 
	private Button _addShopCarBut; 
	private EditText _num; 
	private String _goodsId = "0";
	private String _areaId;
	private String _areaName;
	private GoodsEntity detail = null;
}
