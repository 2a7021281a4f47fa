/*
 * Backs a grid of thumbnails, each paired with a file path, and handles taps on them. addImage
 * appends without notifying. getView finds the SquareImageView once per new row and keeps it under
 * the tag R.id.picture. The tap handler reads paths from the static ChatScreen.galleryAdapter, not
 * from this instance, so it relies on this adapter being that one. A tap within 20 seconds of
 * ChatScreen.lastImageSentTime only shows a warning; the path "tobbkep" opens the camera menu; any
 * other path goes to confirmation if the file exists and is removed from the grid if it doesn't.
 */
package com.zenvovio.chathu5.items.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.chat.ChatOptionsMenu;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.items.Pair;
import com.zenvovio.chathu5.items.customviews.SquareImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter{
	private List<Pair<Bitmap, String>> items = new ArrayList<Pair<Bitmap, String>>();
    private LayoutInflater inflater;

    public ImageGridAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * No notifyDataSetChanged here, so the caller refreshes the grid after adding.
     */
    public void addImage(final Bitmap image, final String path) {
        items.add(new Pair(image,path));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the path string, not the bitmap.
        return getPath(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }
    
    public String getPath(int position){
    	return items.get(position).getSecond();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        SquareImageView picture;

        if(v == null) {
            v = inflater.inflate(R.layout.gridview_item, parent, false);
            // The child view is stored as a tag on the row, so recycled rows skip findViewById.
            v.setTag(R.id.picture,           	v.findViewById(R.id.picture));
        }

        picture           = (SquareImageView) v.getTag(R.id.picture);

        picture.setImageBitmap(items.get(position).getFirst());
        picture.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View arg0) {
              
               // The remaining time is 20 minus the whole seconds elapsed: 7,500 ms after the last
               // send, the warning shows 13.
               if(System.currentTimeMillis()-ChatScreen.lastImageSentTime<20000l){
            	   CommonUtils.showWarningToast(ChatScreen.context, "20 mpercenként oszthatsz meg egy képet! Még "+((int)(20-(System.currentTimeMillis()-ChatScreen.lastImageSentTime)/1000))+" mperc!");
               }else
               if(ChatScreen.galleryAdapter.getPath(position).equals("tobbkep")){
            	   if(ChatScreen.bottomDrawer.isOpened())
            		   ChatScreen.bottomDrawer.animateClose();
	            	ChatOptionsMenu.showCameraMenu(ChatScreen.context);
               }else{
            	   File fi=new File(ChatScreen.galleryAdapter.getPath(position));
            	   if(fi.exists())
            		   ChatScreen.confirmAndInsertImage(ChatScreen.galleryAdapter.getPath(position));
            	   else{
            		   // removeItem notifies, so the grid redraws without the missing file.
            		   ChatScreen.galleryAdapter.removeItem(position);            	   
            		   CommonUtils.showLayoutToast(ChatScreen.context, "Nincs ilyen fotó!", R.layout.mytoastgreen);
            	   }
               }
        	}
        });
        return v;
    }
    
    public void removeItem(int position){
    	items.remove(position);
        this.notifyDataSetChanged();
    }
}
