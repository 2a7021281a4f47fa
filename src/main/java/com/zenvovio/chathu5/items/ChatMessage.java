/*
 * Holds one row's data for the chat and user lists: a label, colours, optional user details (age,
 * gender, VIP flag, kind, login time) and a room id. Sorting goes through compareTo, which hands
 * off to compareWith and reads the receiver's own sortMode, so whoever sorts a list must first set
 * sortMode on every element, as the adapters do. The four constructors fill different sets of
 * fields. Only the four-argument constructor sets backgroundColor from the caller; the others
 * leave it at -1, which the row renderer reads as no background.
 */
package com.zenvovio.chathu5.items;

import com.zenvovio.chathu5.util.TextNormalizer;

public class ChatMessage implements Comparable<ChatMessage> {
	private int textColor;
	private int backgroundColor=-1;
	private int highlightColor;
	/**
	 * Every constructor except the eight-argument one leaves age at -1, and
	 * ChatMessageAdapter.getView uses that value to pick the chat-line layout over the user-list
	 * layout.
	 */
	private int age=-1;
	private String gender;
	/**
	 * The eight-argument constructor can overwrite this default with null, a case compareWith
	 * handles in its login-time branch by comparing labels.
	 */
	private MessageKind userType=MessageKind.USER_TYPE_NORMAL;
	private String label;
	private long loginTime;
	private boolean vip;

    public int roomId;
	
	private int placeholderInt1=-1;
	private int placeholderInt2=-1;

    public enum SortOrder {SORT_ABC,SORT_LOGINTIME};

    /**
     * Declaration order FRIEND, NORMAL, BANNED drives compareTo between different kinds, so
     * friends sort first and banned users last. The stored typeCode is not read in the code shown.
     */
    public enum MessageKind {USER_TYPE_FRIEND(1), USER_TYPE_NORMAL(2), USER_TYPE_BANNED(3);
        private final int typeCode;
        MessageKind(int typeCode){this.typeCode=typeCode;};}

    /**
     * Per-instance sort key that compareWith reads from the receiver only, so every element of a
     * list should carry the same mode before sorting.
     */
    public SortOrder sortMode=SortOrder.SORT_LOGINTIME;
	@Override
	public int compareTo(ChatMessage another) {

		return compareWith(another);
	}
	
	public ChatMessage(String text, int col){
		this.label=text;
		this.textColor=col;
		backgroundColor=-1;
	}
	public ChatMessage(String text, int col, int roomId){
		this.label=text;
		this.textColor=col;
		this.roomId=roomId;
		backgroundColor=-1;
	}
    public ChatMessage(String text, int col, int highlightColor, int age, String gender, boolean vip, MessageKind userType, long loginTime){
        this.label=text;
        this.textColor=col;
        this.highlightColor=highlightColor;
        this.age=age;
        this.gender=gender;
        this.userType=userType;
        this.loginTime=loginTime;
        this.vip=vip;
        backgroundColor=-1;
    }


    public ChatMessage(String text, int col, int backgroundColor, boolean bold){
		this.label=text;
		this.textColor=col;
		this.backgroundColor=backgroundColor;
	}
	
	public boolean isVip(){
		return vip;
	}
	public String getLabel(){
		return label;
	}
	public int getTextColor(){
		return textColor;
	}
	public int getBackgroundColor(){
		return backgroundColor;
	}
	public String getText(){
		return label;
	}
	/**
	 * The label, so that rows stay apart when a list is de-duplicated by key.
	 */
	public String getKey(){
		return label;
	}
	public int getAge(){
		return age;
	}
	public String getGender(){
		return gender;
	}
	
	public void setHighlightColor(int color){
		highlightColor=color;
	}
	
	public int getHighlightColor(){
		return highlightColor;
	}
	
	public void setUserType(MessageKind userType){
		this.userType=userType;
	}
	
	public MessageKind getUserType(){
		return userType;
	}
	

	
	/**
	 * In SORT_ABC, rows of the same kind compare by label, lowercased and then passed through
	 * TextNormalizer.normalizeForSearch; rows of different kinds compare by enum order. In the
	 * login-time mode, different kinds also compare by enum order. Two NORMAL rows put the earlier
	 * loginTime first (1000 before 2000). Two friends or two banned users compare by label, as
	 * does any row whose own kind is null.
	 */
	public int compareWith(ChatMessage inCompChat){
		int compRes = 0;
		
		if(sortMode==SortOrder.SORT_ABC){
			if(this.getUserType().equals(inCompChat.getUserType()))
				compRes = TextNormalizer.normalizeForSearch(this.getLabel().toLowerCase()).compareTo(TextNormalizer.normalizeForSearch(inCompChat.getLabel().toLowerCase()));
			else
				compRes = this.getUserType().compareTo(inCompChat.getUserType());
		}else{
			if(this.getUserType()!=null){
				if(this.getUserType().equals(inCompChat.getUserType())){
					if(this.getUserType()==MessageKind.USER_TYPE_NORMAL){//normál
						if(this.loginTime < inCompChat.loginTime)
							compRes = -1;
						else if(this.loginTime > inCompChat.loginTime)
							compRes = 1;
						else if(this.loginTime == inCompChat.loginTime){
							compRes = 0;
						}
					}else
						compRes = TextNormalizer.normalizeForSearch(this.getLabel().toLowerCase()).compareTo(TextNormalizer.normalizeForSearch(inCompChat.getLabel().toLowerCase()));
				}else{
					compRes = this.getUserType().compareTo(inCompChat.getUserType());
				}
			}else{
				compRes = TextNormalizer.normalizeForSearch(this.getLabel().toLowerCase()).compareTo(TextNormalizer.normalizeForSearch(inCompChat.getLabel().toLowerCase()));
			}		
		}
		return compRes;
	}
}
