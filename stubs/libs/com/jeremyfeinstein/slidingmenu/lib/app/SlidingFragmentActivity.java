// Stand-in for the SlidingMenu library's SlidingFragmentActivity: a support-v4 FragmentActivity
// whose window holds a SlidingMenu; setContentView puts the layout in as the content and
// setBehindContentView gives the left menu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
			super.setContentView(slidingMenu);
		}
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResId) {
		SlidingMenu menu = getSlidingMenu();
		menu.setContent(getLayoutInflater().inflate(layoutResId, menu, false));
	}

	/**
	 * Nothing checks that this is called; the real activity throws if onCreate ends without it.
	 */
	public void setBehindContentView(int layoutResId) {
		getSlidingMenu().setMenu(layoutResId);
	}
}
