/*
 * Lets the user change an order's unit price and total and save them to the server. Before showing
 * it, the caller must set orderId, order and _goodsListEntity, as OrderDetailFragment.modOrder
 * does, because initView reads them right away. With one item, the unit price is prefilled as
 * sumprice/number, and leaving that field recomputes the total. With more items, the unit field is
 * disabled and "-1" is sent instead. On a successful save, control returns to a new
 * OrderDetailFragment, which refetches the order.
 */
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
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.EmptyEntity;
import com.zensavo.myapp.entity.OrderEntity;
import com.zensavo.myapp.entity.OrderGoodsEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;

public class OrderEditFragment extends BmFragment {

    private ListView _list;
    private Button _retBut;
    private Button _save;
    private TextView _sumPrice;
    private EditText _sumPriceEdit;
    private EditText _priceEdit;

    public String orderId = "0";
    /**
     * Supplies dealprice for both total fields, so it must be set before onActivityCreated runs.
     */
    public OrderEntity order = null;
    private OrderEntity _order = null;
    /**
     * Usually the same list object the detail screen owns; this fragment only reads it.
     */
    public ArrayList<OrderGoodsEntity> _goodsListEntity = new ArrayList<OrderGoodsEntity>();
    private OrderGoodsAdapter _goodsAdapter = null;
    private boolean _isBuyer = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        init();
        return inflater.inflate(R.layout.order_edit_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound here for the same reason as on the detail screen: findViewById goes
        // through the activity.
        initView();
    }

    private void initView() {
        _retBut = (Button) getActivity().findViewById(
                R.id.order_edit_activity_return);
        _save = (Button) getActivity().findViewById(
                R.id.order_edit_activity_save_but);
        _sumPrice = (TextView) getActivity().findViewById(
                R.id.order_edit_activity_sumprice_text);
        _sumPriceEdit = (EditText) getActivity().findViewById(
                R.id.order_edit_activity_sumprice_edit);
        _priceEdit = (EditText) getActivity().findViewById(
                R.id.order_edit_activity_price_edit);

        _list = (ListView) getActivity().findViewById(
                R.id.order_edit_activity_goods_list);
        _goodsAdapter = new OrderGoodsAdapter(getActivity());
        _list.setAdapter(_goodsAdapter);
        _retBut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                returnOrderDetail();
            }

        });
        _save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                editOrder();

            }

        });

        // the unit price can only be edited when the order holds a single item
        if (_goodsListEntity.size() > 1) {
            _priceEdit.setEnabled(false);
        } else {
            // With sumprice "30" and number "4" this shows "7.50". Because the pattern requires no
            // integer digit, 0.5 shows as ".50".
            Float sump = Float.parseFloat(_goodsListEntity.get(0).sumprice);
            Float number = Float.parseFloat(_goodsListEntity.get(0).number);
            DecimalFormat decimalFormat = new DecimalFormat(".00");
            _priceEdit.setText(decimalFormat.format(sump / number));
        }
        // Both the read-only and the editable total start at dealprice, so saving without edits
        // resubmits the current deal price.
        _sumPrice.setText(order.dealprice);
        _sumPriceEdit.setText(order.dealprice);

        _priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Recomputes the total only when the field loses focus, e.g. unit 2.50 × number 4
                // gives "10.00"; an empty or non-numeric entry leaves the total as it is.
                if (!_priceEdit.hasFocus()) {
                    try {
                        Float sump = Float.parseFloat(_priceEdit.getText()
                                .toString());
                        // Item 0's quantity is used because this field can only be edited when the
                        // order holds a single item.
                        Float number = Float
                                .parseFloat(_goodsListEntity.get(0).number);
                        DecimalFormat decimalFormat = new DecimalFormat(".00");
                        _sumPriceEdit.setText(decimalFormat.format(sump * number));
                    } catch (NumberFormatException e) {
                        // A parse failure is only logged, and the total field keeps its old text.
                        e.printStackTrace();
                    }
                }

            }

        });

        BM.editTextMoneyType(_sumPriceEdit);
        BM.editTextMoneyType(_priceEdit);

    }

    /**
     * The new detail screen gets only orderId and fetches everything else itself, so saved changes
     * appear from server data.
     */
    private void returnOrderDetail() {
        OrderDetailFragment o = new OrderDetailFragment();
        o.orderId = orderId;
        jumpFragment(o);
    }

    /**
     * Multi-item orders send the literal "-1" as the unit price; a single-item order sends the
     * unit field's text unparsed. For example, one item edited to "2.50" with a total of "10.00"
     * sends "2.50" and "10.00".
     */
    private void editOrder() {
        String unitprice;

        if (_goodsListEntity.size() > 1) {
            unitprice = "-1";
        } else {
            unitprice = _priceEdit.getText().toString();
        }

        // The total is sent as currently shown; since it is recomputed only when the unit field
        // loses focus, it reflects the last such recalculation or manual edit.
        String totalprice = _sumPriceEdit.getText().toString();

        HttpUtils.doOrderMod(getActivity(), orderId, Utils.getToken(BM),
                unitprice, totalprice,
                new BmHttpResponseHandler<EmptyEntity>() {
                    @Override
                    public void onSuccess(EmptyEntity response)
                            throws JSONException {
                        Log.e("BMLOG", "on success!");
                        // Navigation happens only on success; on failure the user stays on this
                        // screen with the server's errMsg.
                        returnOrderDetail();
                    }

                    @Override
                    public void onFailure(BmErrorEntity errorInfo) {
                        super.onFailure(errorInfo);
                        BM.toast(errorInfo.errMsg);
                    }
                });

    }

    /**
     * Like the detail adapter, but rows show only the title, total price, quantity and image, with
     * no unit price line.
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
            TextView title, number, price;
            ImageView img;
            // A recycled row view is reused and a new one is inflated only when none is given;
            // child lookups repeat on every call.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.order_edit_item,
                        null);
            }
            img = (ImageView) convertView
                    .findViewById(R.id.order_edit_item_pic_img);
            title = (TextView) convertView
                    .findViewById(R.id.order_edit_item_title_text);
            price = (TextView) convertView
                    .findViewById(R.id.order_edit_item_price_text);
            number = (TextView) convertView
                    .findViewById(R.id.order_edit_item_number_text);
            title.setText(_goodsListEntity.get(position).brandname
                    + _goodsListEntity.get(position).name);
            price.setText("￥" + _goodsListEntity.get(position).sumprice);
            number.setText(_goodsListEntity.get(position).number);
            BM.loadImage(_goodsListEntity.get(position).image, img);
            return convertView;
        }

    }
}
