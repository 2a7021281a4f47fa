// Stand-in for the Facebook SDK's ShareLinkContent, made by its Builder. Nothing is ever shared, so
// the link's title, description and address are not kept.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

	private ShareLinkContent() {
	}

	public static class Builder {

		/** Sets the content title. */
		public Builder setContentTitle(String title) {
			return this;
		}

		/** Sets the content description. */
		public Builder setContentDescription(String description) {
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent();
		}
	}
}
