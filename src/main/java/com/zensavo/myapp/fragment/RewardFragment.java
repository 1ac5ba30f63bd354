/*
 * Fetches the reward text from the server and shows it as rendered HTML, with a button back to the
 * menu. initView wires the button and sends the request straight away; the text view is filled
 * when the answer arrives, and a failure only shows a toast.
 */
package com.zensavo.myapp.fragment;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zensavo.myapp.R;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmFragment;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.entity.AboutEntity;
import com.zensavo.myapp.utils.HttpUtils;

import org.json.JSONException;

public class RewardFragment extends BmFragment {

  private Button _ret;
  private TextView _tx;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    init();
    return inflater.inflate(R.layout.reward_activity, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initView();
  }

  private void initView()
  {
    _ret = (Button) getActivity().findViewById(R.id.reward_activity_return);
    _ret.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        jumpFragmentMenu(3);
      }
    });

    _tx = (TextView) getActivity().findViewById(R.id.reward_activity_text);

    HttpUtils.doReward(getActivity(), new BmHttpResponseHandler<AboutEntity>() {
      @Override
      public void onSuccess(AboutEntity response) throws JSONException {
        Log.e("BMLOG", "on success!");
        // The content is parsed as HTML, so tags in it become styled text instead of showing as
        // markup.
        _tx.setText(Html.fromHtml(response.content));
      }

      @Override
      public void onFailure(BmErrorEntity errorInfo) {
        super.onFailure(errorInfo);
        BM.toast(errorInfo.errMsg);
      }
    });
  }
}
