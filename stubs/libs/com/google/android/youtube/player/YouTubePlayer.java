// Stand-in for the YouTube Android Player API's YouTubePlayer: a(String) loads and starts a video,
// a() pauses, b() releases the player, c() tells whether it is playing.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	public void a(String videoId);

	public void a();

	public void b();

	public boolean c();

	/** What gives out players (the YouTubePlayerView). */
	public interface Provider {
	}

	public interface OnInitializedListener {

		public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		public void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
