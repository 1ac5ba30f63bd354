/*
 * Form for requesting an invoice with a title and an amount. The caller may fill the public titles
 * list before the activity is created. Those titles, deduplicated and headed by a placeholder,
 * become the spinner choices, and picking one copies it into the title field. Submitting checks
 * both fields for emptiness, posts them with the stored token and returns to the invoice list on
 * success.
 */
package com.zensavo.myapp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.EmptyEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class AccountInvoiceFragment  extends BmFragment {
	private Button _ret;
	private Button _submit;
	private Spinner _spinner;
	private EditText _money;
	private EditText _title;
	public ArrayList<String> titles=new ArrayList<String>();
	private ArrayAdapter<String> _titleAdapter;
	private ArrayList<String> choices=new ArrayList<String>();
	/**
	 * fragment页面创建的时候调用的函数
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init();
		return inflater.inflate(R.layout.account_invoice_activity, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The placeholder is always at position 0, so the spinner's first entry never stands for a
		// real title. Example: titles [A, B, A] gives choices [请选择, A, B].
		choices.add("请选择");
		choices.addAll(AccountInvoiceFragment.removeDuplicateWithOrder(titles));
		initView();
		initBut();
	}
	
	/**
	 * Keeps the first occurrence of each element in its original order, using the boolean returned
	 * by HashSet.add to spot repeats by equals and hashCode. An empty list yields an empty list,
	 * and the input list is not modified.
	 */
	public static List  removeDuplicateWithOrder(List list) {  
        Set set = new HashSet();  
        List newList = new ArrayList();  
        for (Iterator iter = list.iterator(); iter.hasNext();) {  
            Object element = iter.next();  
            if (set.add(element)) {
                newList.add(element);
            }
        }
        return newList;
    }
	
	private void initView(){
		this._ret = (Button)getActivity().findViewById(R.id.account_invoice_activity_return);
		this._submit= (Button)getActivity().findViewById(R.id.account_invoice_activity_submit);
		this._money = (EditText)getActivity().findViewById(R.id.account_invoice_activity_money_edit);
		this._title = (EditText)getActivity().findViewById(R.id.account_invoice_activity_title_edit);
		BM.editTextMoneyType(_money);
	}
	
	private void initBut(){
		this._ret.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jumpFragment(new AccountInvoiceListFragment());
		
			}
		
		});
		this._submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addInvoice();
			
		
			}
		
		});
		
		// The adapter wraps choices itself, so the list must be filled before this runs, which
		// onActivityCreated does.
		this._spinner = (Spinner)getActivity().findViewById(R.id.account_invoice_activity_spinner);
		this._titleAdapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_spinner_item, choices);
		this._spinner.setAdapter(_titleAdapter);
		_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				//转换为TextView后就可以用此方法得到选择的内容了  
				String title = ((TextView) view).getText().toString(); 
				// Selecting the placeholder leaves the title field untouched, so a title typed by
				// hand is not overwritten.
				if(!title.equals("请选择")){
					_title.setText(title);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
	}
	
	private void addInvoice() {
		String amount = this._money.getText().toString();
		String title = this._title.getText().toString();
		// Only completely empty fields are rejected, with one toast covering both; text made only
		// of spaces passes and is sent as typed.
		if(amount.equals("") || title.equals("")){
			this.BM.toast("发票抬头或金额不能为空");
			return;
		}
		HttpUtils.doAddInvoice(getActivity(), Utils.getToken(this.BM),title, amount, new BmHttpResponseHandler<EmptyEntity>(){

			@Override
			public void onSuccess(EmptyEntity entity) throws JSONException {
				Log.e("BMLOG", "on success!");
				BM.toast("发票提交成功");
				jumpFragment(new AccountInvoiceListFragment());
			}
			
			@Override
            public void onFailure(BmErrorEntity error) {
                super.onFailure(error);
                BM.toast(error.errMsg);
            }
			
		});
		
	}

}
