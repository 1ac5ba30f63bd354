/*
 * Shows one order fetched from the server by orderId and lets the user act on it. onCreateView
 * inflates the layout, and onActivityCreated then binds views through the activity, wires the
 * buttons and calls getDetail. getDetail stores the OrderEntity in _order, fills the labels,
 * refills _goodsListEntity in place for the adapter, and calls initBut to show only the actions
 * listed in the order's process list. Confirm, cancel and finish post to the server and refetch on
 * success. Pay and edit hand orderId, the goods list and _order to another fragment.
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

import java.util.ArrayList;

import org.json.JSONException;

public class OrderDetailFragment  extends BmFragment {

    private TextView _oid;
    private TextView _status;
    private TextView _addtime;
    private TextView _finished;
    private TextView _point;
    private TextView _money;
    private TextView _seller;
    private TextView _area;
    private ListView _list;
    private Button _phone;
    private Button _retBut;
    private Button _cancel;
    private Button _confirm;
    private Button _pay;
    private Button _finishbut;
    private Button _mod;

    /**
     * Set by the caller before the fragment is shown, as OrderEditFragment.returnOrderDetail does;
     * if nobody sets it, "0" is sent to every request.
     */
    public String orderId="0";
    /**
     * Null until the first getDetail succeeds, and replaced on each refresh; initBut reads its
     * process list.
     */
    private OrderEntity _order=null;
    /**
     * The same list object is kept for the fragment's lifetime: the adapter reads it directly, and
     * payOrder and modOrder hand this reference, not a copy, to the next fragment.
     */
    private ArrayList<OrderGoodsEntity> _goodsListEntity=new ArrayList<OrderGoodsEntity>();
    private OrderGoodsAdapter _goodsAdapter=null;
    /**
     * Written by initBut; getDetail calls Utils.isBuyer itself instead of reading this field.
     */
    private boolean _isBuyer=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        init();
        return inflater.inflate(R.layout.order_detail_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up with getActivity().findViewById, so binding waits until the
        // fragment's view is attached to the activity rather than running in onCreateView.
        initView();
    }

    /**
     * The adapter is attached before getDetail runs and getDetail is called last, so every field
     * the response handler touches is already bound.
     */
    private void initView(){
        _retBut=(Button) getActivity().findViewById(R.id.order_detail_activity_return) ;
        _phone=(Button) getActivity().findViewById(R.id.order_detail_activity_seller_phone) ;
        _cancel=(Button) getActivity().findViewById(R.id.order_detail_activity_cancel_but) ;
        _confirm=(Button) getActivity().findViewById(R.id.order_detail_activity_confirm_but) ;
        _mod=(Button) getActivity().findViewById(R.id.order_detail_activity_mod_but) ;
        _pay=(Button) getActivity().findViewById(R.id.order_detail_activity_pay_but) ;
        _finishbut=(Button) getActivity().findViewById(R.id.order_detail_activity_finished_but) ;

        _oid=(TextView) getActivity().findViewById(R.id.order_detail_code_text) ;
        _status=(TextView) getActivity().findViewById(R.id.order_detail_status_text) ;
        _addtime=(TextView) getActivity().findViewById(R.id.order_detail_addtime_text) ;
        _finished=(TextView) getActivity().findViewById(R.id.order_detail_finished_text) ;
        _point=(TextView) getActivity().findViewById(R.id.order_detail_point_text) ;
        _money=(TextView) getActivity().findViewById(R.id.order_detail_money_text) ;
        _seller=(TextView) getActivity().findViewById(R.id.order_detail_seller_text) ;
        _area=(TextView) getActivity().findViewById(R.id.order_detail_area_text) ;
        _list=(ListView) getActivity().findViewById(R.id.order_detail_activity_goods_list);
        _goodsAdapter=new OrderGoodsAdapter(getActivity());
        _list.setAdapter(_goodsAdapter) ;
        _retBut.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                jumpFragmentMenu(2);
            }

        });
        _cancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                cancelOrder();

            }

        });
        _mod.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                modOrder();

            }

        });
        _confirm.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                confirmOrder();

            }

        });
        _pay.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                payOrder();

            }

        });
        _finishbut.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                finished();

            }

        });
        getDetail();
    }
    /**
     * Uses the same pattern as confirmOrder and cancelOrder: send orderId with the token, refetch
     * on success, and on failure call the base handler before showing the server's errMsg.
     */
    private void finished(){

        HttpUtils.doOrderFinished(getActivity(), orderId,Utils.getToken(BM), new BmHttpResponseHandler<EmptyEntity>() {
            @Override
            public void onSuccess(EmptyEntity response) throws JSONException {
                Log.e("BMLOG", "on success!");
                BM.toast("操作完成");
                // Refetches instead of updating locally because the status text and the allowed
                // actions both come from the server's response.
                getDetail() ;
            }

            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });
    }
    /**
     * The pay screen gets the current _order and the shared goods list; _order is whatever the
     * last getDetail stored.
     */
    private void payOrder(){
        OrderPayFragment oe=new OrderPayFragment();
        oe.orderId=orderId;
        oe._goodsListEntity=_goodsListEntity;
        oe.order=_order;
        jumpFragment(oe);
    }
    private void confirmOrder(){

        HttpUtils.doOrderConfirm(getActivity(), orderId,Utils.getToken(BM), new BmHttpResponseHandler<EmptyEntity>() {
            @Override
            public void onSuccess(EmptyEntity response) throws JSONException {
                Log.e("BMLOG", "on success!");
                BM.toast("操作完成");
                getDetail() ;
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });

    }
    /**
     * Passes the same state as payOrder; the edit screen reads order.dealprice and the goods list
     * as soon as its views are built.
     */
    private void modOrder(){
        OrderEditFragment oe=new OrderEditFragment();
        oe.orderId=orderId;
        oe._goodsListEntity=_goodsListEntity;
        oe.order=_order;
        jumpFragment(oe);
    }
    private void cancelOrder(){

        HttpUtils.doOrderCancel(getActivity(), orderId,Utils.getToken(BM), new BmHttpResponseHandler<EmptyEntity>() {
            @Override
            public void onSuccess(EmptyEntity response) throws JSONException {
                Log.e("BMLOG", "on success!");
                BM.toast("操作完成");
                getDetail() ;
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });

    }
    /**
     * The phone button is shown only for buyers. All five action buttons are then hidden and
     * re-shown from _order.process; for example, ["pay","cancel"] shows only Pay and Cancel.
     * Unknown entries are ignored, and duplicates just set the same button visible twice.
     */
    private void initBut(){
        _isBuyer=Utils.isBuyer(BM);
        if(!_isBuyer){
            _phone.setVisibility(View.GONE);
        }else{
            _phone.setVisibility(View.VISIBLE);
        }
        // Resetting first matters because initBut runs after every refresh; without it, a button
        // allowed by an earlier state would stay visible.
        _confirm.setVisibility(View.GONE);
        _cancel.setVisibility(View.GONE);
        _pay.setVisibility(View.GONE) ;
        _mod.setVisibility(View.GONE);
        _finishbut.setVisibility(View.GONE);
        // show only the actions the server allows for this order
        for(int i=0;i<_order.process.size();i++){
            if(_order.process.get(i).equals("confirm")){
                _confirm.setVisibility(View.VISIBLE);
            }
            if(_order.process.get(i).equals("cancel")){
                _cancel.setVisibility(View.VISIBLE);
            }
            if(_order.process.get(i).equals("pay")){
                _pay.setVisibility(View.VISIBLE);
            }
            if(_order.process.get(i).equals("mod")){
                _mod.setVisibility(View.VISIBLE);
            }
            if(_order.process.get(i).equals("finish")){
                _finishbut.setVisibility(View.VISIBLE);
            }
        }
    }
    private void getDetail(){
        HttpUtils.doOrderDetail(getActivity(), orderId,Utils.getToken(BM), new BmHttpResponseHandler<OrderEntity>() {
            @Override
            public void onSuccess(OrderEntity response) throws JSONException {
                Log.e("BMLOG", "on success!");
                // Stored before initBut runs, because initBut reads _order.process.
                _order=response;
                // The order number label uses the orderId field, not a value from the response.
                _oid.setText("订单编号："+orderId);
                _status.setText("订单状态："+response.status_desc);
                _addtime.setText("下单时间："+response.addtime);
                _finished.setText("完成时间："+response.finishtime);
                _point.setText("消费积分："+response.point);
                _money.setText("获得积分："+response.money);
                _area.setText(response.area);
                // Buyers see the seller's name as is, while other users see the buyer's name after
                // a prefix.
                if(Utils.isBuyer(BM)){
                    _seller.setText(response.seller_name);
                }else{
                    _seller.setText("买家:"+response.buyer_name);
                }

                // Clearing and refilling the existing list, instead of assigning a new one, keeps
                // the adapter and any fragment holding this reference on the same data.
                _goodsListEntity.clear();
                _goodsListEntity.addAll(response.goods);
                _goodsAdapter.notifyDataSetChanged();
                initBut() ;
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });
    }
    /**
     * Rows come straight from _goodsListEntity by position, so getCount follows the list's current
     * size after each refresh.
     */
    public class OrderGoodsAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;

        public OrderGoodsAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context) ;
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
            TextView title,number,price,danprice;
            ImageView img;
            // A recycled row view is reused and a new one is inflated only when none is given; the
            // child views are looked up again on every call.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.order_detail_item, null);
            }
            img = (ImageView) convertView
                    .findViewById(R.id.order_detail_item_pic_img);
            title = (TextView) convertView
                    .findViewById(R.id.order_detail_item_title_text);
            price = (TextView) convertView
                    .findViewById(R.id.order_detail_item_price_text);
            number = (TextView) convertView
                    .findViewById(R.id.order_detail_item_number_text);
            danprice = (TextView) convertView
                    .findViewById(R.id.order_detail_item_danprice_text);
            // Brand and name are joined with no separator.
            title.setText(_goodsListEntity.get(position).brandname+_goodsListEntity.get(position).name);
            price.setText("￥"+_goodsListEntity.get(position).sumprice);
            // Shows the unit price as modprice over unit; for example, modprice "12.00" and unit
            // "box" give "￥12.00 / box".
            danprice.setText("￥"+_goodsListEntity.get(position).modprice+" / "+_goodsListEntity.get(position).unit);
            // number is a String field, as the edit screen parses it with Float.parseFloat, so
            // this sets text rather than a resource id.
            number.setText(_goodsListEntity.get(position).number) ;
            BM.loadImage(_goodsListEntity.get(position).image,img);
            return convertView;
        }

    }
}
