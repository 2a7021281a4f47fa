/*
 * Wraps a JazzyListView backed by a ChatMessageAdapter in two LinearLayouts, serving either as a
 * chat room transcript or as a user list, chosen by the kind string at construction. Rooms append
 * messages, trim the oldest past maxItems and follow new lines while the list is scrolled to its
 * end. User lists are re-sorted after changes according to the "sort" preference. The scroll
 * listener flips autoScroll and the transcript mode, which the add methods read. toHtml exports
 * the transcript, and rebuildAdapter swaps in a deduplicated, re-sorted adapter while keeping the
 * scroll position.
 */
package com.zenvovio.chathu5.items.customviews;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.anim.Animations;
import com.zenvovio.chathu5.items.ChatMessage;
import com.zenvovio.chathu5.items.adapters.ChatMessageAdapter;
import com.zenvovio.chathu5.util.Prefs;
import com.twotoasters.jazzylistview.JazzyListView;
import com.twotoasters.jazzylistview.a.c;

import java.util.ArrayList;
import java.util.List;

public class ChatListView {
	
	public enum ListType { room_private, room_public, rtb_userlist }

	private String roomName = "";
	private boolean userList = false;
	public ListType roomType;
	public boolean autoScroll = true;
	
	public JazzyListView listView;
	public LinearLayout rootLayout;
	public LinearLayout listContainer;
	private Context context;
	private ChatMessageAdapter adapter;
	/**
	 * Item count above which trimAdapter drops the oldest item.
	 */
	private int threshold;
	
	/**
	 * kind is "userlist", "public" or "private"; any other value leaves roomType null, so
	 * isPublicRoom and isPrivateRoom both return false. maxItems is the item count above which the
	 * oldest item is trimmed.
	 */
	public ChatListView(Context context, String roomName, int maxItems, String kind) {
		listContainer = new LinearLayout(context);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		listContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootLayout = new LinearLayout(context);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootLayout.setPadding(6, 2, 2, 0);

		this.roomName = roomName;
		this.context = context;
		threshold = maxItems;
		
		listView = new JazzyListView(context);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(null);

		
		// kind is compared exactly and case-sensitively, and a null kind throws
		// NullPointerException here.
		userList = kind.equals("userlist");
		if(userList)
			listView.setTransitionEffect(new c());
		else
			listView.setTransitionEffect(new c());
		
		if(kind.equals("userlist"))
			roomType = ListType.rtb_userlist;
		else if(kind.equals("public"))
			roomType = ListType.room_public;
		else if(kind.equals("private"))
			roomType = ListType.room_private;
		
		ArrayList<ChatMessage> initialMessages = new ArrayList<ChatMessage>();
		adapter = new ChatMessageAdapter(this, context, R.layout.rtbs_list_adapter, R.id.label, R.id.age, initialMessages);
		
		if(userList) {
			// A "sort" preference of 1 orders by name; any other value, including the default 0,
			// orders by login time.
			if(Prefs.getInt2("sort", 0) == 1) {
				adapter.sortBy(ChatMessage.SortOrder.SORT_ABC);
			}
			else {
				adapter.sortBy(ChatMessage.SortOrder.SORT_LOGINTIME);
			}
			adapter.autoSort = true;
			listView.setScrollbarFadingEnabled(false);
		}
		else {
			autoScroll = true;
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
		adapter.removeItem("-");
		
		listView.setAdapter(adapter);

		
		// keep following new messages only while the list is scrolled to its end
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		     public void onScrollStateChanged(AbsListView arg0, int arg1) { }
		     public void onScroll(AbsListView arg0, int firstVisibleItem,
		    		int visibleItemCount, int totalItemCount) {    
		    
		             // True only when the items overflow the screen and the last one is visible.
		             // Example: with 50 items, 10 visible and the first at 40, 40 + 10 = 50, so
		             // following turns on; with the first at 39 it turns off. When all items fit,
		             // visibleItemCount equals totalItemCount and following is off.
		             if ( (visibleItemCount < totalItemCount) && 
		  		           (firstVisibleItem + visibleItemCount == totalItemCount) ) {
		                            autoScroll = true;
		                            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		             }
		             else {
		                        autoScroll = false;
		                        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		             }
		             
		        }
		});
		
		listContainer.addView(listView);
		rootLayout.addView(listContainer);
	}
	
	public boolean isUserList() {
		return userList;
	}
	public void setUserList(boolean userList) {
		this.userList = userList;
	}
	public boolean isPublicRoom() {
		return (roomType == ListType.room_public);
	}
	public boolean isPrivateRoom() {
		return (roomType == ListType.room_private);
	}
	public String getRoomName() {
		return roomName;
	}
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	public boolean isVisible() {
		return rootLayout.getVisibility() == View.VISIBLE;
	}
	public ChatMessageAdapter getAdapter() {
		return adapter;
	}

	public List<ChatMessage> getMessages() {
		return adapter.getItems();
	}
	
	/**
	 * Linear scan with an exact, case-sensitive comparison of each item's text.
	 */
	public boolean containsItem(String userName) {
		boolean found = false;
		for(int i=0;i<adapter.getCount();i++) {
			if(adapter.getItemText(i).toString().equals(userName)) {
				found = true;
				break;
			}
		}
		return found;
	}
	/**
	 * Returns the first message whose text equals userName, or null if none does.
	 */
	public ChatMessage findByName(String userName) {
		ChatMessage result = null;
		for(int i=0;i<adapter.getCount();i++) {
			if(adapter.getMessageAt(i).getText().equals(userName)) {
				result = adapter.getMessageAt(i);
				break;
			}
		}
		return result;
	}
	
	public String toHtml() {
		int count  = adapter.getCount();
		String result = "<body style='background:#212052; font-family:arial'>";
		for(int i=0;i<count;i++) {
			ChatMessage msg = adapter.getMessageAt(i);
			// Masks off the alpha byte, so a color of 0xFF336699 becomes "#336699".
			String color = String.format("#%06X", 0xFFFFFF & msg.getTextColor());
			String itemText = msg.getText();
			// Angle brackets are escaped before the bold tags are added, so only the inserted tags
			// act as markup: "[Bob] hi" becomes "<b>[Bob]</b> hi".
			itemText = itemText.replaceAll("<", "&lt;");
			itemText = itemText.replaceAll(">", "&gt;");
			itemText = itemText.replaceAll("\\[", "<b>[");
			itemText = itemText.replaceAll("\\]", "]</b>");
			// Lines containing either marker string are left out of the export.
			if(!itemText.contains(" **** Kilépett") && !itemText.contains(" **** Belépett"))
				result += "<font color='"+color+"'>"+itemText+"<br>\n";
		}
		result += "</body>";
		
		return result;
	}
	
	public void addMessage(String text, int color) {
		adapter.addItem(text, color);
		// Rooms jump to the end unconditionally here. The later autoScroll check applies to both
		// rooms and user lists, after trimming.
		if(!userList)
			scrollToBottom();
		
		trimAdapter(threshold);
		
		if(autoScroll)
			scrollToBottom();
		
		adapter.notifyDataSetChanged();
	}
	
	public void addMessage(String text, int color, int backgroundColor) {
		// Any exception from adding, trimming or scrolling is swallowed, and the adapter is still
		// notified afterwards.
		try {
			adapter.addItem(text, color, backgroundColor,true);
			trimAdapter(threshold);
			// Rooms always follow the new line here; user lists follow it only while autoScroll is
			// set.
			if(!userList)
				scrollToBottom();
			else {
				if(autoScroll)
					scrollToBottom();
			}
		}
		catch(Exception e) {
			
		}
		adapter.notifyDataSetChanged();
	}
	
	public void updateMessage(String text,int newColor) {
		adapter.highlightUser(text, newColor);
		adapter.notifyDataSetChanged();
	}
	
	public void setMessages(ArrayList<ChatMessage> messages) {
		if(!userList)
			adapter.setItems(messages);
		else {
			// User lists are re-sorted with autoSort turned on after their items are replaced.
			adapter.setItems(messages);
			if(userList) {
				if(Prefs.getInt2("sort", 0) == 1) {
					adapter.sortBy(ChatMessage.SortOrder.SORT_ABC);
				}
				else {
					adapter.sortBy(ChatMessage.SortOrder.SORT_LOGINTIME);
				}
				adapter.autoSort = true;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Chat rooms keep only the text and color; the highlight color, age, gender, vip flag, user type
	 * and login time are stored only for user lists.
	 */
	public void addFullMessage(String itemText, int itemColor, int highlightColor, Integer age, String gender, boolean vip, ChatMessage.MessageKind userType, long loginTime) {
		if(!userList)
			adapter.addItem(itemText, itemColor);
		else {
			adapter.addMessage(itemText, itemColor, highlightColor, age, gender, vip, userType, loginTime);
			if(userList) {
				if(Prefs.getInt2("sort", 0) == 1) {
					adapter.sortBy(ChatMessage.SortOrder.SORT_ABC);
				}
				else {
					adapter.sortBy(ChatMessage.SortOrder.SORT_LOGINTIME);
				}
				adapter.autoSort = true;
			}
		}
		
		trimAdapter(threshold);
		
		if(!userList) {
			if(autoScroll)
				scrollToBottom();
		}
		else {
			if(autoScroll)
				scrollToBottom();
		}
		
		adapter.notifyDataSetChanged();
	}
	
	public void scrollToBottom() {
		if(listView != null) {
			// Selects the position equal to the item count, one past the last index, to bring the
			// end of the list into view.
			listView.setSelection(adapter.getCount());
		}
	}
	
	public void clearMessages() {
		adapter.clear();
		adapter.notifyDataSetChanged();
	}
	
	public void show() {
		// Only a GONE layout is shown and animated; an INVISIBLE one is left as it is.
		if(rootLayout.getVisibility() == View.GONE) {
			rootLayout.setVisibility(View.VISIBLE);
			rootLayout.bringToFront();
			rootLayout.startAnimation(Animations.slideRightIn);
		}
	}
	
	public void hide() {
		rootLayout.setVisibility(View.GONE);
	}
	
	public ListView getListView() {
		return listView;
	}
	public LinearLayout getContainer() {
		return rootLayout;
	}
	public String getTitle() {
		return roomName;
	}
	public String getLastMessage() {
		return adapter.getLastItemText();
	}
	public String getPreviousMessage() {
		String result = " ";
		try {
			// Second-to-last item. Any exception from the lookup leaves the result as a single
			// space.
			result = adapter.getItemText(adapter.items.size()-2);
		}
		catch(Exception e) {  }
		return result;
	}
	
	public void removeItem(String label) {
		adapter.removeItem(label);
		adapter.notifyDataSetChanged();
	}
	
	public void rebuildAdapter(ChatMessage.SortOrder sortOrder) {
		// Saving the list state before swapping adapters lets onRestoreInstanceState restore the
		// scroll position afterwards.
		Parcelable previousState = listView.onSaveInstanceState();
		List<ChatMessage> msg = adapter.getItems();
		
		List<ChatMessage> safeList = new ArrayList<ChatMessage>();
		// Keeps the first item for each key and drops later duplicates, preserving order. Because
		// containsEntry scans linearly, this is quadratic in the item count.
		for(int i=0, size = msg.size(); i < size;i++) {
			ChatMessage item = msg.get(i);
			if(!containsEntry(safeList, item.getKey())) {
				safeList.add(item);
			}
		}
		
		adapter = new ChatMessageAdapter(this, context, R.layout.rtbs_list_adapter, R.id.label, R.id.age, safeList);
		adapter.sortBy(sortOrder);
		listView.setAdapter(adapter);
		listView.onRestoreInstanceState(previousState);
	}
	
	private boolean containsEntry(List<ChatMessage> msg, String key) {
		boolean found = false;
		for(int i = 0, len = msg.size(); i < len ; i++) {
			if(msg.get(i).getKey().equals(key)) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void trimAdapter(int threshold) {
		// Removes at most one item per call. With a threshold of 100 and 101 items, the first is
		// dropped, so each single add keeps the count at the threshold.
		if(listView.getCount() > threshold) {
			adapter.removeFirst();
		}
		adapter.notifyDataSetChanged();
	}
	
}
