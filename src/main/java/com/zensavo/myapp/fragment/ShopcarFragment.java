package com.zensavo.myapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.activity.LoginActivity;
import com.zensavo.myapp.activity.OrderConfirmActivity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.entity.GoodsEntity;
import com.zensavo.myapp.utils.Utils;

import java.util.ArrayList;

/**
 * Shows the saved cart. Quantity edits stay in the row fields until readNumbers copies them into
 * the goods, and only then is the cart saved.
 */
public class ShopcarFragment extends BmFragment {
	/**
	 * The adapter reads this field on every call, so when getShopCarList replaces the list the
	 * adapter sees the new one.
	 */
	private ArrayList<GoodsEntity> _goodsListEntity = new ArrayList<GoodsEntity>();
	private ListView _list;
	private ShopCarGoodsAdapter _goodsAdapter = null;
	/**
	 * _clear runs checkout and _goto returns to the shop. Both are hidden while the cart is empty.
	 */
	private Button _clear, _goto;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle bundle) {
		init();
		return inflater.inflate(R.layout.shopcar_activity, root, false);
	}
	
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		initView();
	}
	
	/**
	 * Views are found through the activity, so the layout from onCreateView must already be
	 * attached. onActivityCreated runs after it.
	 */
	private void initView() {
		_list = (ListView) getActivity().findViewById(R.id.shopcar_activity_data_list);
		_goodsAdapter = new ShopCarGoodsAdapter(getActivity());
		_list.setAdapter(_goodsAdapter);
		
		_clear = (Button) getActivity().findViewById(R.id.shopcar_activity_clear_but);
		_goto = (Button) getActivity().findViewById(R.id.shopcar_activity_goto_but);
		_goto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoShop();
			}
		});
		_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkout();
			}
		});
		
		// Loads the cart and sets a fresh adapter, replacing the one set above.
		getShopCarList();
	}
	
	private void checkout() { // save edittext and goto submit activity
		if (!readNumbers()) {
			return;
		}
		// The cart is saved before the user check, so it is still stored when the jump goes to
		// LoginActivity.
		Utils.saveShopCar(BM, _goodsListEntity);
		Class jump = LoginActivity.class; // jump activity
		// Only with a non-empty user is the cart turned into an order and cleared. Otherwise it
		// stays saved.
		if (!Utils.getUser(BM).equals("")) {
			jump = OrderConfirmActivity.class;
			Utils.addOrder(BM, _goodsListEntity); // if logged in, save as order
			Utils.clearShopCar(BM); // clear shopcar data
		}
		BM.jumpActivity(getActivity(), jump); // jump activity
	}
	
	private void gotoShop() { // save edittext and goto shop page
		if (!readNumbers()) {
			return;
		}
		Utils.saveShopCar(BM, _goodsListEntity);
		jumpFragmentMenu(0);
	}
	
	/**
	 * Puts each quantity field into its goods; false when one is empty.
	 */
	private boolean readNumbers() {
		ArrayList<EditText> arr = _goodsAdapter.getEditText();
		try {
			for (int i = 0; i < arr.size(); i++) { // get edittext data
				// Only fields with a matching goods are read. Extra fields are skipped.
				if (i < _goodsListEntity.size()) {
					// Parsing as float rewrites the text, so "2" is stored as "2.0". Any text that
					// is not a number throws, not only an empty field.
					_goodsListEntity.get(i).number = "" + Float.parseFloat(arr.get(i).getText().toString());
				}
			}
			return true;
		} catch (NumberFormatException e) { // an empty quantity is refused
			// Goods before the failing field already hold their new numbers in memory, but both
			// callers return without saving.
			BM.toast("请输入数量");
			return false;
		}
	}
	
	/**
	 * get shop car list
	 */
	public void getShopCarList() {
		// The adapter reads the field itself, so it needs no new list passed in.
		_goodsListEntity.clear();
		_goodsListEntity = Utils.getShopCar(BM);
		Log.e("BMLOG", _goodsListEntity.toString());
		// A new adapter, as rows are filled only when made: reused ones would show deleted goods.
		_list.setAdapter(_goodsAdapter = new ShopCarGoodsAdapter(getActivity()));
		// Hiding both buttons on an empty cart means checkout and gotoShop only run while goods
		// are shown.
		if (_goodsListEntity.size() > 0) {
			_clear.setVisibility(View.VISIBLE);
			_goto.setVisibility(View.VISIBLE);
		} else {
			_clear.setVisibility(View.GONE);
			_goto.setVisibility(View.GONE);
		}
	}
	
	/**
	 * shopcar goods list adapter
	 * 
	 */
	public class ShopCarGoodsAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		/**
		 * These two lists grow together, one entry per goods index, and are never trimmed. A
		 * changed list therefore needs a new adapter.
		 */
		private ArrayList<EditText> _edittext = new ArrayList<EditText>();
		private ArrayList<View> _rows = new ArrayList<View>();
		
		public ShopCarGoodsAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}
		
		public ArrayList<EditText> getEditText() {
			return _edittext;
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
		
		/**
		 * Rows are not recycled: each goods keeps the row made for it, so a row shows its own goods
		 * and its quantity field stays at the goods' index in _edittext.
		 */
		@Override
		public int getItemViewType(int position) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= _rows.size()) { // rows are made in order as the list is scrolled
				convertView = layoutInflater.inflate(R.layout.shopcar_list_item, null);
				_rows.add(convertView);
				final ImageView img = (ImageView) convertView.findViewById(R.id.shopcar_list_item_pic_img);
				TextView title = (TextView) convertView.findViewById(R.id.shopcar_list_item_title_text);
				TextView price = (TextView) convertView.findViewById(R.id.shopcar_list_item_price_text);
				EditText number = (EditText) convertView.findViewById(R.id.shopcar_list_item_number_edit);
				Button delBut = (Button) convertView.findViewById(R.id.shopcar_list_item_del_but);
				
				title.setText(_goodsListEntity.get(position).brandname + _goodsListEntity.get(position).name);
				price.setText("￥" + _goodsListEntity.get(position).baseprice + _goodsListEntity.get(position).unit);
				number.setText(_goodsListEntity.get(position).number);
				_edittext.add(number);
				BM.editTextMoneyType(number);
				delBut.setTag(_goodsListEntity.get(position).id); // set goods id to del button tag
				delBut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Utils.delShopCar(BM, view.getTag().toString()); // remove goods by id
						// Reloading builds a new adapter and drops this one's rows and fields, so
						// indexes line up with the shorter list.
						getShopCarList();
					}
				});
				BM.loadImage(_goodsListEntity.get(position).image, img);
			}
			// Positions must arrive without gaps: one past the last made row is built, and any
			// position further on is out of range.
			return _rows.get(position);
		}
	}
}
