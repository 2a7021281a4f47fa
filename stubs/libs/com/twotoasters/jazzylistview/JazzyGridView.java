// Stand-in for the JazzyListView library's JazzyGridView: a plain GridView that accepts an item
// effect; items appear without the effect's animation.
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.twotoasters.jazzylistview.a.c;

public class JazzyGridView extends GridView {

	public JazzyGridView(Context context) {
		super(context);
	}

	public JazzyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(c effect) {
	}
}
