/*
 * Pays one order after the user confirms a pay password, then returns to that order's detail
 * screen. The caller sets orderId and order before the view is created, and initView shows
 * order.dealprice and the stored point balance. Each pay button opens checkPassword with a payWay
 * code. A passed check runs payOrder (0) or xfPayOrder (1), and each of these disables both
 * buttons through butClick until its answer arrives. The goods list shows whatever
 * _goodsListEntity holds; code here only reads it.
 */
package com.zensavo.myapp.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.OrderEntity;
import com.zensavo.myapp.entity.OrderGoodsEntity;
import com.zensavo.myapp.entity.OrderPayEntity;
import com.zensavo.myapp.entity.UserEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;

public class OrderPayFragment extends BmFragment {

    /**
     * Sent with the password-checked pay request and handed to the detail screen on return.
     */
    public String orderId = "0";
    /**
     * Must be non-null before onActivityCreated, because initView reads its dealprice for the
     * total.
     */
    public OrderEntity order = null;
    private OrderEntity _order = null;
    public ArrayList<OrderGoodsEntity> _goodsListEntity = new ArrayList<OrderGoodsEntity>();

    private ListView _list          = null;
    private OrderGoodsAdapter _goodsAdapter = null;
    private boolean _isBuyer        = false;

    private Button _retBut;
    private TextView _sumPrice;
    private TextView _point;
    private EditText _pointEdit;
    private LinearLayout _pay;
    private LinearLayout _xfpay;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        init();
        return inflater.inflate(R.layout.order_pay_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    private void initView()
    {
        _retBut = (Button) getActivity().findViewById(R.id.order_pay_activity_return);
        _xfpay = (LinearLayout) getActivity().findViewById(R.id.order_pay_activity_xfpay_linear);
        _pay = (LinearLayout) getActivity().findViewById(R.id.order_pay_activity_pay_but_linear);
        _sumPrice = (TextView) getActivity().findViewById(R.id.order_pay_activity_sumprice_text);
        _point = (TextView) getActivity().findViewById(R.id.order_pay_activity_point_text);
        _pointEdit = (EditText) getActivity().findViewById(R.id.order_pay_activity_point_edit);
        _list = (ListView) getActivity().findViewById(R.id.order_pay_activity_goods_list);
        _goodsAdapter = new OrderGoodsAdapter(getActivity());
        _list.setAdapter(_goodsAdapter);

        _retBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnOrderDetail();
            }
        });
        // Plain pay button: the password dialog with code 0 leads to payOrder.
        _pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPassword(0);
            }
        });
        // This button uses code 1, which leads to xfPayOrder.
        _xfpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPassword(1);
            }
        });

        // The balance comes from Utils. The total is the order's dealprice string, shown as it is.
        _point.setText("现有 " + Utils.getPoint(BM) + " 积分。积分抵扣：");
        _sumPrice.setText(order.dealprice);
    }

    /**
     * Switches both pay buttons together: false greys them out and disables them, true restores
     * the green colour and enables them. The pay calls disable first and re-enable only on
     * failure, so a second tap cannot send another request while one is pending.
     */
    private void butClick(boolean status)
    {
        if (!status) {
            _xfpay.setBackgroundColor(Color.GRAY);
            _pay.setBackgroundColor(Color.GRAY);
            _xfpay.setEnabled(false);
            _pay.setEnabled(false);
        }
        else {
            _xfpay.setBackgroundColor(Color.parseColor("#007311"));
            _pay.setBackgroundColor(Color.parseColor("#007311"));
            _xfpay.setEnabled(true);
            _pay.setEnabled(true);
        }
    }

    private void xfPayOrder()
    {
        // The points to spend are read when the payment starts, after the password check, and are
        // passed exactly as typed; an empty field is passed as an empty string.
        String point = _pointEdit.getText().toString();
        butClick(false);

        HttpUtils.doOrderPay(getActivity(), orderId, Utils.getToken(BM), point,
                new BmHttpResponseHandler<UserEntity>() {
                    @Override
                    public void onSuccess(UserEntity response) throws JSONException {
                        Log.e("BMLOG", "on success, point: " + response.point);

                        BM.toast("支付已经完成");
                        // The balance in the answer replaces the stored one, so later reads of
                        // Utils.getPoint see it.
                        Utils.setPoint(BM, response.point);
                        returnOrderDetail();
                    }

                    @Override
                    public void onFailure(BmErrorEntity errorInfo) {
                        super.onFailure(errorInfo);
                        BM.toast(errorInfo.errMsg);
                        butClick(true);
                    }
                });
    }

    private void payOrder()
    {
        String point = _pointEdit.getText().toString();
        butClick(false);

        // Unlike xfPayOrder, this path leaves the stored point balance unchanged.
        HttpUtils.doOrderOfflinePayOrder(getActivity(), orderId, Utils.getToken(BM), point,
                new BmHttpResponseHandler<UserEntity>() {
            @Override
            public void onSuccess(UserEntity response) throws JSONException {
                Log.e("BMLOG", "on success!");

                BM.toast("支付已经完成");
                returnOrderDetail();
            }

            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
                butClick(true);
            }
        });
    }

    private void checkPassword(final int payWay)
    {
        // The dialog's content view is kept in a final local, so the confirm handler can read the
        // password field from it.
        final View checkView = LayoutInflater.from(getActivity()).inflate(R.layout.order_pay_dailog,null);

        AlertDialog dlg = new AlertDialog.Builder(getActivity())
            .setTitle("请确认支付密码")
            .setView(checkView)
            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    EditText pay_password =(EditText) checkView.findViewById(R.id.order_pay_dailog_et);
                    String password = pay_password.getText().toString();

                    // No pay request starts until this check passes; a failed check only shows the
                    // error, and the pay buttons stay enabled.
                    HttpUtils.doCheckPassword(getActivity(), password, Utils.getToken(BM), new BmHttpResponseHandler<OrderPayEntity>() {
                        @Override
                        public void onSuccess(OrderPayEntity response) throws JSONException {
                            Log.e("BMLOG", "on success!");
                            // payWay 0 (the plain pay button) runs payOrder. Any other value, here
                            // 1 from _xfpay, runs xfPayOrder.
                            if (payWay == 0)
                                payOrder();
                            else
                                xfPayOrder();
                        }

                        @Override
                        public void onFailure(BmErrorEntity errorInfo) {
                            super.onFailure(errorInfo);
                            BM.toast(errorInfo.errMsg);
                        }

                        // Second failure overload, for errors that are not BmErrorEntity; the
                        // message shown is the object's toString.
                        @Override
                        public void onFailure(Object errorInfo) {
                            super.onFailure(errorInfo);
                            BM.toast(errorInfo.toString());
                        }
                    });
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            })
            .create();
        dlg.show();
    }

    /**
     * Opens a new detail fragment for the same orderId. It is used by the return button and after
     * each successful payment.
     */
    private void returnOrderDetail()
    {
        OrderDetailFragment o = new OrderDetailFragment();
        o.orderId = orderId;
        jumpFragment(o);
    }

    public class OrderGoodsAdapter extends BaseAdapter
    {
        LayoutInflater layoutInflater;
        public OrderGoodsAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return _goodsListEntity.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Row views are reused, but the child lookups run on every call because no holder is
         * cached.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = layoutInflater.inflate(R.layout.order_pay_item, null);
            }

            ImageView img    = (ImageView) view.findViewById(R.id.order_pay_item_pic_img);
            TextView title   = (TextView) view.findViewById(R.id.order_pay_item_title_text);
            TextView seller  = (TextView) view.findViewById(R.id.order_pay_item_seller_text);
            TextView area    = (TextView) view.findViewById(R.id.order_pay_item_area_text);
            TextView price   = (TextView) view.findViewById(R.id.order_pay_item_price_text);
            TextView number  = (TextView) view.findViewById(R.id.order_pay_item_number_text);

            // Brand name and name are joined with no separator; the price gets a currency sign in
            // front and the unit after it.
            title.setText(_goodsListEntity.get(i).brandname + _goodsListEntity.get(i).name);
            price.setText("￥" + _goodsListEntity.get(i).sumprice + _goodsListEntity.get(i).unit);
            number.setText(_goodsListEntity.get(i).number);
            seller.setText(_goodsListEntity.get(i).seller_name);
            area.setText(_goodsListEntity.get(i).area);
            BM.loadImage(_goodsListEntity.get(i).image, img);
            return view;
        }
    }
}
