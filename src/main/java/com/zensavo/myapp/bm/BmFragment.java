/*
 * Base fragment whose siblings share one list of fragments and one container view id.
 * jumpFragmentMenu puts a list entry into the container by index. jumpFragment first passes the
 * list and id on to its target, so that target can jump again in turn.
 */
package com.zensavo.myapp.bm;

import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;

public class BmFragment extends Fragment {
	public BmBase BM = new BmBase();
	public int fragmentViewId = 0;
	public ArrayList<BmFragment> fragments=new ArrayList<BmFragment>();
	
	/**
	 * getActivity returns null until the fragment is attached, so call this only after attachment.
	 */
	public void init(){
		BM.setCxt(getActivity());
		BM.init();
	}
	
	public void jumpFragmentMenu(int to){
		Log.e("BMLOG", "goto fragment: "+fragments.toString());
		// to must be a valid index into the list that setFragments handed in, which is shared by
		// reference.
		getFragmentManager().beginTransaction().replace(fragmentViewId, fragments.get(to)).commit();
		
	}
	
	public void jumpFragment(BmFragment to){
		to.setFragments(fragments);
		to.setFragmentViewId(fragmentViewId);
		getFragmentManager().beginTransaction().replace(fragmentViewId, to).commit();
	}
	
	public void setFragmentViewId(int fragmentViewId) {
		this.fragmentViewId = fragmentViewId;
	}

	public void setFragments(ArrayList<BmFragment> fragments) {
		this.fragments = fragments;
	}
}
