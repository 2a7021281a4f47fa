// Stand-in for the JazzyViewPager library: a plain support-v4 ViewPager that accepts a transition
// effect and the pages' positions; pages change with the ViewPager's own slide.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Stack
	}

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
	}

	public void setObjectForPosition(Object page, int position) {
	}
}
