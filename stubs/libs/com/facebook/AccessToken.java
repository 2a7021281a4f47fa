// Stand-in for the Facebook SDK's AccessToken: nobody is logged in, so there is no current token.
package com.facebook;

import java.util.Collections;
import java.util.Set;

public class AccessToken {

	private AccessToken() {
	}

	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	/** The permissions granted to the token. */
	public Set<String> getPermissions() {
		return Collections.emptySet();
	}
}
