// Stand-in for the Facebook SDK's Profile: nobody is logged in, so there is no current profile.
package com.facebook;

public class Profile {

	private Profile() {
	}

	public static Profile getCurrentProfile() {
		return null;
	}
}
