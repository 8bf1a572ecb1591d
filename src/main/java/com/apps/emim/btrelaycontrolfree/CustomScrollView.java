package com.apps.emim.btrelaycontrolfree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that can be switched off: while off it neither scrolls nor takes the touch, so drags
 * in Move mode reach the widgets inside.
 */
public class CustomScrollView extends ScrollView {
	private boolean mEnableScrolling = true;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnableScrolling(boolean enable) {
		mEnableScrolling = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mEnableScrolling && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mEnableScrolling && super.onTouchEvent(ev);
	}
}
