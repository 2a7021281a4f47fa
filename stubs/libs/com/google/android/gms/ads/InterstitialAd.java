// Stand-in for Google Mobile Ads' InterstitialAd: no ad is ever served; each load ends, on the main
// thread after the calling code has run, with onAdFailedToLoad on the listener set by then, and
// show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	/** The error code a load gets: no ad to serve. */
	private static final int ERROR_NO_FILL = 3;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * No check here; the real one throws when no ad unit id is set.
	 */
	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdFailedToLoad(ERROR_NO_FILL);
			}
		});
	}

	public void show() {
	}
}
