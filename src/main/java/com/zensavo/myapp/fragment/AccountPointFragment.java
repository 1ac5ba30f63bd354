/*
 * Fetches the point records and lists each record's description and point value in a ListView.
 * initView binds the list to PointAdapter and sets the return listener, then getPoint sends the
 * request, which takes no token argument. A non-empty response is appended to _pointlist, which
 * the adapter reads directly, and the adapter is notified so the rows appear.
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
import android.widget.ListView;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.PointEntity;
import com.zensavo.myapp.entity.PointListEntity;
import com.zensavo.myapp.utils.HttpUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class AccountPointFragment extends BmFragment {
    private Button _ret;
    /**
     * Backing list read by PointAdapter on every getCount and getView call.
     */
    private ArrayList<PointEntity> _pointlist=new ArrayList<>();
    private PointAdapter _pointAdapter=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        init();
        return inflater.inflate(R.layout.account_point_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView runs first so the adapter exists when the success callback notifies it.
        initView();
        getPoint();
    }
    private void initView(){
        _ret=(Button)getActivity().findViewById(R.id.account_point_activity_return);

        ListView lv=(ListView)getActivity().findViewById(R.id.account_point_activity_list);
        _pointAdapter=new PointAdapter(getActivity());
        lv.setAdapter(_pointAdapter);

        // The return listener is set here, since this fragment has no separate initBut.
        _ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpFragmentMenu(3);
            }
        });
    }
    private void getPoint(){
        HttpUtils.doPointList(getActivity(), new BmHttpResponseHandler<PointListEntity>() {
            @Override
            public void onSuccess(PointListEntity response) throws JSONException {
                Log.e("BMLOG", "on success!");
                // A null or empty response leaves the list untouched; each success appends, so
                // rows from repeated calls accumulate.
                if(response!=null&&response.pointListEntities!=null&&response.pointListEntities.size()>0){
                    _pointlist.addAll(response.pointListEntities);
                    _pointAdapter.notifyDataSetChanged();
                    Log.e("BMLOG","message list count "+_pointlist.size());
                }
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });
    }
    public class PointAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;
        public PointAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return _pointlist.size();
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
            // A row is inflated only when no recycled view is given; both texts are reset below,
            // so a reused row shows this position's record.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.point_list_item, null);
            }
            TextView desc = (TextView) convertView.findViewById(R.id.point_list_item_desc_text);
            TextView point = (TextView) convertView.findViewById(R.id.point_list_item_point_text);
            desc.setText(_pointlist.get(position).desc);
            point.setText(_pointlist.get(position).point);
            return convertView;
        }
    }
}
