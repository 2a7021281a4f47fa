/*
 * Plays a YouTube video inside the ChatScreen.youtubeView overlay, sliding it open and shut by
 * animating its height. play collapses any video already playing, starts a background fetch of the
 * title, initializes the player view, wires the close button and schedules expand. When a collapse
 * is running it waits 1200 ms, so the 500 ms shrink ends first. expandedHeight is measured on the
 * first expand and reused by every later expand and collapse. The player kept from initialization
 * is paused by collapse and freed by release.
 */
package com.zenvovio.chathu5.items.dialogs;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.Logger;

import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * All state is static: one player, one title and one overlay, animated on ChatScreen.youtubeView.
 */
public class YouTubePanel {
	private static YouTubePlayer player;
	private static String title = "";
	private static String videoId;
	private static TextView titleView;
	private static int expandedHeight = -1;

	/**
	 * The network read runs off the main thread.
	 */
	private static void fetchTitle(final String videoUrl) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Resetting first means a null URL or any failure leaves an empty title.
				title = "";
				try {
					if (videoUrl != null) {
						// Asks YouTube's oEmbed endpoint for JSON and reads its title field.
						URL url = new URL(
								"http://www.youtube.com/oembed?url="
										+ videoUrl + "&format=json");
						JSONObject jObject = new JSONObject(IOUtils.toString(url));
						title = jObject.getString("title");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The title is set through the main looper because views may only be touched on
				// the UI thread.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						titleView.setText(title);
					}
				});
			}
		}).start();
	}

	/**
	 * Shrinks the height from expandedHeight to 0 over 500 ms. For example, 800 px at t = 0.25
	 * gives 600 px.
	 */
	private static void collapse(final View view,
			Animation.AnimationListener animationListener) {
		final int height = expandedHeight;
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// On the last frame the view is hidden and its height param restored to full, so
				// it does not stay at 0.
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
					view.getLayoutParams().height = height;
					view.requestLayout();
				} else {
					view.getLayoutParams().height = height
							- (int) (height * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		if (animationListener != null) {
			anim.setAnimationListener(animationListener);
		}
		// The video is paused as soon as the collapse starts, not when it ends.
		if (player != null) {
			player.pause();
		}
		anim.setDuration(500);
		view.startAnimation(anim);
	}

	/**
	 * INVISIBLE keeps the view in layout so it can be measured without being drawn. The height
	 * then grows from 0 to expandedHeight over 500 ms.
	 */
	private static void expand(final View view) {
		view.setVisibility(View.VISIBLE);
		// Width is matched to upperLeftPanel before the layout pass that the listener waits for.
		view.getLayoutParams().width = ChatScreen.upperLeftPanel.getWidth();
		view.setVisibility(View.INVISIBLE);
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Only the first layout's height is recorded; later calls reuse it even if
						// the content changed.
						if (expandedHeight == -1) {
							expandedHeight = view.getHeight();
						}
						Animation anim = new Animation() {
							@Override
							protected void applyTransformation(
									float interpolatedTime, Transformation t) {
								if (interpolatedTime == 0) {
									view.setVisibility(View.VISIBLE);
								} else {
									// For example, 800 px at t = 0.5 gives 400 px; frame 0 only
									// makes the view visible.
									view.getLayoutParams().height = (int) (expandedHeight * interpolatedTime);
									view.requestLayout();
								}
							}

							@Override
							public boolean willChangeBounds() {
								return true;
							}
						};
						anim.setDuration(500);
						view.startAnimation(anim);
						// Removing itself makes the listener run once per expand; the method name
						// differs before and from API level 16.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							view.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							view.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
					}
				});
	}

	/*** youtube video is shown in an overlay */
	public static void play(String videoUrl) {
		LinearLayout headLayout = (LinearLayout) ChatScreen.youtubeView
				.findViewById(R.id.youtube_layer_head);
		YouTubePlayerView youTubeView = (YouTubePlayerView) ChatScreen.youtubeView
				.findViewById(R.id.youtube_view);
		boolean playingBeforeCollapse = false;
		// If isPlaying throws, the old player is treated as playing, so the overlay is still
		// collapsed and expand waits the longer delay.
		if (player != null) {
			try {
				if (player.isPlaying()) {
					collapse(ChatScreen.youtubeView, null);
					playingBeforeCollapse = true;
				}
			} catch (Exception e) {
				collapse(ChatScreen.youtubeView, null);
				playingBeforeCollapse = true;
			}
		}
		fetchTitle(videoUrl);
		titleView = (TextView) ChatScreen.youtubeView
				.findViewById(R.id.youtube_title);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setMaxLines(1);
		headLayout.setBackgroundColor(CommonUtils.darkenColor(
				CommonUtils.getThemeColor(), 0.9f));
		youTubeView.initialize("YOUR_YOUTUBE_API_KEY",
				new YouTubePlayer.OnInitializedListener() {
					@Override
					public void onInitializationSuccess(
							YouTubePlayer.Provider provider,
							YouTubePlayer youTubePlayer,
							boolean wasRestored) {
						// The listener loads whatever videoId holds when it runs; play assigns it
						// at its end.
						player = youTubePlayer;
						if (!wasRestored) {
							youTubePlayer.loadVideo(videoId);
						}
					}

					@Override
					public void onInitializationFailure(
							YouTubePlayer.Provider provider,
							YouTubeInitializationResult result) {
						Logger.log("yt err");
					}
				});
		LinearLayout layerLayout = (LinearLayout) ChatScreen.youtubeView
				.findViewById(R.id.youtube_layer);
		// Moves the layer to the front of its parent's children so it draws on top.
		layerLayout.bringToFront();
		layerLayout.setBackgroundColor(CommonUtils.darkenColor(
				CommonUtils.getThemeColor(), 1.3f));
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				expand(ChatScreen.youtubeView);
			}
		}, ((playingBeforeCollapse) ? 1200 : 1));
		TextView closeView = (TextView) ChatScreen.youtubeView
				.findViewById(R.id.youtube_layer_close);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing only collapses; the player is kept until release.
				collapse(ChatScreen.youtubeView, null);
			}
		});
		// Keeps the text after the first '=' and cuts it at any '&'. For example, "x?v=abc&t=5"
		// gives "abc" and "x?v=" gives "". A URL with no '=' throws ArrayIndexOutOfBoundsException.
		videoId = videoUrl.split("=", -1)[1];
		if (videoId.contains("&")) {
			videoId = videoId.split("&")[0];
		}
	}

	/**
	 * Exceptions are ignored. The released player is dropped, so the next play makes a new one.
	 */
	public static void release() {
		try {
			if (player != null) {
				player.release();
				player = null;
			}
		} catch (Exception e) {

		}
	}
}
