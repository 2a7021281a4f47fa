// Stand-in for the Facebook SDK's ShareDialog: it can always show (the app reaches it only with the
// Facebook app installed), shows nothing, and a share ends as Sharer.finish says (cancelled unless
// a test set Sharer.nextResult) through the registered callback.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<?> contentType) {
		return true;
	}

	/**
	 * Ignores the callback manager, through which the real dialog passes results from
	 * onActivityResult.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public void show(ShareLinkContent content) {
		Sharer.finish(callback);
	}
}
