/*
 * Shows the user's records in a list that loads one page from the server at a time.
 * onActivityCreated wires the views, then asks for the first page; each later page is asked for
 * when a scroll stops at the last row. getRecodeList appends each non-empty page to
 * _recodeListEntity, which RecodeAdapter reads directly, and then advances _page. The return
 * button hands control back through jumpFragmentMenu.
 */
package com.zensavo.myapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.RecodeEntity;
import com.zensavo.myapp.entity.RecodeListEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;

public class AccountRecodeFragment extends BmFragment {

    /**
     * Backing list for RecodeAdapter; pages are only ever appended to it, never cleared or
     * replaced here.
     */
    private ArrayList<RecodeEntity> _recodeListEntity = new ArrayList<>();
    private RecodeAdapter _recodeAdapter = null;
    private Button _ret;
    /**
     * Page number sent to the server; starts at 1 and advances only after a non-empty page
     * arrives.
     */
    private int _page = 1;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        init();
        return inflater.inflate(R.layout.account_recode_activity, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView has to come first: it sets _ret, which initBut needs, and _recodeAdapter, which
        // the response callback calls.
        initView();
        initBut();
        getRecodeList();
    }

    /**
     * Requests page _page with the stored token; an empty or null response, or a page already
     * added, leaves the list and _page unchanged.
     */
    private void getRecodeList () {
        // The page number is captured when the request is sent so the answer can be matched to it.
        // For example, two scroll stops both send page 2. The first answer appends and moves _page
        // to 3, so the second sees 2 != 3 and is dropped instead of adding the same rows twice.
        final int page = _page;
        HttpUtils.doRecodeList(BM.getCxt(), Utils.getToken(BM), page+"", new BmHttpResponseHandler<RecodeListEntity>() {
            @Override
            public void onSuccess (RecodeListEntity response) throws JSONException {
                Log.e("BMLOG", "on success!");
                // Only a matching, non-empty page changes anything, so an empty page leaves _page
                // as it is and the next scroll asks for the same page again.
                if (page == _page && response != null && response.recodeListEntity != null && response.recodeListEntity.size() > 0) {
                    _recodeListEntity.addAll(response.recodeListEntity);
                    _recodeAdapter.notifyDataSetChanged();
                    _page++;
                    Log.e("BMLOG", "recode list count "+_recodeListEntity.size());
                }
            }
            @Override
            public void onFailure (BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });
    }

    private void initView () {
        _ret        = (Button)  getActivity().findViewById(R.id.account_recode_activity_return);
        ListView lv = (ListView) getActivity().findViewById(R.id.account_recode_info_list);
        _recodeAdapter = new RecodeAdapter(getActivity());
        lv.setAdapter(_recodeAdapter);
        // The next page is asked for when a scroll stops with the last row shown.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only once scrolling has stopped and the adapter's final row is on screen;
                // a stop anywhere else sends no request.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    getRecodeList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void initBut () {
        _ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpFragmentMenu(3);
            }
        });
    }


    public class RecodeAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;
        public RecodeAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return _recodeListEntity.size();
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
            // A recycled row is reused, but its three text views are looked up again on every
            // call, because no holder is kept.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.recode_list_item, null);
            }
            TextView point = (TextView) convertView.findViewById(R.id.recode_list_item_point_text);
            TextView desc  = (TextView) convertView.findViewById(R.id.recode_list_item_desc_text);
            TextView time  = (TextView) convertView.findViewById(R.id.recode_list_item_time_text);
            point.setText(_recodeListEntity.get(position).point);
            desc.setText(_recodeListEntity.get(position).desc);
            time.setText(_recodeListEntity.get(position).time);
            return convertView;
        }
    }
}
