// Stand-in for the Facebook SDK's Sharer and its Result. Nothing is ever shared: a share ends as
// cancelled, unless a test has set nextResult, with which the next share ends as a success.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookCallback;

public class Sharer {
	/** Test hook: the result the next share succeeds with; null makes it end as cancelled. */
	public static Result nextResult;

	/**
	 * Ends a share through the callback, on the main thread after the calling code has run. Takes
	 * and clears nextResult.
	 */
	public static void finish(final FacebookCallback<Result> callback) {
		final Result result = nextResult;
		nextResult = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback == null) return;
				if (result != null) callback.onSuccess(result);
				else callback.onCancel();
			}
		});
	}

	public static class Result {
		private final String postId;

		public Result(String postId) {
			this.postId = postId;
		}

		public String getPostId() {
			return postId;
		}
	}
}
