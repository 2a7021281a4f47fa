// Stand-in for the JazzyListView library's JazzyListView: a plain ListView that accepts an item
// effect; items appear without the effect's animation.
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.twotoasters.jazzylistview.a.c;

public class JazzyListView extends ListView {

	public JazzyListView(Context context) {
		super(context);
	}

	public JazzyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(c effect) {
	}
}
