/*
 * Fetches the signed-in user's invoice list with the token from Utils.getToken and shows each
 * invoice's title, amount and date in a ListView. onCreateView inflates the layout, then
 * onActivityCreated looks up the views, wires the buttons and starts the request, in that order.
 * The response is appended to _invoiceListEntity, which the inner InvoiceAdapter reads directly,
 * so notifying the adapter is enough to redraw the rows. Invoice titles are gathered into _titles
 * and handed to AccountInvoiceFragment when the add button is pressed.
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
import com.zensavo.myapp.entity.InvoiceEntity;
import com.zensavo.myapp.entity.InvoiceListEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;

public class AccountInvoiceListFragment extends BmFragment {
    private ListView _list;
    private Button _ret;
    private Button _add;
    private  InvoiceAdapter _invoiceAdapter;
    /**
     * Backing list shared with InvoiceAdapter; getCount and getView read it directly, so changes
     * show in the list after notifyDataSetChanged is called.
     */
    private  ArrayList<InvoiceEntity> _invoiceListEntity=new ArrayList<>();
    /**
     * Titles collected from loaded invoices, in list order, for the add screen.
     */
    private ArrayList<String> _titles=new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        init();
        return inflater.inflate(R.layout.account_invoice_list_activity, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are found through the activity here, after the layout from onCreateView is
        // attached; initView must run before initBut, which sets listeners on the buttons it
        // assigns, and before getList, whose success callback calls the adapter.
        initView();
        initBut();
        getList();
    }

    private void getList(){
    HttpUtils.doInvoiceList(getActivity(), Utils.getToken(BM), new BmHttpResponseHandler<InvoiceListEntity>() {
        @Override
        public void onSuccess(InvoiceListEntity response) throws JSONException {
            Log.e("BMLOG", "on success!");
            // Appends rather than replaces, then notifies the adapter so getCount sees the new
            // size; for example, a response with three invoices gives three rows.
            _invoiceListEntity.addAll(response.invoiceListEntity);
            _invoiceAdapter.notifyDataSetChanged();

            // Walks the whole list, not only the newly added items, adding each title in turn.
            for(int i=0;i<_invoiceListEntity.size();i++){
                _titles.add(_invoiceListEntity.get(i).title);
            }
        }
        @Override
        public void onFailure(BmErrorEntity errorInfo) {
            super.onFailure(errorInfo);
            // The base handler runs first, then the server's errMsg is passed to BM.toast.
            BM.toast(errorInfo.errMsg);
        }
    });

    }

    private void initView(){
        _ret=(Button)getActivity().findViewById(R.id.account_invoice_list_activity_return);
        _add=(Button)getActivity().findViewById(R.id.account_invoice_list_activity_add_but);

        _list=(ListView)getActivity().findViewById(R.id.invoice_list_activity_data_list);
        _invoiceAdapter=new InvoiceAdapter(getActivity());
        _list.setAdapter(_invoiceAdapter);
    }
    private void initBut() {
        _ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpFragmentMenu(3);
            }
        });

        _add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountInvoiceFragment fragment=new AccountInvoiceFragment();
                // Assigns the same list object, not a copy, so the add screen sees whatever
                // _titles holds.
                fragment.titles=_titles;
                jumpFragment(fragment);
            }
        });
    }

    public class InvoiceAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;
        public InvoiceAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return _invoiceListEntity.size();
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
            // A row is inflated only when no recycled view is given; all three texts are set
            // below, so a reused row shows the invoice at this position.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.invoice_list_item, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.invoice_list_item_title_text);
            TextView amount = (TextView) convertView.findViewById(R.id.invoice_list_item_amount_text);
            TextView addtime = (TextView) convertView.findViewById(R.id.invoice_list_item_addtime_text);

            // Each field is shown after a fixed label.
            title.setText("发票抬头："+_invoiceListEntity.get(position).title);
            amount.setText("发票金额："+_invoiceListEntity.get(position).amount);
            addtime.setText("发票日期："+_invoiceListEntity.get(position).addtime);
            return convertView;
        }
    }


}
