/*
 * Shows a pager of full-screen images downloaded from URLs, starting one AsyncTask for each page
 * the first time that page is built. Bitmaps, started flags and counters are static and reset by
 * the constructor, so a new adapter replaces the previous one's state. The constructor opens a
 * progress dialog. onBitmapLoaded counts every finished download, failures included, and when the
 * count reaches the number of URLs it dismisses the dialog, slides the pager in and returns to
 * page 0. Pages are registered with ChathuUserPicturesActivity.pager, which the task also drives.
 */
package com.zenvovio.chathu5.items.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvovio.chathu5.ChathuUserPicturesActivity;
import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.chat.ChatOptionsMenu;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.Logger;
import com.zenvovio.chathu5.items.Triple;
import com.zenvovio.chathu5.items.customviews.TouchImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
	private ArrayList<String> urls;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Counts finished downloads, successes and failures alike; onBitmapLoaded compares it with
	 * totalCount to detect the end.
	 */
	private static int loadedCount=0;
	private static int totalCount;
	private static Bitmap[] loadedBitmaps;
	private TextView counterView;
	private TextView loadingText;
	/**
	 * Replaced on every instantiateItem call; onBitmapLoaded draws into whichever view it holds at
	 * that moment.
	 */
	private static TouchImageView currentImageView;
	private static boolean[] loadStarted;

	public ImagePagerAdapter(Context context, ArrayList<String> imageUrls) {
		this.context = context;
		urls = imageUrls;
		loadedBitmaps=new Bitmap[urls.size()];
		loadStarted=new boolean[urls.size()];
		loadedCount=0;
		// loadStarted allows at most one download per page, so loadedCount cannot go past this
		// total.
		totalCount=imageUrls.size();
		// The dialog stays open until onBitmapLoaded sees the last download finish.
		CommonUtils.showProgressDialog("", "", context, false);
	}

	@Override
	public int getCount() {
		return this.urls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is the root view inflated in instantiateItem, so the key object is the view
		// itself.
		return view == ((FrameLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image,
				container, false);
		currentImageView = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
		counterView=(TextView) viewLayout.findViewById(R.id.textViewText);
		loadingText=(TextView)viewLayout.findViewById(R.id.textViewDLText);
		// Shows a 1-based position, so position 0 of 5 reads "1/5"; onBitmapLoaded later
		// overwrites it with the loaded count.
		counterView.setText(((position+1) + "/" + totalCount));
		loadingText.setText("");
		// The first visit starts a download behind the nopic placeholder. Later visits reuse
		// loadedBitmaps, which is still null if that page's download failed or hasn't finished.
		if(loadStarted[position]==false) {
			
            currentImageView.setImageBitmap(null);
			// The Triple's first slot is a null Void; the task reads only the URL and the
			// position.
			new ImageLoadTask().execute(new Triple<Void, String, Integer>(null, urls.get(position), position));
			loadStarted[position]=true;
			currentImageView.setImageResource(R.drawable.nopic);
					currentImageView.refreshDrawableState();

		}else{			
			currentImageView.setImageBitmap(loadedBitmaps[position]);	
			currentImageView.refreshDrawableState();		
		}
			
		currentImageView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {        	
				ChatOptionsMenu.showUserPhotoLinkMenu(context, urls.get(position));

				return true;
			}
		});
		
		// Add the page to the container
		((ViewPager) container).addView(viewLayout);
		ChathuUserPicturesActivity.pager.setObjectForPosition(viewLayout, position);
		return viewLayout;
	}

	/**
	 * Bitmaps stay cached in loadedBitmaps after the page's view is removed, so a later visit
	 * shows them without downloading again.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((FrameLayout) object);

	}
	
	/**
	 * url and position are set per download in doInBackground and read back in onPostExecute on
	 * the UI thread; each task serves one page.
	 */
	private class ImageLoadTask  extends AsyncTask<Triple<Void,String, Integer>, String, Bitmap> {
		String url;
		Integer position;
		URLConnection conn;
		InputStream is;
		
	    @Override
	    protected Bitmap doInBackground(Triple<Void,String, Integer>... param) { 
			return downloadBitmap(param);
	    }
	    
	    
	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	onBitmapLoaded(result);
	    }
	    
	    
	    /**
	     * Only the last path segment is URL-encoded; host and folders stay as given. For example,
	     * ".../a b.jpg" becomes ".../a%20b.jpg". Returns null if the connection fails.
	     */
	    protected Bitmap downloadBitmap(Triple<Void,String, Integer> ... param) {
			url = param[0].getSecond();
			position=param[0].getThird();
			Bitmap bitmap=null;
			
			try {
				try{			
					// If the URL has no slash, slashPos is -1 and the whole string is encoded.
					// URLEncoder writes spaces as '+', hence the replace with %20.
					int slashPos=url.lastIndexOf('/');
					String fileName=url.substring(slashPos+1);
					String encoded=java.net.URLEncoder.encode(fileName,"UTF-8").replace("+", "%20");
					url=(String) url.subSequence(0, slashPos+1)+encoded;
				}
				catch(UnsupportedEncodingException ex){ex.printStackTrace();}
				// A connection failure is logged and returns null, which onBitmapLoaded still
				// counts as a finished page.
				conn = (new URL(url)).openConnection();
				conn.connect();
				is = conn.getInputStream();
			}  catch (IOException ex) {
				Logger.logAll("DLBMP","IOException "+url);
				return null;
			}

			try {
				// The whole response is read into memory before decoding. decodeByteArray returns
				// null for data it cannot decode, and that also counts as finished.
				byte[] byteBuffer = CommonUtils.readAllBytes(is);
				is.close();
				bitmap=BitmapFactory.decodeByteArray(byteBuffer, 0, byteBuffer.length);
			} catch (MalformedURLException me) {
				Logger.logAll("DLBMP","MalformedURLException "+url);

			} catch (IOException ioe) {

				Logger.logAll("DLBMP","IOException "+url);
				try { is.close(); } catch (IOException e) {}

			}
			return bitmap;
		}
		/**
		 * Runs on the UI thread. A null result (a picture that failed) counts as done too.
		 */
		protected void onBitmapLoaded(Bitmap bitmap){
			if(bitmap!=null){
				loadedBitmaps[position]=bitmap;
				currentImageView.setImageBitmap(loadedBitmaps[position]);	
				currentImageView.refreshDrawableState();		

				// Moves the pager to the page that just loaded.
				ChathuUserPicturesActivity.pager.setCurrentItem(position);
			}
			loadedCount++;

			// With 3 URLs, the third finished download makes loadedCount 3, equal to totalCount,
			// and ends the loading phase.
			if(totalCount ==loadedCount){
				loadingText.setText("");
				ChathuUserPicturesActivity.pager.setCurrentItem(0);
				currentImageView.refreshDrawableState();
				Animation anime=AnimationUtils.loadAnimation(ChathuUserPicturesActivity.context,R.anim.slide_left_in);
				anime.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
						ChathuUserPicturesActivity.pager.setVisibility(View.VISIBLE);							
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {}
					@Override
					public void onAnimationEnd(Animation arg0) {}
				});
				ChathuUserPicturesActivity.pager.startAnimation(anime);
				CommonUtils.dismissProgressDialog();
				ChathuUserPicturesActivity.pager.setCurrentItem(0);
			}else{
				// The progress text shows loadedCount+1 over the total, so it reads 2/3 after the
				// first of three finishes.
				loadingText.setText("letöltés "+ (loadedCount+1) +"/" + totalCount);
			}
			
			// Replaces the page's position number with the count of finished downloads.
			counterView.setText((loadedCount + "/" + totalCount));
			notifyDataSetChanged();
			// Setting the same adapter again makes the pager rebuild its pages. Since loadStarted
			// is now true for the started pages, instantiateItem shows those pages from
			// loadedBitmaps instead of downloading again.
			ChathuUserPicturesActivity.pager.setAdapter(ChathuUserPicturesActivity.pager.getAdapter());
		}
	}
}
