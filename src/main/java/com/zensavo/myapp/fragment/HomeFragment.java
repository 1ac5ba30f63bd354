/*
 * Lists goods for a chosen area with a spinner to switch areas, pull-to-refresh, and page-by-page
 * loading as the user scrolls. The area list arrives first from getArea and fills the spinner,
 * placing the stored area id on its row. Goods pages come from two loaders that share _page and
 * _goodsListEntity. getGoodsList(boolean) serves first loads, area changes and scrolling, and is
 * gated by _isLoad and _isFinished. The no-argument getGoodsList serves pull-to-refresh, and
 * _refreshCount makes the gated loader drop answers that were requested before the latest pull.
 * The chosen area id is saved under "areaId" and read back on the next start.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.activity.DetailActivity;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.AreaEntity;
import com.zensavo.myapp.entity.AreaListEntity;
import com.zensavo.myapp.entity.GoodsEntity;
import com.zensavo.myapp.entity.GoodsListEntity;
import com.zensavo.myapp.utils.HttpUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class HomeFragment extends BmFragment {

    private Spinner _areaSpinner;
    private ArrayList<AreaEntity> _areaList = new ArrayList<>();
    private ArrayAdapter<String> _areaAdapter = null;
    /**
     * Spinner position of the current area; 0 is the prompt row, so position n stands for
     * _areaList entry n-1.
     */
    private int _nowAreaIndex = 0;
    private String _areaId = "0";
    private int _page = 0;
    /**
     * Set by onScroll when the last row is on screen; read by onScrollStateChanged to decide
     * whether to load more.
     */
    private boolean _isEnd = false;
    /**
     * True while a gated request is in flight, so a second scroll cannot send a duplicate request
     * for the same page.
     */
    private boolean _isLoad = false;
    /**
     * Set once a gated request returns an empty page, which stops further scroll loads until an
     * area change or a successful refresh clears it.
     */
    private boolean _isFinished = false;
    /**
     * Counts pulls to refresh; a page answer asked for before the latest pull is dropped.
     */
    private int _refreshCount = 0;
    private SwipeRefreshLayout _refresh_layout;

    private ArrayList<GoodsEntity> _goodsListEntity = new ArrayList<>();
    private GoodsAdapter _goodsAdapter = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        init();
        return inflater.inflate(R.layout.pro_list_activity, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
        initView();
    }


    private void initData () {
        // Paging starts at 1, as in AccountRecodeFragment.
        _page = 1;
        _nowAreaIndex = 0;
        // Restores the area saved by the spinner listener, so getArea can select the same row
        // again.
        _areaId = BM.getStore("areaId");
    }

    private void initView () {
        _refresh_layout = (SwipeRefreshLayout) getActivity().findViewById(R.id.refresh_layout);
        _refresh_layout.setColorScheme(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        _refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh () {
                // A refresh starts again from page 1. The count is raised before the request, so
                // gated answers still in flight carry an older count and are discarded.
                _page = 1;
                _refreshCount++;
                getGoodsList();
            }
        });
        _areaSpinner = (Spinner) getActivity().findViewById(R.id.pro_list_activity_spinner);
        _areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (_nowAreaIndex != position) {
                    _nowAreaIndex = position;
                    // Position 0 is the prompt and maps to "0". For example, position 3 maps to
                    // _areaList.get(2).id.
                    _areaId = (_nowAreaIndex > 0)?_areaList.get(_nowAreaIndex-1).id:"0";
                    _page = 1;
                    // All three flags are cleared so that a load or end state left over from the
                    // previous area does not block the first page of the new one.
                    _isLoad = false;
                    _isFinished = false;
                    _isEnd = false;
                    BM.setStore("areaId", _areaId);
                    getGoodsList(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        getArea();
        ListView lv = (ListView) getActivity().findViewById(R.id.pro_list);
        _goodsAdapter = new GoodsAdapter(getActivity());
        lv.setAdapter(_goodsAdapter);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll state change while the last row is shown asks for more; the _isLoad
                // and _isFinished gate inside getGoodsList(boolean) keeps this to one request at a
                // time.
                if (_isEnd) {
                    Log.e("BMLOG", "到底部了");
                    // 获取更多
                    getGoodsList(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                _isEnd = false;
                // True when the last adapter row is visible. For example, first 10 plus 5 visible
                // equals 15 total. An empty list (0 + 0 == 0) also counts as the end.
                if ((visibleItemCount + firstVisibleItem) == totalItemCount) {
                    _isEnd = true;
                }
            }
        });
        getGoodsList(true);
    }

    private void getGoodsList () {
        // Used by pull-to-refresh: it empties the list at once and fetches _page with no _isLoad
        // or _isFinished check, so it runs even while a scroll load is pending.
        _goodsListEntity.clear();
        _goodsAdapter.notifyDataSetChanged();
        HttpUtils.doGoodsList(BM.getCxt(), "" + _page, _areaId, new BmHttpResponseHandler<GoodsListEntity>() {
            @Override
            public void onSuccess(GoodsListEntity response) throws JSONException {
                Log.e("BMLOG", "on success! num: " + response.goodsListEntity.size());
                _refresh_layout.setRefreshing(false);
                // A successful refresh clears the finished state, so scrolling can page on from
                // where the refresh left off.
                _isFinished = false;
                if (response != null && response.goodsListEntity != null && response.goodsListEntity.size() > 0) {
                    _goodsListEntity.addAll(response.goodsListEntity);
                    _goodsAdapter.notifyDataSetChanged();
                    _page++;
                    Log.e("BMLOG", "goods lsit count " + _goodsListEntity.size());
                } else {
                    _goodsAdapter.notifyDataSetChanged();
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
    private void getGoodsList (final boolean clear) {
        // Both flags must be clear; otherwise the call does nothing, which also drops area-change
        // or scroll requests made during a load.
        if ( ! _isLoad && ! _isFinished ) {
            _isLoad = true;
            if (clear) {
                _goodsListEntity.clear();
                _goodsAdapter.notifyDataSetChanged();
            }
            // The refresh count at send time; onSuccess compares it with the current value to spot
            // answers that a later pull has replaced.
            final int refreshCount = _refreshCount;
            HttpUtils.doGoodsList(BM.getCxt(), "" + _page, _areaId, new BmHttpResponseHandler<GoodsListEntity>() {
                @Override
                public void onSuccess(GoodsListEntity response) throws JSONException {
                    // The flag is released before the staleness check, so a discarded answer still
                    // lets the next scroll load go through.
                    _isLoad = false;
                    if (refreshCount != _refreshCount) {
                        return;
                    }
                    Log.e("BMLOG", "on success! num: " + response.goodsListEntity.size());
                    if (response != null && response.goodsListEntity != null && response.goodsListEntity.size() > 0) {
                        _goodsListEntity.addAll(response.goodsListEntity);
                        _goodsAdapter.notifyDataSetChanged();
                        _page++;
                        Log.e("BMLOG", "goods lsit count " + _goodsListEntity.size());
                    } else {
                        // An empty or missing page is taken as the end of the list for this area.
                        _isFinished = true;
                        _goodsAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(BmErrorEntity errorInfo) {
                    _isLoad = false;
                    super.onFailure(errorInfo);
                    BM.toast(errorInfo.errMsg);
                }
            });
        }
    }

    private void getArea () {
        _areaList.clear();
        HttpUtils.doArea(BM.getCxt(), new BmHttpResponseHandler<AreaListEntity>() {
            @Override
            public void onSuccess(AreaListEntity response) throws JSONException {
                if (response != null && response.areaListEntities != null && response.areaListEntities.size() > 0) {
                    _areaList.addAll(response.areaListEntities);
                    // Slot 0 holds the prompt text and area i goes to slot i+1, which matches the
                    // index mapping in onItemSelected. For example, if the stored id equals the
                    // second area's id, now becomes 2.
                    String[] arr = new String[response.areaListEntities.size()+1];
                    arr[0] = "选择商圈";
                    int now = 0;
                    for (int i = 0; i < response.areaListEntities.size(); i++) {
                        arr[i+1] = response.areaListEntities.get(i).name;
                        if (_areaId.equals(response.areaListEntities.get(i).id)) {
                            now = i+1;
                        }
                    }
                    _areaAdapter = new ArrayAdapter<>(getActivity(), R.layout.area_item, R.id.area_item_text, arr);
                    _areaSpinner.setAdapter(_areaAdapter);
                    // The index is updated before setSelection, so the spinner's resulting
                    // onItemSelected finds the same position and does not reload goods or
                    // overwrite the stored area.
                    _nowAreaIndex = now;
                    _areaSpinner.setSelection(now);
                }
            }

            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });
    }

    public class GoodsAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;
        public GoodsAdapter(Context context) {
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
            ViewHolder viewHolder;
            // New rows build a ViewHolder and keep it in the view's tag, so recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.pro_list_item, null);
                viewHolder.img    = (ImageView) convertView.findViewById(R.id.pro_list_item_pic_img);
                viewHolder.title  = (TextView)  convertView.findViewById(R.id.pro_list_item_title_text);
                viewHolder.price  = (TextView)  convertView.findViewById(R.id.pro_list_item_price_text);
                viewHolder.seller = (TextView)  convertView.findViewById(R.id.pro_list_item_seller_text);
                viewHolder.sale   = (TextView)  convertView.findViewById(R.id.pro_list_item_sale_text);
                viewHolder.ll     = (LinearLayout) convertView.findViewById(R.id.pro_list_item_pic_row_ll);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.title.setText(_goodsListEntity.get(position).brandname + _goodsListEntity.get(position).name);
            // Price text is the currency sign, then baseprice, then unit, joined with no
            // separators.
            viewHolder.price.setText("￥"+_goodsListEntity.get(position).baseprice+_goodsListEntity.get(position).unit);
            viewHolder.sale.setText(_goodsListEntity.get(position).promote_words);
            viewHolder.seller.setText(_goodsListEntity.get(position).seller_name);
            BM.loadImage(_goodsListEntity.get(position).image, viewHolder.img);
            // The goods id is stored on the picture row itself, because a recycled row is rebound
            // to a different item and the click must read the current id.
            viewHolder.ll.setTag(_goodsListEntity.get(position).id);
            viewHolder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // Only the picture row opens the details. It passes the goods id, the current
                    // area id and the spinner's selected text to DetailActivity.
                    bundle.putString("id", (String)v.getTag());
                    bundle.putString("areaId", _areaId);
                    bundle.putString("areaName", _areaSpinner.getSelectedItem().toString());
                    BM.jumpActivityParams(getActivity(), DetailActivity.class, bundle);
                }
            });

            return convertView;
        }
        private class ViewHolder {
            private ImageView img;
            private TextView title;
            private TextView price;
            private TextView seller;
            private TextView sale;
            private LinearLayout ll;
        }
    }
}
