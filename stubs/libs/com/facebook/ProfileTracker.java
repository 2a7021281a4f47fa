// Stand-in for the Facebook SDK's ProfileTracker: the current profile never changes, so
// onCurrentProfileChanged is never called.
package com.facebook;

public abstract class ProfileTracker {

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void stopTracking() {
	}
}
