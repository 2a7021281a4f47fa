/*
 * Builds and shows the profile dialog for a chat user. run, or a direct call to loadUserInfo, does
 * the blocking work. It resolves the user's ids, sends a userinfo request, fetches the profile
 * page and every picture album page, and collects picture URLs together with their album
 * positions. The results are posted through a Handler created with the object, so
 * showUserInfoDialog runs on the constructing thread and fills the shared
 * ChatScreen.userInfoDialog. The static picture lists are emptied when a new load starts and when
 * the dialog closes.
 */
package com.zenvovio.chathu5.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvovio.chathu5.ChathuService;
import com.zenvovio.chathu5.ChathuStartActivity;
import com.zenvovio.chathu5.ChathuUserPicturesActivity;
import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.mybuttons.MyButtonOptionsRed;
import com.zenvovio.chathu5.mybuttons.MyButtonPublicPrivate;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.DeviceUtils;
import com.zenvovio.chathu5.net.HttpFetcher;
import com.zenvovio.chathu5.net.TextParser;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class UserInfoLoader implements Runnable {
	
	 public static String selectedUserName;
	 
	 private static TextParser textParser = new TextParser();
	 private String userName;
	
	 public static ArrayList<String> pictureUrls = new ArrayList<String>();
	 public static ArrayList<String> pictureIds = new ArrayList<String>();
	 public static String headerText = "";
	 
	 /**
	  * new Handler() binds to the constructing thread's Looper. The loader must therefore be built
	  * on a thread that has one, even when run executes elsewhere.
	  */
	 private Handler handler = new Handler();
	 
		public UserInfoLoader(String userName) {
			
			this.userName = userName;
			
		}

		@Override
		public void run() {
		    
			loadUserInfo(userName);
			
		}
		
		
		/**
		 * Empties both static lists in place, so any code holding them sees the change.
		 */
		void clearPictures() {
	    	pictureUrls.clear();
	    	pictureIds.clear();
	    	System.gc();
		}
		
		public void loadUserInfo(String input) {
			
			ChatConnection connection = ChathuService.connection;
			
			final String userName = input;
            clearPictures();
			
            String temp = userName;
            // Pipes in the name are treated as spaces before any lookup.
            temp = temp.replace("|", " ");


			// Two different lookups are used here. The profile id drives the userinfo command and
			// the page fetches, while findIdByName feeds getUserDetails.
			int userId = UserSearch.findProfileIdByName(temp);
			
            String header = connection.getUserDetails(UserSearch.findIdByName(temp));

			ChathuService.connection.sendCommand("m userinfo userinfo " + userId);

			header = header.replace("female", "Nő").replace("male", "Férfi").replace("secret", "Titkos");


			String page = HttpFetcher.getWithHeaders("http://chat.hu/user/" + userId, null, ChatConnection.cookieHeader);
			// Line breaks are removed so the start and end markers of the extractions below still
			// match across what were separate lines.
			page = page.replace("\r\n", "");
			
			// A leading break is added so the introduction starts on its own line when it is
			// appended after the form.
			String intro = "<br>" + textParser.extractBetween(page, "<div class=\"box_title\">Bemutatkozás</div>", "</div>", 0);

			String form = textParser.extractBetween(page, "<form>", "</form>", 0);

			
			
		    String albumIndexes = "";
		    String pictureResume = "";
		   
		    String pictureSign = "chatTools.showImageWindow";
		    int pictureCounter = 0;
		    String single = "";
		    int index = page.indexOf(pictureSign);
		    // Tests index > 0, so a marker at the very start of the page is not taken. When found,
		    // its first quoted argument becomes the first picture entry, with album index 0
		    // because pictureCounter is still 0 at this point.
		    if (index > 0) {
		    	single = textParser.extractBetween(page, pictureSign + "('", "'", 0);
		    	pictureResume = pictureResume + single + "\n";
		    	albumIndexes = albumIndexes + pictureCounter + "\n";
		    }
		    
		    String albumSign = "javascript:selectAlbum(";
		    
		    String picturesPage = HttpFetcher.getWithHeaders("http://chat.hu/Image/show?user_id=" + userId, "http://chat.hu/user/" + userId, ChatConnection.cookieHeader);
		    // These are the album ids listed on the pictures page; each one costs a further page
		    // fetch in the loop below.
		    String[] albumNumbers = textParser.extractAllBetween(picturesPage, albumSign, ")", 1);
		    
            for (int j=0; j< albumNumbers.length; j++) {
            	
        		String url = "http://chat.hu/Image/showPage?user_id=" + userId + "&album_id=" + albumNumbers[j];
        		String picturesAlbum = HttpFetcher.getWithHeaders(url, "http://chat.hu/user/" + userId, ChatConnection.cookieHeader);
		
    		    String albumSign2 = "\"url\":\"";
    		    String[] picturesP = textParser.extractAllBetween(picturesAlbum, albumSign2, "\"", 0);
    		    for (int k=0; k< picturesP.length; k++) {
    		    	String single2 = picturesP[k];
    		    	// Unescapes slashes in the extracted url values. Entries of 3 characters or
    		    	// fewer are dropped.
    		    	single2 = single2.replace("\\/", "/");
    		    	if (!(single2 == null) && (single2.length() > 3)) {
        		    	pictureCounter++;
        		    	// The counter rises for every URL that is kept, but only the first 29 are
        		    	// stored. Each stored URL gets the album loop index j on the matching line
        		    	// of albumIndexes. For example, 40 usable URLs store 29.
        		    	if (pictureCounter < 30) {
            		    	pictureResume = pictureResume + single2 + "\n";
            		    	albumIndexes = albumIndexes + j + "\n";
        		    	}
    		    	}
    		    }
            }


    		final String finalHeader = "\n" + form + intro;
    		  
		    // Both strings are newline-terminated lists, so the two split arrays line up entry for
		    // entry. With no pictures, pictureResume is empty and split yields a single empty
		    // string, which the dialog checks for.
		    final String[] finalPictures = pictureResume.split("\n");
		    final String[] finalAlbums = albumIndexes.split("\n");
		    final String finalSingle = single;
		    
    		// Posted so the dialog is built on the handler's thread rather than on the thread that
    		// did the fetching.
    		handler.post(new Runnable() {
    			
    			@Override
    			public void run() {   				
    				showUserInfoDialog(userName, finalHeader, finalSingle, finalPictures, finalAlbums);    				
    			}
    		});
		    

		}

		private void showUserInfoDialog(String userName, final String all, String single, String[] pictures, String[] albums) {
				final String finalUserName = userName;
		        final Context context = ChathuStartActivity.context;

		        // The dialog is shared, and its content view is set again on every call, so views
		        // added below start from a fresh layout for each user.
		        final Dialog infoDialog = ChatScreen.userInfoDialog;
		        final ChatConnection connection = ChathuService.connection;
		        
				infoDialog.setContentView(R.layout.userinfo_dialog);
				infoDialog.setCancelable(true);
				

				WindowManager.LayoutParams params = infoDialog.getWindow().getAttributes();
				// Width is always the screen width minus 30. Height leaves 80 in landscape and 100
				// in portrait; for example, a 1080 by 1920 portrait screen gives 1050 by 1820.
				if (DeviceUtils.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
					params.width = DeviceUtils.getScreenWidth(context) - 30;					
					params.height = DeviceUtils.getScreenHeight(context) - 80;					
				}
				else {
				    params.height = DeviceUtils.getScreenHeight(context) - 100;					
					params.width = DeviceUtils.getScreenWidth(context) - 30;					
				}
		        
		        
				// This assignment replaces every other window flag with blur-behind.
				params.flags = WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
				params.windowAnimations = R.style.DialogAnimation;

				// Closing the dialog by any path empties the picture lists.
				infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					
			    	@Override
			        public void onDismiss(DialogInterface dialog) {
			    		clearPictures();
			        }
					
				});
				
				TextView title = (TextView)infoDialog.findViewById(R.id.TextViewTitle);
				TextView description = (TextView)infoDialog.findViewById(R.id.TextViewDescription);
				title.setTextSize(22);
				title.setTypeface(null, Typeface.BOLD);

				String toAppend = CommonUtils.formatHtml(all);
				if (toAppend.equals("")) toAppend = "Nincs semmi adat.";
				
				// headerText is static and is shown in bold above the profile text.
				String fullText = "<b>" + headerText + "</b><br><br>" + toAppend;
				
				title.setText(userName);
				description.setText(Html.fromHtml(fullText));
				
				
				LinearLayout layout = (LinearLayout)infoDialog.findViewById(R.id.LLsmallPix);
									
				
				MyButtonOptionsRed exitButton = (MyButtonOptionsRed)infoDialog.findViewById(R.id.ButtonExit);
				exitButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						infoDialog.dismiss();
						clearPictures();
					}
				});
				
				MyButtonOptionsRed ignoreButton = (MyButtonOptionsRed)infoDialog.findViewById(R.id.ButtonBan);
				ignoreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						
						// Dismisses the dialog, then sends addignore with the profile id. If
						// findButton returns a button for the name followed by a slash, it also
						// unsubscribes from the private channel whose id is the third
						// slash-separated part of that button's label. For example, a label
						// "nick/x/42" sends unsub private/42.
						infoDialog.dismiss();
    					int userId = UserSearch.findProfileIdByName(finalUserName);
    					
    					connection.sendCommand("m userinfo addignore " + userId);
    					
    					MyButtonPublicPrivate button = (MyButtonPublicPrivate)connection.findButton(finalUserName + "/");
    					if (button != null) {
    						String label = button.getLabel();
    						String[] pieces = label.split("/");
    						int id = CommonUtils.toInt(pieces[2]);
    						connection.sendCommand("unsub private/" + id);
    					}
					}
				});

				
				int maxPix = 15; 
				
				// At most the first 15 entries are looked at. For example, 20 entries with 2
				// avatar images among the first 15 add 13 URLs.
				int max = pictures.length > maxPix ? maxPix : pictures.length;
				if ((pictures.length > 0) && !(pictures[0].equals(""))) {
				
    			    int counter = 0;
    			    
    				for (int i=0; i<max;i++) {
    					String picture = pictures[i];
    					if (!(picture.equals(""))) {
    						// URLs containing avatars/avatar are skipped and not counted.
    						if (!(picture.indexOf("avatars/avatar") > -1)) {
    						pictureUrls.add(picture);
    						counter++;
    						}
    					}
    				}
				
	    			// If only empty or avatar entries were seen, counter stays 0 and the layout
	    			// keeps whatever visibility it had.
	    			if (counter > 0) {
		    			    TextView pictures2 = new TextView(ChathuStartActivity.context);
		    			    
		    			    pictures2.setText("KÉPEK SZÁMA: " + counter);
		    			    pictures2.setTextColor(context.getResources().getColor(R.color.white));
		    			    
		    			    pictures2.setTextSize(24);
		    		        pictures2.setTypeface(null, Typeface.BOLD);
		    			    
		    			    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
		    			            LinearLayout.LayoutParams.MATCH_PARENT,
		    			            LinearLayout.LayoutParams.WRAP_CONTENT);
		    			    
		    			    FrameLayout.LayoutParams pictureParams = new FrameLayout.LayoutParams(
		    			            FrameLayout.LayoutParams.MATCH_PARENT,
		    			            FrameLayout.LayoutParams.WRAP_CONTENT);
		    			    layout.setLayoutParams(pictureParams);
		    			    
		    			    pictures2.setLayoutParams(llParams);
		    		        pictures2.setOnClickListener(new View.OnClickListener() {

		    					@Override
		    					public void onClick(View view) {
		    						// Stores the user name in the static field before starting the
		    						// pictures activity.
		    						UserInfoLoader.selectedUserName = finalUserName;
		        					Intent intent = new Intent(context, ChathuUserPicturesActivity.class);
		        					context.startActivity(intent);
		    					}
		    		        });
		    		        
		    		        layout.addView(pictures2);
		    		        
		    			    layout.setVisibility(View.VISIBLE);
	    			}
				}
				else layout.setVisibility(View.GONE);
				

				
				// The progress dialog is dismissed only once the info dialog is fully built, just
				// before it is shown.
				CommonUtils.dismissProgressDialog();
				infoDialog.show();
		}

}
