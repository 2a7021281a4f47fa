// Stand-in for the YouTube Android Player API's YouTubePlayer: loadVideo loads and starts a video,
// pause pauses, release releases the player, isPlaying tells whether it is playing.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	public void loadVideo(String videoId);

	public void pause();

	public void release();

	public boolean isPlaying();

	/** What gives out players (the YouTubePlayerView). */
	public interface Provider {
	}

	public interface OnInitializedListener {

		public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		public void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
