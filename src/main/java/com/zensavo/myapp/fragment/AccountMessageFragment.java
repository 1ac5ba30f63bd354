/*
 * Loads one page of the user's messages, keyed by token and page number, and shows each message's
 * title, content and time in a ListView. onActivityCreated binds the views and the return button,
 * then requests the current page. A non-empty response is appended to _messageListEntity, which
 * MessageAdapter reads directly, and advances _page so a later request would ask for the next
 * page.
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
import com.zensavo.myapp.entity.MessageEntity;
import com.zensavo.myapp.entity.MessageListEntity;
import com.zensavo.myapp.utils.HttpUtils;
import com.zensavo.myapp.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;

public class AccountMessageFragment extends BmFragment {
    private Button _ret;

    /**
     * Backing list read by MessageAdapter on every getCount and getView call.
     */
    private ArrayList<MessageEntity> _messageListEntity=new ArrayList<>();
    private MessageAdapter _messageAdapter=null;
    /**
     * Page index sent as a string; starting at 0, the first request asks for page "0".
     */
    private int _page=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        init();
        return inflater.inflate(R.layout.account_message_activity, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here, before getMessageList, because the success callback calls
        // notifyDataSetChanged on it.
        initView();
        initBut();
        getMessageList();
    }

    private void getMessageList(){
        HttpUtils.doMessageList(BM.getCxt(), Utils.getToken(BM), _page + "", new BmHttpResponseHandler<MessageListEntity>() {
            @Override
            public void onSuccess(MessageListEntity response) throws JSONException {
                Log.e("BMLOG", "on success!");
                // A null response, null list or empty list is ignored, leaving the list and page
                // unchanged; for example, after page 0 returns items _page becomes 1, and a
                // following empty reply keeps it at 1.
                if(response!=null&&response.messageListEntity!=null&&response.messageListEntity.size()>0){
                    _messageListEntity.addAll(response.messageListEntity);
                    _messageAdapter.notifyDataSetChanged();
                    _page++;

                    Log.e("BMLOG","message list count "+_messageListEntity.size());
                }
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                super.onFailure(errorInfo);
                BM.toast(errorInfo.errMsg);
            }
        });
    }
    private void initView(){
        _ret=(Button)getActivity().findViewById(R.id.account_message_activity_return);

        ListView lv=(ListView)getActivity().findViewById(R.id.account_message_activity_list);
        _messageAdapter=new MessageAdapter(getActivity());
        lv.setAdapter(_messageAdapter);
    }
    private void initBut() {
        _ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpFragmentMenu(3);
            }
        });
    }
    public class MessageAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;
        public MessageAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return _messageListEntity.size();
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
            // A row is inflated only when no recycled view is given; all three texts are
            // reassigned below, so a reused row matches its position.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.message_list_item, null);
            }
            TextView content = (TextView) convertView.findViewById(R.id.message_list_item_content_text);
            TextView title = (TextView) convertView.findViewById(R.id.message_list_item_title_text);
            TextView time = (TextView) convertView.findViewById(R.id.message_list_item_time_text);
            content.setText(_messageListEntity.get(position).content);
            title.setText(_messageListEntity.get(position).title);
            time.setText(_messageListEntity.get(position).time);

            return convertView;
        }
    }



}
