/*
 * Tracks network availability in a static flag. When rooms have been auto-joined, each change
 * between connected and disconnected posts a coloured chat message, and a reconnect also refreshes
 * the room buttons.
 */
package com.zenvovio.chathu5.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvovio.chathu5.chat.ChatConnection;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.util.CommonUtils;

public class Receivers {
	
	/**
	 * Static so the state survives between broadcasts; it starts false, so the first broadcast
	 * with a network present is treated as a reconnect.
	 */
	private static boolean connected;
	
    public static class NetworkStateReceiver extends BroadcastReceiver {
        
    	@Override
        public void onReceive(Context context, Intent intent) {
            if (CommonUtils.isNetworkAvailable(context))
            {
            	if (!connected)
            	{
	                if (ChatScreen.roomsAutoJoined)
	                {
	            		ChatConnection.broadcastColoredMessage("Van Net-kapcsolat.",-16716288,1140957697);
	                }
	                if (ChatScreen.roomsAutoJoined) ChatScreen.refreshRoomButtonList();
	                connected=true;
            	}
            }
            else
            {
    			if (connected)
                {
                	if (ChatScreen.roomsAutoJoined) ChatConnection.broadcastColoredMessage("Nincs Net-kapcsolat.",-63912,1157563992);
                }        			
                connected=false;
                
            }
        }
    }
}
