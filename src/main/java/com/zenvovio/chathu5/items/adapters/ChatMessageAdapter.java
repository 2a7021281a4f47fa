/*
 * Binds a list of ChatMessage rows to a list view and renders two kinds of row from one layout:
 * chat lines (age -1 with no spinner filter) and user-list entries. The list given to the
 * constructor is the same list the ArrayAdapter superclass counts, so every add, remove and sort
 * here changes the superclass's data. Methods that don't call notifyDataSetChanged leave the
 * refresh to the caller. Sorting copies the adapter's sortMode onto each message before
 * Collections.sort, because ChatMessage compares using its own field. getView reads display
 * settings from Prefs and, in spinner mode, the static ChatScreen.showInListSpinner.
 */
package com.zenvovio.chathu5.items.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.util.Prefs;
import com.zenvovio.chathu5.items.ChatMessage;
import com.zenvovio.chathu5.items.customviews.ChatListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class ChatMessageAdapter extends ArrayAdapter {
	private Context context;
	private int layoutResId;
	private int nameViewId;
	private int ageViewId;
	/**
	 * When true, every row takes the user-list branch of getView, and the gender filter index
	 * comes from the chat screen's spinner instead of preferences.
	 */
	private boolean useSpinnerFilter=false;
	 public float fontSize = 20f;
	
	/**
	 * The constructors replace this with the caller's list. It must stay the same object the
	 * superclass holds, which is why setItems clears and refills it instead of reassigning it.
	 */
	public List<ChatMessage> items=new ArrayList<ChatMessage>();
	/**
	 * When true, each add or remove re-sorts the whole list using the current sortMode.
	 */
	public boolean autoSort=false;
    private ChatMessage.SortOrder sortMode=ChatMessage.SortOrder.SORT_LOGINTIME;

    public ChatMessageAdapter(ChatListView parentListView, Context context, int layoutResourceId,
                              int nameViewId,int ageViewId, List<ChatMessage> itemsx) {
        super(context, layoutResourceId, itemsx);
        this.context = context;
        layoutResId = layoutResourceId;
        this.nameViewId=nameViewId;
        this.ageViewId=ageViewId;
        items = itemsx;
    }
    public ChatMessageAdapter(ChatListView parentListView, Context context, int layoutResourceId,
            int nameViewId,int ageViewId, List<ChatMessage> itemsx, boolean spinnerFilter) {
			super(context, layoutResourceId, itemsx);
			this.context = context;
			layoutResId = layoutResourceId;
			this.nameViewId=nameViewId;
			this.ageViewId=ageViewId;
			items = itemsx;
			useSpinnerFilter=spinnerFilter;
	}
	
	/**
	 * Reads from items, which is the same list the superclass holds, so positions match getView.
	 */
	public Object getItem(int position) {
		return getMessageAt(position);
	}

	
	/**
	 * Copies messages into the list the superclass was given, so its count and getView agree.
	 */
	public void setItems(ArrayList<ChatMessage> messages){
		items.clear();
		items.addAll(messages);
		notifyDataSetChanged();
	}
	
	/**
	 * Builds a full user entry. With autoSort on, sortItems notifies once and this method notifies
	 * again.
	 */
	public void addMessage(String who, int color,int highlightColor,Integer age, String gender, boolean vip,ChatMessage.MessageKind userType, long loginTime){
		items.add(new ChatMessage(who,color,highlightColor,age,gender,vip,userType,loginTime));
		if(autoSort)
			sortItems();
		this.notifyDataSetChanged();
	}
	
	public void addItem(String who, int color){
		items.add(new ChatMessage(who,color));
		if(autoSort)
			sortItems();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Uses the background-colour constructor. The new row reaches the view only through sortItems
	 * when autoSort is on, or through a later notify.
	 */
	public void addItem(String who, int color,int backGroundColor, boolean vip){
		items.add(new ChatMessage(who,color,backGroundColor,false));
		if(autoSort)
			sortItems();
	}
	
	/**
	 * The order is stored for later auto-sorts as well and applied at once.
	 */
	public void sortBy(ChatMessage.SortOrder order){
		sortMode=order;
		sortItems();
	}
	/**
	 * Matches the first row whose label equals who exactly, case included. Nothing is notified, so
	 * the colour appears on the next redraw.
	 */
	public void highlightUser(String who,int color){
		int id=-1;		
		for(int i=0; i< items.size();i++){
			if(items.get(i).getLabel().equals(who)){
				id=i;
				break;			
			}
		}
		if(id!=-1){
			items.get(id).setHighlightColor(color);
		}
	}
	
	/**
	 * Removes only the first row with an exactly matching label; any exception during the search
	 * or removal is swallowed.
	 */
	public void removeItem(String who){
		try{
				int id=-1;		
				for(int i=0; i< items.size();i++){
		
					if(items.get(i).getLabel().equals(who)){
							id=i;
							break;			
					}
				}
				if(id!=-1){
					items.remove(id);
				}
		}catch(Exception e){
				
		}
		if(autoSort)
			sortItems();
	}
	/**
	 * On an empty list the IndexOutOfBoundsException is caught, so the call does nothing; there is
	 * no notify.
	 */
	public void removeFirst(){
		try{
			items.remove(0);
		}catch(Exception e){
		
		}
	}

	/**
	 * Returns "" for an empty list; String.valueOf turns a null label into "null".
	 */
	public String getLastItemText(){
		if(items.size()>0){
			String str = items.get(items.size()-1).getLabel();
			return new StringBuilder(String.valueOf(str)).toString();
		}else{
			return "";
		}		
	}
	/**
	 * An out-of-range index throws here, unlike getLastItemText.
	 */
	public String getItemText(int i){
		String str = items.get(i).getLabel();
		return new StringBuilder(String.valueOf(str)).toString();
	}
	
	public ChatMessage getMessageAt(int i){
		return items.get(i);
	}
	
	public List<ChatMessage> getItems(){
		return items;
	}
	
	/**
	 * Collections.sort is stable, so rows that compare equal, such as two normal users with the
	 * same login time, keep their relative order.
	 */
	public void sortItems(){
		for(int i=0; i< items.size();i++){
			items.get(i).sortMode=sortMode;
		}
		Collections.sort(items);
		this.notifyDataSetChanged();
	}
	
	/**
	 * When no recycled view is given, the context is cast to Activity to inflate one, so the
	 * adapter must be built with an Activity context.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();

			row = inflater.inflate(layoutResId, null);
		}
		TextView label = (TextView) row.findViewById(nameViewId);
		TextView age = (TextView) row.findViewById(ageViewId);
		
		ChatMessage item=items.get(position);

		// Hidden while it is restyled; each branch below sets its final visibility before the row
		// is returned.
		label.setVisibility(View.INVISIBLE);
		// A highlight colour of 0 means none; any other value replaces textColor.
		if (item.getHighlightColor() != 0) {
			label.setWidth(110);
			label.setTextColor(item.getHighlightColor());
		} else {
			label.setTextColor(item.getTextColor());
		}

		// -1 is the no-background marker. Transparent is set explicitly because a recycled row may
		// still carry the previous row's colour.
		if (item.getBackgroundColor() != -1) {
			label.setBackgroundColor(item.getBackgroundColor());
		} else {
			label.setBackgroundColor(Color.TRANSPARENT);
		}

		label.setShadowLayer(2, 1, 1, Color.BLACK);
		label.setText(item.getLabel());
                    if(item.getAge() == -1 && useSpinnerFilter ==false){//ez nem user, hanem system/chat/kicsit/nagy
						label.setVisibility(View.VISIBLE);
	
						// With the "time" preference at 1 (the default), a line that starts with a
						// digit gets a colour span over its first six characters. Otherwise its
						// first five characters are cut, so "12:34 hello" becomes " hello".
						if(Prefs.getInt2("time", 1)==1){//show time in chat
								if(Character.isDigit(label.getText().charAt(0))){
									Spannable spntxt1= new SpannableString( label.getText() );
									spntxt1.setSpan( new ForegroundColorSpan(Color.parseColor("#fff39c")),0,6,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									label.setText(spntxt1);
								}
						}else{//hide time in chat
								if(Character.isDigit(label.getText().charAt(0))){
									label.setText(label.getText().toString().substring(5));
								}
						}
					

							
						
						
						
						// Bolds from the first '[' through the first ']' after it inclusive:
						// "[mod] hi" and ":] [mod] hi" bold "[mod]".
						if(label.getText().toString().contains("[") && label.getText().toString().contains("]") ){
								String bracketText=label.getText().toString();
								int open =bracketText.indexOf("[");
								int close =bracketText.indexOf("]", open);
								Spannable spntxt1= new SpannableString( label.getText() );
								if(close != -1)
									spntxt1.setSpan(new StyleSpan(Typeface.BOLD), open, close+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								label.setText(spntxt1);
						}
						
						//linkifyhttp
						String MY_URL = "((http\\://|https\\://)|(www.))+((\\S+):(\\S+)@)?+(([a-zA-Z0-9\\.-]+\\.[a-zA-Z]{2,4})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(/[a-zA-Z0-9%&.|#-:.{.}/-_\\?\\.'~]*)?" ;
						 
						//Create a pattern from the MY_URL regex
						Pattern pattern = Pattern.compile(MY_URL);
						Linkify.addLinks(label, pattern, "myhttp://");				
						// The "public" tag, versus "userlist" in the other branch, lets the
						// context-menu code tell a chat line from a user entry.
						label.setTag("public");//for context menu- create
						label.setVisibility(View.VISIBLE);
						age.setVisibility(View.GONE);
						((Activity) context).registerForContextMenu(label);//menu
						
                    }else{//user in userlist
					
							// User-list branch: shows one ellipsized line plus an age column, then
							// applies the gender filter and the kind colours.
							label.setVisibility(View.VISIBLE);
							label.setMaxLines(1);
							label.setEllipsize(TextUtils.TruncateAt.END);
							
							
							ImageView vipIcon=(ImageView) row.findViewById(R.id.imgvip);
							ImageView onlineIcon=(ImageView) row.findViewById(R.id.imgonline);	
	
							String str=new StringBuilder(String.valueOf(item.getAge())).toString();
	
							boolean vip=item.isVip();
	
	
							age.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							age.setTextColor(item.getTextColor());
							age.setPadding(0, 0, 3, 0);
							
							// An age of 0 shows "??" and single digits get a leading zero, so 7
							// shows "07" and 25 stays "25".
							if(str.equals("0"))
								str="??";
							else
							if(str.length()==1)
								str="0"+str;
	
							age.setText(str);							
							age.setGravity(Gravity.CENTER);
							
							String showType="";
							String showTypeCasual="";
							
							// Indices 0, 6 and 7 show everyone; 1 to 3 show only female, male or
							// secret; 4 and 5 also let "secret" through alongside female or male.
							// Any other index leaves both strings empty, so only users with an
							// empty gender pass.
							int filterIndex=Prefs.getInt2("showinlist", 0);
							if(useSpinnerFilter)
								filterIndex=ChatScreen.showInListSpinner.getSelectedItemPosition();

							switch(filterIndex)
							{
							case 0: showType="all"; break;
							case 1: showType="female"; break;
							case 2: showType="male"; break;
							case 3: showType="secret"; break;
							case 4: showType="female"; showTypeCasual="secret"; break;
							case 5: showType="male"; showTypeCasual="secret"; break;
							case 6: showType="all";break;
							case 7: showType="all";break;
							};
							
							// A row passes if its gender matches either filter value, is empty, or
							// the filter is "all". Rows that fail collapse to GONE but keep their
							// position in the list.
							if((item.getGender().equals(showTypeCasual) || item.getGender().equals(showType) || item.getGender().equals("") || showType.equals("all") ) ){

									if(vip==true){									 
										label.setVisibility(View.VISIBLE);
										age.setVisibility(View.VISIBLE);
										vipIcon.setVisibility(View.VISIBLE);							 
									}else{
											label.setVisibility(View.VISIBLE);
											age.setVisibility(View.VISIBLE);
								 		 	vipIcon.setVisibility(View.GONE);							
									}
							
								// The online icon is hidden for every row that passes.
								onlineIcon.setVisibility(View.GONE);
								label.setVisibility(View.VISIBLE);
								age.setVisibility(View.VISIBLE);
							}else{//failed filter
								label.setVisibility(View.GONE);
								age.setVisibility(View.GONE);
								vipIcon.setVisibility(View.GONE);
								onlineIcon.setVisibility(View.GONE);
							}
							// The friend and banned colours are applied last, overriding both the
							// highlight and the text colour set above.
							if(item.getUserType()== ChatMessage.MessageKind.USER_TYPE_FRIEND){
								label.setTextColor(Color.GREEN);						
							}else if(item.getUserType()== ChatMessage.MessageKind.USER_TYPE_BANNED){
								label.setTextColor(Color.parseColor("#e39d14"));
							}
							label.setTag("userlist");
							label.setGravity(Gravity.CENTER_VERTICAL);
							age.setGravity(Gravity.CENTER);
							((Activity) context).registerForContextMenu(label);						
						}//end-else f user
		return row;
	}
}
