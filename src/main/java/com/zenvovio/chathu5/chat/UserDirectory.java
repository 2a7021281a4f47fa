/*
 * Keeps static tables of user records and rooms keyed by id, held in concurrent maps so threads
 * can share them. It resolves rooms by title or by id with linear scans over roomsById.
 */
package com.zenvovio.chathu5.chat;

import com.zenvovio.chathu5.chat.model.PeerInfo;
import com.zenvovio.chathu5.chat.model.UserRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDirectory extends ChatConfig {
    
	public static Map<Integer, UserRecord> itemsById = new ConcurrentHashMap<Integer, UserRecord>();
	public static Map<Integer, PeerInfo> roomsById = new ConcurrentHashMap<Integer, PeerInfo>();
    
    /**
     * Does a case-insensitive substring match on room titles. It returns the id of the first match
     * in the map's iteration order, which is unspecified, or -1 if nothing matches. An empty
     * wanted matches every title, so any room's id may come back.
     */
    public int findRoomId(String wanted){
    	
        for(Map.Entry<Integer, PeerInfo> entry : roomsById.entrySet()) {
        	
        	PeerInfo room = entry.getValue();
        	String title = room.getTitle();
        	
        	int pos = title.toLowerCase().indexOf(wanted.toLowerCase());
        	
        	if (pos > -1) return room.getId();
        	
        }

        return -1;
    }
    
    /**
     * Compares each room's own getId rather than the map key, and returns "" when nothing matches.
     */
    public String findRoomTitle(int search) {
    	
        for(Map.Entry<Integer, PeerInfo> entry : roomsById.entrySet()) {
        	
        	PeerInfo room = entry.getValue();
            if (room.getId() == search) return room.getTitle();
            
        }
        
        return "";
    }

}
