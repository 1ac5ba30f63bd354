/*
 * Shows the user's orders as a paged list, with pull to refresh and load-more at the bottom, and
 * each row opens that order's detail screen. initView wires the refresh layout and the list, then
 * loads page one. A pull reloads through getOrderList(), and reaching the last row asks for the
 * next page through getOrderList(boolean). Both paths share _page, _orderListEntity and the
 * adapter. _isLoad, _isFinished and _refreshCount keep overlapping page requests and stale answers
 * from appending rows.
 */
package com.zensavo.myapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.OrderEntity;
import com.zensavo.myapp.entity.OrderListEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.StringUtils;
import com.zensavo.myapp.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;

public class OrderFragment extends BmFragment {

    /**
     * Next page to ask for. It starts at 1 and rises by one after each non-empty page, so after
     * two full pages it is 3.
     */
    private int _page   = 1;
    private int _limit  = 10;
    /**
     * Set by onScroll while the last row is on screen; onScrollStateChanged reads it to trigger
     * the next page.
     */
    private boolean _isEnd = false;
    /**
     * True while a getOrderList(boolean) request is in flight; that method returns at once while
     * it is set, so one paging request runs at a time.
     */
    private boolean _isLoad = false;
    /**
     * Set once a page comes back empty; paging then stops until a pull to refresh succeeds.
     */
    private boolean _isFinished = false;
    /**
     * Counts pulls to refresh; a page answer asked for before the latest pull is dropped.
     */
    private int _refreshCount = 0;
    private SwipeRefreshLayout _refresh_layout;

    /**
     * Rows behind OrderAdapter. Every load appends here, so a reload must clear the list first or
     * page one would follow the old rows.
     */
    private ArrayList<OrderEntity> _orderListEntity = new ArrayList<OrderEntity>();
    private OrderAdapter _orderAdapter = null;
    private ListView _list  = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        init();

        return inflater.inflate(R.layout.order_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved order id is used once: clearing it before the jump keeps a later visit to this
        // list from opening the same detail again.
        String oid = Utils.getOrderId(BM);
        if (!StringUtils.isEmpty(oid))
        {
            Utils.clearOrderId(BM);
            OrderDetailFragment of = new OrderDetailFragment();
            of.orderId = oid;
            jumpFragment(of);
        }

        // initView still runs after such a jump, so the list is wired and page one is requested in
        // both cases.
        initView();
    }

    private void initView()
    {
        // Views are looked up on the activity, so the layout inflated in onCreateView must already
        // be attached; this is why the lookup runs from onActivityCreated.
        _refresh_layout = (SwipeRefreshLayout) getActivity().findViewById(R.id.refresh_layout);
        _refresh_layout.setColorScheme(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        _refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Raising the counter before the reload marks every paging request started earlier
                // as stale, so getOrderList(boolean) drops its answer.
                _refreshCount++;
                getOrderList();
            }
        });

        _list   = (ListView) getActivity().findViewById(R.id.order_activity_data_list);
        _orderAdapter = new OrderAdapter(getActivity());
        _list.setAdapter(_orderAdapter);
        _list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // This fires on scroll state changes. getOrderList(false) ignores the call while a
                // page is loading or after an empty page.
                if (_isEnd) {
                    Log.e("BMLOG", "到底部了");
                    getOrderList(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                _isEnd = false;
                // First visible index 5 plus 5 visible rows equals a total of 10, which is the
                // bottom. An empty list (0 + 0 == 0) also counts as the bottom.
                if ((visibleItemCount + firstVisibleItem) == totalItemCount) {
                    _isEnd = true;
                }
            }
        });
        getOrderList(true);
    }

    /**
     * Reload for pull to refresh. It empties the list and notifies the adapter at once, so the old
     * rows vanish before the answer arrives. It neither checks nor sets _isLoad, and on success it
     * clears _isFinished so load-more works again.
     */
    private void getOrderList()
    {
        _page = 1;
        _orderListEntity.clear();
        _orderAdapter.notifyDataSetChanged();

        HttpUtils.doOrderList(getActivity(), "" + _page, "" + _limit, Utils.getToken(BM),
                new BmHttpResponseHandler<OrderListEntity>() {
            @Override
            public void onSuccess(OrderListEntity response) throws JSONException {
                Log.e("BMLOG", "on success!");
                _refresh_layout.setRefreshing(false);
                _isEnd = false;
                _isFinished = false;

                // A null or empty answer leaves the list empty and _page at 1; ten orders fill the
                // list and move _page to 2.
                if (response != null && response.orderListEntity != null && response.orderListEntity.size() > 0) {
                    _orderListEntity.addAll(response.orderListEntity);
                    _orderAdapter.notifyDataSetChanged();
                    _page ++;
                    Log.e("BMLOG", "order lsit count " + _orderListEntity.size());
                }
            }

            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
                _refresh_layout.setRefreshing(false);
            }
        });
    }

    /**
     * Paging load used for the first page and for load-more. With clear true it restarts at page
     * one; with false it appends page _page. An empty answer sets _isFinished, which blocks later
     * calls.
     */
    private void getOrderList(boolean clear)
    {
        if (_isLoad || _isFinished)
            return;
        _isLoad = true;

        if (clear) {
            _page = 1;
            _orderListEntity.clear();
        }

        // Refresh count at request time, compared when the answer arrives to detect a pull that
        // happened in between.
        final int refreshCount = _refreshCount;
        HttpUtils.doOrderList(getActivity(), "" + _page, "" + _limit, Utils.getToken(BM),
                new BmHttpResponseHandler<OrderListEntity>() {
                    @Override
                    public void onSuccess(OrderListEntity response) throws JSONException {
                        // _isLoad is cleared before the stale check, so a dropped answer still
                        // lets the next page request go out.
                        _isLoad = false;
                        if (refreshCount != _refreshCount) {
                            return;
                        }
                        Log.e("BMLOG", "on success!");

                        if (response != null && response.orderListEntity != null && response.orderListEntity.size() > 0) {
                            _orderListEntity.addAll(response.orderListEntity);
                            _orderAdapter.notifyDataSetChanged();
                            _page ++;
                            Log.e("BMLOG", "order lsit count " + _orderListEntity.size());
                        }
                        else {
                            _isFinished = true;
                        }
                    }

                    @Override
                    public void onFailure(BmErrorEntity errorInfo) {
                        super.onFailure(errorInfo);
                        // _page and _isFinished stay unchanged on failure, so the next bottom
                        // scroll retries the same page.
                        _isLoad = false;
                        BM.toast(errorInfo.errMsg);
                    }
                });
    }

    public class OrderAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;
        public OrderAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return _orderListEntity.size();
        }
        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Each row is inflated once and its child views are cached in a ViewHolder tag;
            // recycled rows reuse the holder and only rebind the text.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.order_list_item, null);

                viewHolder.code = (TextView) view.findViewById(R.id.order_list_item_code_text);
                viewHolder.seller = (TextView) view.findViewById(R.id.order_list_item_seller_text);
                viewHolder.area = (TextView) view.findViewById(R.id.order_list_item_area_text);
                viewHolder.status = (TextView) view.findViewById(R.id.order_list_item_status_text);
                viewHolder.info = (TextView) view.findViewById(R.id.order_list_item_info_text);
                viewHolder.price = (TextView) view.findViewById(R.id.order_list_item_price_text);
                viewHolder.ll = (LinearLayout) view.findViewById(R.id.order_list_item_ll);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Buyers see the seller's name; other users see the buyer's name behind a buyer label.
            if (Utils.isBuyer(BM))
                viewHolder.seller.setText(_orderListEntity.get(i).seller_name);
            else
                viewHolder.seller.setText("买家:" + _orderListEntity.get(i).buyer_name);

            viewHolder.area.setText(_orderListEntity.get(i).area);
            viewHolder.code.setText("订单编号：" + _orderListEntity.get(i).oid);
            viewHolder.price.setText("总价：￥" + _orderListEntity.get(i).dealprice + "   添加时间："
                            + _orderListEntity.get(i).addtime);
            viewHolder.status.setText(_orderListEntity.get(i).status_desc);
            viewHolder.info.setText("商品数量：" + _orderListEntity.get(i).count + "    消费积分：" + _orderListEntity.get(i).point);

            // The order id is kept on the row's tag, so a click reads the order bound to this
            // recycled row now, not the one bound when the listener was made.
            viewHolder.ll.setTag(_orderListEntity.get(i).oid);
            viewHolder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderDetailFragment of = new OrderDetailFragment();
                    of.orderId = view.getTag().toString();
                    jumpFragment(of);
                }
            });

            return view;
        }
        private class ViewHolder {
            private TextView code;
            private TextView seller;
            private TextView area;
            private TextView price;
            private TextView status;
            private TextView info;
            private TextView buyer;
            private LinearLayout ll;

            private Button finish;
            private Button confirm;
            private Button mod;
            private Button pay;
        }
    }
}
