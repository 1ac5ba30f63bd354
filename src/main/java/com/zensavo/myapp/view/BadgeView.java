package com.zensavo.myapp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red badge drawn over a target view: the target is moved into a FrameLayout that takes
 * its place, index and layout params in the parent, and the badge is added on top. Hidden until
 * show.
 */
public class BadgeView extends TextView {
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_CENTER_RIGHT = 6;

	/**
	 * target must already be in a parent, which the wrapping needs.
	 */
	public BadgeView(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		// 5dp in pixels, which is 10 px at density 2. The 8dp corner radius below scales the same
		// way.
		int padding = (int) (5 * density);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(8 * density);
		setBackground(background);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setTypeface(Typeface.DEFAULT_BOLD);
		setPadding(padding, 0, padding, 0);
		setVisibility(View.GONE);

		ViewGroup parent = (ViewGroup) target.getParent();
		// Index and params are read before removeView, so the container lands exactly where the
		// target was.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		FrameLayout container = new FrameLayout(context);
		parent.removeView(target);
		// The container takes the target's own params, so weights and margins now apply to it.
		parent.addView(container, index, params);
		// The target fills the container, so a weighted 0dp width stays with the container.
		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the target, so FrameLayout draws the badge on top.
		container.addView(this);
		// Replaces the default params that addView gave the badge.
		setBadgePosition(POSITION_TOP_RIGHT);
	}

	/**
	 * POSITION_CENTER_RIGHT puts the badge at the right edge, centred vertically; any other value
	 * puts it at the top right.
	 */
	public void setBadgePosition(int position) {
		// A 5dp margin on every side, which is 10 px at density 2.
		int margin = (int) (5 * getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (position == POSITION_CENTER_RIGHT) {
			params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		} else {
			params.gravity = Gravity.RIGHT | Gravity.TOP;
		}
		params.setMargins(margin, margin, margin, margin);
		setLayoutParams(params);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * Tells whether the badge itself is shown, whether or not its window is attached yet.
	 */
	@Override
	public boolean isShown() {
		return getVisibility() == View.VISIBLE;
	}
}
