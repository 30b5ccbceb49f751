/*
 * Frame layout that reports every touch event reaching it to an optional listener before
 * dispatching it to its children in the usual way, so the listener sees touches without consuming
 * them.
 */
package com.velrito.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MyTouchableWrapper extends FrameLayout {
	private WrapperTouchListener mList;

	public void setListener(WrapperTouchListener list){
		mList=list;
	}

	public MyTouchableWrapper(Context context) {
		super(context);
	}

	public MyTouchableWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTouchableWrapper(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The listener's boolean result is ignored, and dispatch always continues to the
		// superclass.
		if(mList!=null){
			mList.onWrapperTouch(event);
		}
		return super.dispatchTouchEvent(event);
	}
	
	public interface WrapperTouchListener{
		public boolean onWrapperTouch(MotionEvent ev);
	}
	
}
