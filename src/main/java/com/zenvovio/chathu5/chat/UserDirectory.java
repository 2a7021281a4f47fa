package com.zenvovio.chathu5.chat;

import com.zenvovio.chathu5.chat.model.PeerInfo;
import com.zenvovio.chathu5.chat.model.UserRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDirectory extends ChatConfig {
    
	public static Map<Integer, UserRecord> itemsById = new ConcurrentHashMap<Integer, UserRecord>();
	public static Map<Integer, PeerInfo> usersById = new ConcurrentHashMap<Integer, PeerInfo>();
    
    public int findUserId(String wanted){
    	
        for(Map.Entry<Integer, PeerInfo> entry : usersById.entrySet()) {
        	
        	PeerInfo user = entry.getValue();
        	String gender = user.getGender();
        	
        	int pos = gender.toLowerCase().indexOf(wanted.toLowerCase());
        	
        	if (pos > -1) return user.getId();
        	
        }

        return -1;
    }
    
    public String findUserName(int search) {
    	
        for(Map.Entry<Integer, PeerInfo> entry : usersById.entrySet()) {
        	
        	PeerInfo item = entry.getValue();
            if (item.getId() == search) return item.getGender();
            
        }
        
        return "";
    }

}
