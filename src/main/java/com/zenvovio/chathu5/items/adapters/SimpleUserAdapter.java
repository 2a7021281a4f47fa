/*
 * Shows a list of rooms or other ChatMessage rows using only the name part of each label, and
 * hides the VIP, online and age views of the shared row layout. As in ChatMessageAdapter, the list
 * is shared with the ArrayAdapter superclass. addRoom and sortAlphabetically change that list
 * without notifying, so callers refresh the view afterwards. Sorting sets SORT_ABC on every
 * element, because ChatMessage compares by the receiver's own sortMode.
 */
package com.zenvovio.chathu5.items.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.items.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleUserAdapter extends ArrayAdapter {
	private Context context;
	private int layoutResId;
	public List<ChatMessage> items=new ArrayList<ChatMessage>();
	public SimpleUserAdapter(Context context, int layoutResourceId,
			List itemsx) {
		super(context, layoutResourceId, itemsx);
		this.context = context;
		layoutResId = layoutResourceId;
		items = itemsx;
	}
	public Object getItem(int position) {
		return getUserItem(position);
	}
	public void addRoom(String name,int textColor,int roomId){
		// The third argument goes to ChatMessage's roomId constructor, not to its background
		// colour.
		items.add(new ChatMessage(name,textColor,roomId));
	}
	/**
	 * Rows built through addRoom keep the default USER_TYPE_NORMAL, so SORT_ABC orders them purely
	 * by lowercased, normalized label.
	 */
	public void sortAlphabetically(){
		for(int i=0; i< items.size();i++){
			items.get(i).sortMode=ChatMessage.SortOrder.SORT_ABC;
		}
		Collections.sort(items);
	}
	public ChatMessage getUserItem(int i){
		return items.get(i);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResId, null);
		}
		TextView label=(TextView)row.findViewById(R.id.label);
		TextView age=(TextView)row.findViewById(R.id.age);
        label.setTextColor(items.get(position).getTextColor());
        // Shows only the text before the first '/', so "Lobby/12" shows "Lobby"; a label without
        // '/' shows in full.
        label.setText(items.get(position).getLabel().split("/")[0]);
        label.setPadding(25, 3, 0, 3);
	    label.setSingleLine();
	    row.findViewById(R.id.imgvip).setVisibility(View.GONE);
	    row.findViewById(R.id.imgonline).setVisibility(View.GONE);
	    age.setVisibility(View.GONE);
	    
		return row;
	}
}
