// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a player could not
// be initialized. The stand-in player always initializes, so none is ever made.
package com.google.android.youtube.player;

public class YouTubeInitializationResult {

	private YouTubeInitializationResult() {
	}
}
