// Stand-in for the Facebook SDK's ShareApi: a share ends as Sharer.finish says (cancelled unless a
// test set Sharer.nextResult).
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareLinkContent;

public class ShareApi {

	public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
		Sharer.finish(callback);
	}
}
