/*
 * Shows a full-window pager of the picture URLs held by UserInfoLoader, using a stacked transition
 * and keeping up to three pages on either side loaded. The context, the pager and a menu layer are
 * published through static fields. Both back and destruction request garbage collection, and back
 * also finishes the activity.
 */
package com.zenvovio.chathu5;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.zenvovio.chathu5.chat.UserInfoLoader;
import com.zenvovio.chathu5.items.adapters.ImagePagerAdapter;

public class ChathuUserPicturesActivity extends Activity {
	public static Context context;

	private TextView descriptionView;
	public static JazzyViewPager pager;
	private ImagePagerAdapter adapter;
	private ProgressBar progressBar;

	public static LinearLayout menuLayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userpictures);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		// The margins are written straight into the window's attribute object after the layout is
		// set.
		getWindow().getAttributes().verticalMargin = 15.0F;
		getWindow().getAttributes().horizontalMargin = 15.0F;

		context = this;
		
		pager = (JazzyViewPager) findViewById(R.id.pagerMyGallery);
		pager.setTransitionEffect(JazzyViewPager.TransitionEffect.Stack);
		pager.setOffscreenPageLimit(3);
		
		descriptionView = (TextView) findViewById(R.id.textViewDesc);
		menuLayer = (LinearLayout) findViewById(R.id.myMenuLayer);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		descriptionView.bringToFront();

		// The adapter takes the static pictureUrls list as it is at creation, and the pager starts
		// on the first picture.
		adapter = new ImagePagerAdapter(context, UserInfoLoader.pictureUrls);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseMemory();
	}

	private void releaseMemory(){
		System.gc();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // super runs first, but its result is ignored. Back returns true after finishing, and
	    // every other key returns false.
	    super.onKeyDown(keyCode, event);

	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	releaseMemory();
			finish();
	        return true;

	    default:
	    	return false;
	    }

	}
}
