// Stand-in for Google Mobile Ads' AdView: an empty FrameLayout; no ad is ever served, so a banner
// load leaves it empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	/**
	 * No check here; the real AdView throws without an ad size and unit id.
	 */
	public void loadAd(AdRequest request) {
	}
}
