/*
 * Turns tokenized server replies into chat UI effects: it updates the nick sets, the room map and
 * the user status flags, shows toasts, console lines and dialogs, and sends subscription and reply
 * commands back. The methods read and write shared collections such as roomsById, mutedNicks,
 * friendNicks, userListeners and chatListeners, along with static ChatScreen views. The room-list
 * loaders fill roomsById, and onRoomChanged and the conference methods keep it current. Work that
 * must reach views is posted through handler, inviteHandler or the main Looper. The static context
 * must be set before any method that toasts, colours lists or builds a dialog runs.
 */
package com.zenvovio.chathu5.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.chat.model.PeerInfo;
import com.zenvovio.chathu5.items.ChatMessage.MessageKind;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.mybuttons.MyButtonPublicPrivate;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.Prefs;

import java.util.Map;

/**
 * Dispatches parsed server replies to the chat UI. All state fields are static, so every instance
 * shares one login, stop and room-list state.
 */
public class ChatRoomManager extends ChatSocketClient{

	/**
	 * Shared by every instance. It serves as the Context for all toasts, dialogs and edge-glow
	 * colouring, so it must be assigned before replies are dispatched.
	 */
	protected static Context context;

	public ChatRoomManager() {
		super();
	}

	/**
	 * new Handler() with no arguments binds to the Looper of the thread that builds this object,
	 * so an instance must be created on a thread that has one, and runnables posted to inviteHandler
	 * run on that thread.
	 */
	final Handler inviteHandler = new Handler();	
	/**
	 * These accessors use this. on static fields, so a setter called on any instance changes what
	 * every instance and every direct static read sees.
	 */
	public int getPrivateChatCount() {
		return privateChatCount;
	}
	public void setPrivateChatCount(int privateChatCount) {
		this.privateChatCount = privateChatCount;
	}
	public void setBackgroundMessageCount(int backgroundMessageCount) {
		this.backgroundMessageCount = backgroundMessageCount;
	}
	public int getBackgroundMessageCount() {
	  return backgroundMessageCount;
	}
	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}
	public String getGreeting() {
		return greeting;
	}
	public boolean isShowInOut() {
	  return showInOut;
	}
	public void setReconnecting(boolean reconnecting) {
	  this.reconnecting = reconnecting;
	}
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
	public boolean isStopped() {
		return stopped;
	}
	public void setShowInOut(boolean showInOut) {
		this.showInOut = showInOut;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
	public boolean isLoggedIn() {
		return loggedIn;
	}
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Start-up values. roomListLoaded becomes true only when loadRoomList or loadRoomListCompact
	 * walks its whole token array without an exception.
	 */
	public static boolean loggedIn = false;
	public static boolean connected = false;
	public static boolean showInOut = false;
	public static boolean stopped = false;
	public static boolean roomListLoaded = false;
	public static boolean reconnecting = false;
	public static int backgroundMessageCount = 0;
	public static String greeting = "";
	public static int privateChatCount = 0;
	
	public void setRoomListLoaded(boolean roomListLoaded) {
		this.roomListLoaded = roomListLoaded;
	}

	/**
	 * Only on Lollipop or later, the theme colour is darkened by CommonUtils.darkenColor with
	 * factor 2.9 and applied to every non-null user and chat list. An exception in those loops is
	 * printed and ends them, but the four ChatScreen views that exist are still coloured.
	 */
	protected void colorEdgeGlows() {
	    if (CommonUtils.isAtLeastLollipop()) {
	      int c = CommonUtils.getThemeColor();
	      c = CommonUtils.darkenColor(c, 2.9f);
	      try
	      {
	        for (int x = 0; x < userListeners.size(); x++) {
	          ChatListView a = userListeners.get(x);
	          if (a != null) CommonUtils.setEdgeGlowColor(context, a.getListView(), c);
	        }
	        for (int x = 0; x < chatListeners.size(); x++) {
	          ChatListView a =  chatListeners.get(x);
	          if (a != null) CommonUtils.setEdgeGlowColor(context, a.getListView(), c);
	        }
	      } catch (Exception Ep)
	      {
	    	  Ep.printStackTrace();
	      }
	      
	      if (ChatScreen.roomsListView != null)
	    	  CommonUtils.setEdgeGlowColor(context, ChatScreen.roomsListView, c);
	      if (ChatScreen.searchList != null)
	    	  CommonUtils.setEdgeGlowColor(context, ChatScreen.searchList, c);
	      if (ChatScreen.sideUsersChat != null)
	    	  CommonUtils.setEdgeGlowColor(context, ChatScreen.sideUsersChat.getListView(), c);
	      if (ChatScreen.galleryGrid != null)
	    	  CommonUtils.setEdgeGlowColor(context, ChatScreen.galleryGrid, c);
	    }
	}

	
	  /**
	   * tokens[3] picks the subcommand, and for the ignore and contact edits tokens[4] is a
	   * profile id turned into a nick by findNameByProfileId. The status and header parsing at the
	   * end runs for every subcommand except ignoreadd, ignoredel and contadd. cont joins every
	   * token with a trailing space and is read only for the header text.
	   */
	  protected void onUserInfo(String[] tokens) {

		// No length check comes first, so an array shorter than four tokens throws here before any
		// branch runs.
		String changed = tokens[3];
		String cont = "";
		for (String st : tokens)
			cont += st+" ";
		
		if (changed.equals("ignoreadd")) {
		      int rnick = CommonUtils.toInt(tokens[4]);
		      String nick = findNameByProfileId(rnick);
		      // The nick joins mutedNicks; the matching entry is restyled
		      // in every user list that shows the nick, and the list redrawn.
		      mutedNicks.add(nick);
		      CommonUtils.showLayoutToast(context, "Némítva: "+nick, R.layout.mytoastred);		  
			  notifyListenerMessage(new StringBuilder("Némítva: [").append(nick).append("]").toString(), Color.RED, ChatScreen.consoleChat);
			  // Every user list is checked, so a nick shown in several rooms is restyled in each.
			  // Null entries are skipped.
			  for (int x = 0; x < userListeners.size(); x++)
			  {
	              ChatListView clw = userListeners.get(x);
	              if (clw != null)
	              {
		              if (clw.findByName(nick) != null)
		              {
		            	  clw.findByName(nick).setUserType(MessageKind.USER_TYPE_BANNED);
		            	  clw.getAdapter().notifyDataSetChanged();
		              }	            	  
	              }
			  }
		}  else
		{
		    // This mirrors ignoreadd: the nick leaves mutedNicks, a green console line is written,
		    // and any listed entry returns to the normal user type.
		    if (changed.equals("ignoredel")) {
		      int rnick = CommonUtils.toInt(tokens[4]);
		      String nick = findNameByProfileId(rnick);
		      mutedNicks.remove(nick);
		      CommonUtils.showLayoutToast(context, "Levéve a némításról: "+nick, R.layout.mytoastred);
			  notifyListenerMessage(new StringBuilder("Levéve a némításról: [").append(nick).append("]").toString(), Color.GREEN, ChatScreen.consoleChat);
			  for (int x = 0; x < userListeners.size(); x++)
			  {
	              ChatListView clw = userListeners.get(x);
	              if (clw != null)
	              {
		              if (clw.findByName(nick) != null)
		              {
						clw.findByName(nick).setUserType(MessageKind.USER_TYPE_NORMAL);
						clw.getAdapter().notifyDataSetChanged();
		              }
	              }
			  }
		} else
		{
			if (changed.equals("contadd")) {
				// nothing to do for contadd
			} else
			{
				// Removing a contact drops the nick from friendNicks and sets any listed entry to
				// the normal user type.
				if (changed.equals("contdel")) {
				      int rnick = CommonUtils.toInt(tokens[4]);
				      String nick = findNameByProfileId(rnick);
				      friendNicks.remove(nick);
				      CommonUtils.showLayoutToast(context, "Levéve a barátlistáról: "+nick);
					  for (int x = 0; x < userListeners.size(); x++)
					  {
			              ChatListView clw = userListeners.get(x);
			              if (clw != null)
			              {
				              if (clw.findByName(nick) != null)
				              {
								clw.findByName(nick).setUserType(MessageKind.USER_TYPE_NORMAL);
								clw.getAdapter().notifyDataSetChanged();
				              }	            	  
			              }
				    }
				} else if (changed.equals("contacts")) {
					// Names sit at every second index from 5. For example, nine tokens add
					// tokens[5] and tokens[7]. With exactly five tokens nothing is added, but the
					// size line is still written.
					if(tokens.length > 4)
					{
						for (int x = 5; x < tokens.length; x+=2) {
							friendNicks.add(tokens[x]);
						}
						notifyListenerMessage("Barátok: "+friendNicks.size(), Color.GREEN, ChatScreen.consoleChat);
					}
				} else if (changed.equals("ignores")) {
					if(tokens.length > 4)
					{
					  // This uses the same stepping as contacts: indexes 5, 7, 9 and onward go
					  // into mutedNicks, and the collection's size is reported afterwards.
					  int c = 5;
				      while (c < tokens.length) {
				    	  mutedNicks.add(tokens[c]);
				        c += 2;
				      }
				      notifyListenerMessage("Némítva: "+mutedNicks.size(), Color.GREEN, ChatScreen.consoleChat);
					}
			    } 
				try
				{
					// This branch is taken only for the own-status packet, where tokens[1] is
					// "userinfo", tokens[2] is "-1" and tokens[3] is "status". Any exception in
					// this block is swallowed, so a short packet can leave the flags partly
					// updated.
					if ((tokens[1].equals("userinfo") && tokens[2].equals("-1") &&  tokens[3].equals("status"))) {
						// status flags start at the second character of tokens[4]
						if ((tokens[4].length() > 6)) {
						  // For a value of twelve or more characters, characters 1 through 11
						  // become flags 1 to 11 in order, and tokens 5 to 7 become the three
						  // arguments.
						  userStatus.statusFlag1 = tokens[4].substring(1, 2);
						  userStatus.statusFlag2 = tokens[4].substring(2, 3);
						  userStatus.statusFlag3 = tokens[4].substring(3, 4);
						  userStatus.statusFlag4 = tokens[4].substring(4, 5);
						  userStatus.statusFlag5 = tokens[4].substring(5, 6);
						  userStatus.statusFlag6 = tokens[4].substring(6, 7);
						  userStatus.statusFlag7 = tokens[4].substring(7, 8);
						  userStatus.statusFlag8 = tokens[4].substring(8, 9);
						  userStatus.statusFlag9 = tokens[4].substring(9, 10);
						  userStatus.statusFlag10 = tokens[4].substring(10, 11);
						  userStatus.statusFlag11 = tokens[4].substring(11, 12);
						  userStatus.statusArg1 = tokens[5];
						  userStatus.statusArg2 = tokens[6];
						  userStatus.statusArg3 = tokens[7];
						}
						else if ((tokens[4].length() == 6)) {
						  userStatus.statusFlag1 = tokens[4].substring(1, 2);
						  userStatus.statusFlag2 = tokens[4].substring(2, 3);
						  userStatus.statusFlag3 = tokens[4].substring(3, 4);
						  userStatus.statusFlag4 = tokens[4].substring(4, 5);
						  userStatus.statusFlag5 = tokens[4].substring(5, 6);
						  userStatus.statusFlag6 = tokens[4].substring(6, 7);
						}
					} else if (tokens[3].equals("userinfo"))
					{
						// The header keeps cont from the first "Jelenleg a" to the end and swaps
						// the known phrase for an underlined HTML heading with a line break. If
						// the marker is absent, indexOf returns -1, substring throws, and the
						// catch leaves headerText unchanged.
						UserInfoLoader.headerText = cont.substring(cont.indexOf("Jelenleg a"), cont.length()).replace("Jelenleg a következő szobákban tartózkodik:", "<u>Szobák, ahol tartózkodik:</u><br> ");
					}				
				} catch (Exception Efx) {}
			}
		 }
		}
	  }

	  /**
	   * tokens[3] selects the reply kind. Each handled kind returns after acting, and for the
	   * friend and ban kinds tokens[5] carries the nick.
	   */
	  protected void handleModerationReply(String roomid, String[] tokens) {

		String changed = tokens[3];
		String cont = "";
		
		if (changed.equals("Aacsuccess")) {
			String nick = tokens[5];
		    CommonUtils.showLayoutToast(context, "Sikerült felvenni a barátlistára őt: "+nick , R.layout.mytoastgreen);
		    // The nick joins friendNicks, and each user list that shows it marks the entry with
		    // the friend user type and redraws.
		    friendNicks.add(nick);
			  for (int x = 0; x < userListeners.size(); x++)
			  {
                  ChatListView clw = userListeners.get(x);
                  if (clw != null)
                  {
	                  if (clw.findByName(nick) != null)
	                  {
	                	  clw.findByName(nick).setUserType(MessageKind.USER_TYPE_FRIEND);
	                	  clw.getAdapter().notifyDataSetChanged();
	                  }	            	  
                  }
			  }
			return;
		}  
		if (changed.equals("Aacfailed")) {
			String nick = tokens[5];
		    CommonUtils.showLayoutToast(context, "Nem engedélyezte a barátlistára való felvételt: "+nick , R.layout.mytoastred);
			return;
		}
		// Tokens from index 3 are concatenated with no separator. The passivity check below
		// therefore matches only when tokens[3] is "Apassivity", tokens[4] is "passivity" and no
		// tokens follow.
		for (int x = 3; x <= tokens.length - 1; x++) {
			cont +=  tokens[x];
		}
		if (cont.equals("Apassivitypassivity")) {
			CommonUtils.showLayoutToast(context, "Írj, vagy bont a szerver!");
			return;
		}
		if (changed.equals("Abansilententerroom")) {
			CommonUtils.showLayoutToast(context, "Nem tudsz ebben a szobában beszélni!" , R.layout.mytoastred);
			return;
		}
		if (changed.equals("Abansilentvege")) {
			String nnick = tokens[5];
			CommonUtils.showLayoutToast(context, "Újra beszélhetsz ebben a szobában: "+nnick, R.layout.mytoastgreen);
			return;
		}
		if (changed.equals("Abanroom")) {
			String who = tokens[5];
			String what = tokens[6]+", "+who;
			// A red line goes to every listener through broadcastMessage. The dialog is posted to
			// handler so it is built on that handler's thread. who and why are locals captured by
			// the runnable.
			broadcastMessage(">>> " + "MODERÁLÁS SZOBÁBÓL: "+what, Color.parseColor("#ff0000"));
			handler.post(new Runnable() {
				public void run() {    						
					CommonUtils.showMessageDialog("Moderálás "+who+" szobából!", "Kirúgtak a szobából: "+who+"!", context);
				}
			});
			return;
		}
		// Here tokens[7] holds the reason, which appears both in the broadcast line and in the
		// dialog body above the nick.
		if (changed.equals("Abannick")) {
			String who = tokens[5];
			String why = tokens[7];
			String what = "MODERÁLÁS ZÁRTRA: "+why+", "+who;
			broadcastMessage(">>> " + what, Color.parseColor("#ff0000"));
			handler.post(new Runnable() {
				public void run() {    						
					CommonUtils.showMessageDialog("Moderálás Nickban!", why+"\n\n"+who, context);
				}
			});
	        return;
		}
		if (changed.equals("Abanzart")) {
			String who = tokens[5];
			String why = tokens[7];
			String what = "MODERÁLÁS ZÁRTRA: "+why+", "+who;
			broadcastMessage(">>> " + what, Color.parseColor("#ff0000"));
			handler.post(new Runnable() {
				public void run() {    						
					CommonUtils.showMessageDialog("Moderálás Zártra!", why+"\n\n"+who, context);
				}
			});
	        return;
		} 
			// For a warning, tokens[4] is the text. It is broadcast in red and then shown in a
			// dialog.
			if (changed.equals("AFigyelmeztetés!")) {
		        String value = tokens[4];
		        String text = "MODERÁTOR FIGYELMEZTETÉS: "+value;
		        broadcastMessage(">>> " + text, Color.parseColor("#ff0000"));
				handler.post(new Runnable() {
					public void run() {    						
						CommonUtils.showMessageDialog("Moderátori figyelmeztetés!", value, context);
					}
				});
			}
	  }

	  /**
	   * tokens[7] is a pipe-separated field; "[|]" splits on a literal pipe, which would otherwise
	   * be regex alternation. Part 1 is the nick and part 2 the room number, so "x|anna|12" yields
	   * anna and 12. A kick is checked first, and only after that does tokens[4] equal to "2" mark
	   * an invite.
	   */
	  protected void handleConferenceEvent(String roomid, final String[] tokens) {

			if (tokens[7].contains("confroominfo.kick"))			
			{				
				String nick = tokens[7].split("[|]")[1];
				String roomnum = tokens[7].split("[|]")[2];
				notifyListenerMessage(new StringBuilder(nick).append(" kidobott a ").append(roomnum).append(" konferenciaszobából!").toString(), Color.parseColor("#ffaa00"), ChatScreen.consoleChat);
				CommonUtils.showLayoutToast(context, new StringBuilder(nick).append(" kidobott a ").append(roomnum).append(" konferenciaszobából!").toString(), R.layout.mytoastred);				
			} else if ((tokens[4].equals("2"))) {
			      // tokens[5] is echoed back in the reply command. Accepting sends "m messages 3
			      // <id> 0 1", while refusing or cancelling sends "m messages 4 <id> 0 1".
			      final String paramspid = tokens[5];
			      final String nickss = tokens[7].split("[|]")[1];
			      final String roomnumm = tokens[7].split("[|]")[2];
					inviteHandler.post(new Runnable() {
						public void run() {
							notifyListenerMessage(new StringBuilder(nickss).append(" meghívott a konferenciaszobába '").append(roomnumm).append(".").toString(), Color.parseColor("#ffaa00"), ChatScreen.consoleChat);
				            AlertDialog.Builder builder = null;
				            // The themed two-argument AlertDialog.Builder constructor needs API
				            // level 11, so older devices get the plain builder.
				            if (Build.VERSION.SDK_INT < 11)
				                builder = new AlertDialog.Builder(context);
				            else
				                builder = new AlertDialog.Builder(context, R.style.AnimatedDialogLR);
					                builder.setIcon(R.drawable.warning)
							                .setTitle("Konferenciaszoba meghívás!")
							                .setMessage(new StringBuilder(nickss).append(" meghívott a következő konferenciaszobába: ").append(roomnumm).append("! Elfogadod?").toString())
							                .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
							                    public void onClick(DialogInterface dialog, int which) {
							                    	  sendCommand("m messages 3 "+paramspid+" 0 1");
							        				  notifyListenerMessage("Elfogadtad.", Color.parseColor("#ffaa00"), ChatScreen.consoleChat);
								                      CommonUtils.showLayoutToast(context, "Elfogadtad!" , R.layout.mytoastgreen);
							                    }
							                })
							                .setNegativeButton("Nem", new DialogInterface.OnClickListener() {
							                    public void onClick(DialogInterface dialog, int which) {
							                    	  sendCommand("m messages 4 "+paramspid+" 0 1");
							        				  notifyListenerMessage("Elutasítottad a felkérést.", Color.parseColor("#ffaa00"), ChatScreen.consoleChat);
							                          CommonUtils.showLayoutToast(context, "Elutasítottad!" , R.layout.mytoastred);
							                    }
							                });
							                // Dismissing with back or by touching outside runs the
							                // cancel listener, which sends the same refusal as the
							                // No button, so an invite never stays unanswered once
							                // the dialog closes.
							                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							                    public void onCancel(DialogInterface d) {
						                    	  sendCommand("m messages 4 "+paramspid+" 0 1");
						        				  notifyListenerMessage("Elutasítottad a felkérést.", Color.parseColor("#ffaa00"), ChatScreen.consoleChat);
						                          CommonUtils.showLayoutToast(context, "Elutasítottad!" , R.layout.mytoastred);
							                    }
							                });
							                builder.show();
							}
					});	 				
				}
	  }

	  /**
	   * Any existing entry for the id is removed first, so a repeated add also writes a deletion
	   * line. Integer.parseInt throws NumberFormatException on a non-numeric id. The room name
	   * serves as both name and title, with zero count and level, through the same six-argument
	   * populate as the compact loader.
	   */
	  protected void addConferenceRoom(String roomid, String roomname) {

			removeConferenceRoom(roomid);
			int outd = Integer.parseInt(roomid);
			roomsById.put(outd, new PeerInfo());
			String cat = roomname;
			roomsById.get(outd).populate(outd, roomname, roomname, 0, 0, true);
			notifyListenerMessage("Konferenciaszoba hozzáadva: "+cat, Color.parseColor("#feae03"), ChatScreen.consoleChat);
	  }

	  protected void removeConferenceRoom(String roomid) {
	        int outd = Integer.parseInt(roomid);
	        if (roomsById.get(outd) != null) 
	        {
	          // The title is looked up while the entry still exists, so the console line can name
	          // the room being removed.
	          String title = findRoomTitle(outd);	        
	          roomsById.remove(outd);
	          notifyListenerMessage("Konferenciaszoba törölve: "+title, Color.parseColor("#feae03"), ChatScreen.consoleChat);
	        }
	  }

	  /**
	   * Ids missing from roomsById are ignored. The count and level strings are converted with
	   * CommonUtils.toInt.
	   */
	  private void updateRoomInfo(String targetNum, String userCount, String lvl)
	  {
		  	PeerInfo gt = roomsById.get(CommonUtils.toInt(targetNum));	
		    if (gt != null) 
		    {
		        gt.setUserCount(CommonUtils.toInt(userCount));
		        gt.setLevel(CommonUtils.toInt(lvl));
		    }  
	  }
	  
	  /**
	   * Only "ichg" packets are handled; tokens[2] is the target id and tokens[4] is "userCount:level",
	   * e.g. "35:2" sets 35 users and level 2. A value without a colon throws.
	   */
	  protected void onRoomChanged(String[] tokens) {
		  if (tokens[0].equals("ichg")) {
			  String userCount = tokens[4].split(":")[0];
			  String lvl = tokens[4].split(":")[1];
			  updateRoomInfo(tokens[2], userCount, lvl);
		  }
	  }	

	  /**
	   * The disturb preference is sent first. The saved room preference then decides the
	   * subscriptions. The stored colour, defaulting to the first palette entry, and the disturb
	   * value feed the stats requests at the end.
	   */
	  protected void autoJoinRooms() {

		  int colorCur = Prefs.getInt2("color", Color.parseColor("#"+ChatConnection.palette[0]));
	      int disturb = Prefs.getInt2("disturb", 0);	
	  	sendRaw("m userinfo disturb "+disturb);
	  	// The first call subscribes from the saved preference and sets roomsAutoJoined; later calls
	  	// resubscribe to the rooms already shown as buttons.
	  	if (!ChatScreen.roomsAutoJoined)
	  	{
  	    	ChatScreen.roomsAutoJoined = true;
		  	String an = Prefs.getString2("rooms", "budap, elősz");
		  	// A value with no comma is one room name, for example "budap" gives one "sub
		  	// rooms/<id>/users", with the id taken from findRoomId.
		  	if (!an.contains(",") && an.trim().length() > 0) {
	  			String room = an.trim();
  			  if (!room.equals("")) {
	    		  	sendRaw("sub rooms/"+findRoomId(room)+"/users"); 
  			  }
		  	}
	    	else if (an.contains(",") && an.replaceAll(",", "").trim().length() > 0){
	    	    // The "*,*" branch returns early, so the status defaults and both stats requests
	    	    // further down are skipped on that path.
	    	    if (an.equals("*,*"))
	    	    {
	    	        // join every room with more than 30, staggered 300 ms apart
	    	        int c = 0;
	    	        for (Map.Entry<Integer, PeerInfo> entry : UserDirectory.roomsById.entrySet()) {
	    	        	PeerInfo peer = entry.getValue();
	    	        	// Each room over 30 users gets its own thread, which only posts a
	    	        	// main-Looper runnable delayed by 300 ms times its position. The third
	    	        	// qualifying room subscribes after 900 ms.
	    	        	if (peer.getUserCount() > 30) {
	    	        	    c++;
	    	        	    final int fc = c;
	    	        	    final PeerInfo ff = peer;
	    	        	    Thread thread = new Thread(new Runnable() {
	    	        	        @Override
	    	        	        public void run() {
	    	        	            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { 
	    	        	                @Override
	    	        	                public void run() {
	    	        	            			sendRaw("sub rooms/"+ff.getId()+"/users");
	    	        	                }
	    	        	            }, 300 * fc );
	    	        	        } 
	    	        	    });     
	    	        	    thread.start(); 
	    	        	}
	    	        }
	    	        return;
	    	    }
	    	   String[] a = an.split(",");
	    		// String.split drops trailing empty parts, so "budap," yields one element and
	    		// lands in the else branch with the toast rather than joining budap.
	    		if (a.length > 1)
	    		{
	    			for (int i = 0; i < a.length; i++) 
	    			{
	    				String room = a[i].trim();
	    				if (!room.equals(""))
	    				{
		    	  		  	sendRaw("sub rooms/"+findRoomId(room)+"/users"); 
	    				}
	    		    }
	    		  }
	    		  else
	    		  {
	  			      CommonUtils.showLayoutToast(context, "Nincs automatikus belépési szoba aktiválva! A beállításokban aktiváld!", R.layout.mytoastred);	  					  
	    		  }
	    	}
	    	else
	    	{
			      CommonUtils.showLayoutToast(context, "Nincs automatikus belépési szoba aktiválva! A beállításokban aktiváld!", R.layout.mytoastred);	  					  
	    	}
	  	} else
	  	{
	  		for (int i = 0; i < ChatScreen.roomButtons.size(); i++)
	  		{
	  			MyButtonPublicPrivate mbpp = ChatScreen.roomButtons.get(i);
	  			String cont = mbpp.getLabel();
	  			// Button labels are slash-separated, with the room id in part 1 and a flag in part
	  			// 2. For example, "x/123/0" resubscribes to rooms/123/users. A label with fewer
	  			// than three parts throws out of this method.
	  			if ((cont.split("/")[2]).equals("0"))
	  				sendRaw("sub rooms/"+cont.split("/")[1]+"/users");
	  		}
	  	}
	  	// An empty second flag means no status has been stored yet, so every flag gets a default
	  	// before the stats requests.
	  	if (userStatus.statusFlag2.equals(""))
	  	{
	          userStatus.statusFlag1 = "1";
	          userStatus.statusFlag2 = "1";
	          userStatus.statusFlag3 = "1";
	          userStatus.statusFlag4 = "1";
	          userStatus.statusFlag5 = "1";
	          userStatus.statusFlag6 = "0";
	          userStatus.statusFlag7 = "1";
	          userStatus.statusFlag8 = "1";
	          userStatus.statusFlag9 = "1";
	          userStatus.statusFlag10 = "1";
	          userStatus.statusFlag11 = "1";
	          userStatus.statusArg1 = "1";
	          userStatus.statusArg2 = "1";
	          userStatus.statusArg3 = "-";
	  	}
	    	    // toHexString of an opaque ARGB colour gives eight digits, and substring(2) drops
	    	    // the alpha. For example, 0xFF3366CC becomes "3366cc". A zero colour skips this
	    	    // request.
	    	    if (colorCur != 0) requestUserStatsFor(Integer.toHexString(colorCur).substring(2), disturb);
	    	    requestUserStats(disturb);
	  }

	  public void loadRoomList(String[] tokens)
	  {
	    try {
	      // Room records are 22 tokens wide, starting at index 3: id at +0, "userCount:level" at +7,
	      // name at +13, title at +17. E.g. 47 tokens hold two records. Only names containing
	      // "room_" are kept. A trailing partial record throws, the catch reports it, and
	      // roomListLoaded stays false.
	      int c = 3;
	      while (c < tokens.length) {
	    	  // Records whose name lacks "room_" are skipped, but c still advances by the full 22
	    	  // tokens.
	    	  if ((tokens[c+13].indexOf("room_") > -1))
	    	  {
				int outd = CommonUtils.toInt(tokens[c]);
				// put replaces any earlier entry for the id with a fresh PeerInfo before it is
				// populated.
				roomsById.put(outd, new PeerInfo());	
				String name = tokens[c+13];
				int userCount = CommonUtils.toInt(tokens[c+7].split(":")[0]);
				int lvl = CommonUtils.toInt(tokens[c+7].split(":")[1]);
				String title = tokens[c+17];
				roomsById.get(outd).populate(outd, name, title, userCount, lvl);
	    	  }
	        c += 22;
	      }
	      roomListLoaded = true;
	    } catch (Exception ex) { notifyListenerMessage("error "+ex.getMessage(), 0, ChatScreen.consoleChat); 
	    }
	  }
	  
	  
	  public void loadRoomListCompact(String[] tokens)
	  {
	    try {
	      // Compact records are 10 tokens wide from index 3: id at +0, user count at +1, and name at
	      // +5, which also serves as the title. E.g. 23 tokens hold two records, at 3 and 13. An
	      // incomplete last record throws, is reported, and roomListLoaded is not set.
	      int c = 3;
	      while (c < tokens.length) {
			int outd = CommonUtils.toInt(tokens[c]);
			roomsById.put(outd, new PeerInfo());
			String name = tokens[c+5];
			int userCount = CommonUtils.toInt(tokens[c+1]);
			String title = tokens[c+5];
			// Compact records carry no level, so level is 0. The extra true argument matches
			// addConferenceRoom, and each record also writes a console line.
			roomsById.get(outd).populate(outd, name, title, userCount, 0, true);	  
    		notifyListenerMessage("Konferenciaszoba hozzáadva: "+title, Color.parseColor("#feae03"), ChatScreen.consoleChat);
					
	        c += 10;
	      }
	      roomListLoaded = true;
	    } catch (Exception ex) { notifyListenerMessage("error "+ex.getMessage(), 0, ChatScreen.consoleChat); 
	    }
	  }	  
	  
	  public void showRoomMessage(final String chatId, final String cont, final int textColor, final int textBColor)
	  {
		  // Posting to handler moves the lookup and the send onto that handler's thread. cont+""
		  // turns a null cont into the text "null".
		  handler.post(new Runnable(){
				public void run() {    						
	    	        String ca = cont+"";
	    	        ChatListView chatListView = findChatRoom(chatId);    	        

	    	        // Zero for either colour selects a default: red text, black background. Only
	    	        // private rooms receive the text.
	    	        if(chatListView != null && chatListView.isPrivateRoom())
	    	        {
	    	        	sendMessage(ca, textColor == 0 ? Color.RED : textColor, textBColor == 0 ? Color.BLACK : textBColor, chatListView);
	    	        }
		}
	  });
	  }	 

	  public void broadcastRoomMessage(final String chatId, final String cont, final int textColor, final int textBColor)
	  {
		  handler.post(new Runnable(){
				public void run() {    						
	   		        String ca = cont+"";
	   		        try
	   		        {
	                  // Every user list whose containsItem(chatId) is true leads to at most one
	                  // send. A chatId listed in three rooms, each with an open public chat,
	                  // therefore gets the text in all three.
	                  for (int x = 0; x < userListeners.size(); x++) {
	      		        ChatListView chatListView =  userListeners.get(x);    		        
	      		        if (chatListView != null)
	      		        {
	    	        		if(chatListView.isUserList())
	    	        		{
	    	        			if(chatListView.containsItem(chatId))
	    	        			{
	        	        	        // The room name is the second slash-separated part of the user
	        	        	        // list's name; the message goes there only if that room is
	        	        	        // open and public. Any exception ends the loop silently.
	        	        	        ChatListView chatListView2 = findChatRoom(chatListView.getRoomName().split("/")[1]);   
	        	        	        if(chatListView2 != null && chatListView2.isPublicRoom())
	        	        	        	sendMessage(ca, textColor == 0 ? Color.RED : textColor, textBColor == 0 ? Color.BLACK : textBColor, chatListView2);
	    	        			}
	    	        		}
	      		        }
	                    }     		
				} catch (Exception Efg){}
		}
	  });
	  }
	  
	  /**
	   * This returns the first chat list whose room name contains chatId as a substring, so "12"
	   * also matches a name containing "123". The order of chatListeners decides which one wins,
	   * and exceptions yield null.
	   */
	  public ChatListView findChatRoom(String chatId)
	  {
	        try { 
	                for (int i= 0; i < chatListeners.size(); i++) {
	                  ChatListView chatListView =  chatListeners.get(i);
	                      if (chatListView != null && chatListView.getRoomName().contains(chatId)  ){
	                           return chatListView;
	                      } 
	                  }
	        } catch (Exception E){}
	        
	        return null;
	  }

	  /**
	   * This is the same substring match as findChatRoom, but over userListeners, with the same
	   * first-match rule and null on exception.
	   */
	  public ChatListView findUserRoom(String chatId)
	  {
	        try { 
	                for (int i= 0; i < userListeners.size(); i++) {
					  ChatListView chatListView =  userListeners.get(i);
	                      if (chatListView != null && chatListView.getRoomName().contains(chatId)  ){
	                           return chatListView;
	                      } 
	                  }
	        } catch (Exception E){}
	        
	        return null;
	  }
	  
	  
	  protected void sendColoredMessage(String message, String color, ChatListView chatListView)
	  {
		    // The colour string carries no "#", for example "ff0000" for red. A string
		    // Color.parseColor rejects throws IllegalArgumentException to the caller.
		    int parsedColor = Color.parseColor("#"+String.valueOf(color));
		    notifyListenerMessage(message, parsedColor, chatListView);
	  }
	  
	  protected void sendMessage(String cont, int textColor, int textBColor, ChatListView chatListView)
	  {
		    // Callers pick the colours, so the zero-to-default substitution happens in
		    // showRoomMessage and broadcastRoomMessage, not here.
		    notifyListenerColoredMessage(cont, textColor, textBColor, chatListView);
	  }
	  

}
