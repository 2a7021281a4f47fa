/*
 * Sets up and runs the user search panel of the chat screen: the access-level and age-range
 * spinners, the Enter key on the search field, the slide-out of the side layer, and the search
 * itself. Every method finds its views through the Context, so that Context must be the Activity
 * holding these ids. setupSpinners stores the spinners in static ChatScreen fields. It also makes
 * Enter call runSearch once ChatRoomManager reports that the room list is loaded. runSearch does
 * the lookup on a new thread and switches back to the UI thread to report the result.
 */
package com.zenvovio.chathu5.chat;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zenvovio.chathu5.ChathuService;
import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.items.ChatMessage;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.TextNormalizer;
import com.twotoasters.jazzylistview.JazzyListView;
import com.twotoasters.jazzylistview.a.c;

import java.util.ArrayList;

public final class SearchViewHelper {
	   
	public static void setupSpinners(final Context context) {
		ChatScreen.showInListSpinner = (Spinner)((Activity)context).findViewById(R.id.SpinnerShowInList);
		ArrayAdapter<String> dataAdapterOpt = new ArrayAdapter<String>(context,
	    	android.R.layout.simple_spinner_item, ChatConfig.accessLevels);
		ChatScreen.showInListSpinner.setAdapter(dataAdapterOpt);
    	dataAdapterOpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	ChatScreen.showInListSpinner.setSelection(0);
        
        ChatScreen.ageFromSpinner = (Spinner)((Activity)context).findViewById(R.id.SpinnerAgeFrom);
        ChatScreen.ageToSpinner = (Spinner)((Activity)context).findViewById(R.id.SpinnerAgeTo);
        ArrayList<String> values = new ArrayList<String>();
        // Age values 0 to 99 as strings. Both age spinners share this adapter, and the defaults of
        // 0 and 99 select the whole range.
        for (int i = 0; i < 100; i++) {
        	values.add(i + "");
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
        	android.R.layout.simple_spinner_item, values);
        ChatScreen.ageFromSpinner.setAdapter(dataAdapter);
        ChatScreen.ageToSpinner.setAdapter(dataAdapter);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ChatScreen.ageFromSpinner.setSelection(0);
        ChatScreen.ageToSpinner.setSelection(99);
        ChatScreen.ageFromSpinner.setPadding(20, 0, 0, 0);
        ChatScreen.ageToSpinner.setPadding(20, 0, 0, 0);
        final EditText searchText = (EditText)((Activity)context).findViewById(R.id.editTextSearch);
        searchText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// event is checked for null first. Only the key-down of Enter triggers a search,
				// so one press does not search twice.
				if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (ChatRoomManager.roomListLoaded) {
						SearchViewHelper.runSearch(context);
						CommonUtils.hideKeyboard(context, searchText);
					}
					// Enter is consumed even when the room list is not loaded yet, so the key
					// neither searches nor reaches the field.
					return true;
				}
				return false;
			}
        	
        });
	 }
	
     public static void hideLayer(final Context context) {
         
  		final LinearLayout layout = (LinearLayout)((Activity)context).findViewById(R.id.myLayer);
  		
  	    // A call made while the slide-out is still running returns at once instead of restarting
  	    // the animation.
  	    if (layout.getAnimation() != null && !layout.getAnimation().hasEnded()) {
  			return;
  		}
  		Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);  				
  	    layout.startAnimation(animation);
  	    
 			
  	    // Only onAnimationEnd does anything: it makes the layer invisible once the slide-out has
  	    // finished.
  	    animation.setAnimationListener(new Animation.AnimationListener() {
  	        @Override
  	        public void onAnimationStart(Animation animation) {
  	        }

  	        @Override
  	        public void onAnimationEnd(Animation animation) {        	 
  	        	layout.setVisibility(View.INVISIBLE);
  	        }

  	        @Override
  	        public void onAnimationRepeat(Animation animation) {
  	        }
  	    });
  		 
     }
	 
     /**
      * Reads and normalizes the search text, then asks ChatConnection.searchUsers for matches off
      * the UI thread. Back on the UI thread it shows the count and either sets the list click
      * handler or explains why there is nothing to pick.
      */
     public static void runSearch(final Context context) {
    	 
    	final EditText searchText = (EditText)((Activity)context).findViewById(R.id.editTextSearch);
	    final JazzyListView listView = (JazzyListView) ((Activity)context).findViewById(R.id.listViewSearch);
		listView.setTransitionEffect(new c());
		
		new Thread(new Runnable(){
	    	 public void run() {
	    		 
	    		String textInput = searchText.getText().toString();
	    	    
	    		 
    			// The search runs on TextNormalizer's form of the input, not on the raw text.
    			textInput = TextNormalizer.normalizeForSearch(textInput);
	 	    	final ArrayList<String> list = ChatConnection.searchUsers(textInput);
	 	    	
	 	    	((Activity)context).runOnUiThread(new Runnable() {
	    		     public void run() {
	    		    	// The result count is shown first for every outcome, including zero.
	    		    	CommonUtils.showWarningToast(context, " " + list.size() + " chates.");
	    		    	
	    		    	// Only 1 to 3500 results set the click handler. For example, 3501 results
	    		    	// show the hint to narrow the search, and 0 results show the no-such-user
	    		    	// message.
	    		    	if ((list.size() > 0) && (list.size() <= 3500)) {
	    		    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		    			@Override
	    		    			public void onItemClick(AdapterView<?> parent, final View view,
	    		    		        int position, long id) {
	    		    				// the rows are sorted, the list is not: the name is taken from the row
	    		    				ChathuService.connection.openPrivateChat(((ChatMessage) parent.getItemAtPosition(position)).getLabel());
	    		    			}
	    		    		});
	    		    	}
	    		    	else if (list.size() > 3500) {
		    		    	CommonUtils.showAlertDialog("", "Túl sok felhasználó, szűkítsd a keresési feltételeket!", context);
	    		    	}
	    		    	else CommonUtils.showAlertDialog("", "Nincs ilyen felhasználó!", context);
	    		     }
	    		});
	    	 }
		}).start();
     }
}
