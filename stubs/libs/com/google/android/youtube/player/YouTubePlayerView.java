// Stand-in for the YouTube Android Player API's YouTubePlayerView: a black FrameLayout usable in
// any activity. Its player plays nothing but keeps the loaded video id and whether it plays or is
// released (a released one refuses to pause or tell, as the real one does); initialize gives the
// listener that player, on the main thread after the calling code has run, and a new one once it
// was released.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	private Player player;

	public YouTubePlayerView(Context context) {
		this(context, null);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * Ignores the key and never fails; the real view reports failures, such as a missing YouTube
	 * service, to onInitializationFailure.
	 */
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (player == null || player.released) player = new Player();
				listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
			}
		});
	}

	/** The id of the video its player was last asked to load, or null (for tests: the stand-in plays nothing). */
	public String loadedVideoId() {
		return player == null ? null : player.videoId;
	}

	private static class Player implements YouTubePlayer {
		private String videoId;
		private boolean playing;
		private boolean released;

		@Override
		public void loadVideo(String videoId) {
			this.videoId = videoId;
			playing = true;
		}

		@Override
		public void pause() {
			if (released) throw new IllegalStateException("This YouTubePlayer has been released");
			playing = false;
		}

		@Override
		public void release() {
			playing = false;
			released = true;
		}

		@Override
		public boolean isPlaying() {
			if (released) throw new IllegalStateException("This YouTubePlayer has been released");
			return playing;
		}
	}
}
