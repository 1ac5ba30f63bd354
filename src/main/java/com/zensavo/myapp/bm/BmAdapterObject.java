/*
 * Plain holder for an item layout id, a click view id, a context, an activity to jump from and a
 * class to jump to. Every field is public and starts as zero or null.
 */
package com.zensavo.myapp.bm;

import android.app.Activity;
import android.content.Context;

public class BmAdapterObject {
	public int itemLayout = 0;
	public int clickId = 0;
	public Context cxt = null;
	public Class jumpTo = null;
	public Activity jumpFrom=null;
}
