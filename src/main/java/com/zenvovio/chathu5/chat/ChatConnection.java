/*
 * Runs one chat session from login to disconnect. It logs in over HTTP to obtain session ids,
 * opens a TCP socket, seeds two RC4 ciphers from a 64-byte server key, then reads length-prefixed
 * encrypted packets on the calling thread. Each packet is handed to the UI thread and dispatched
 * by its command and path. Handlers update the user and room maps inherited from ChatRoomManager
 * (itemsById, roomsById, friendNicks, mutedNicks) and the views held in chatListeners and
 * userListeners, posting view changes through handler. run() must be the entry point, because
 * connect() creates the socket and cipher state that readLoop() reads. Every disconnect goes
 * through onDisconnected, which either polls for automatic reconnection or asks the user.
 */
package com.zenvovio.chathu5.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.zenvovio.chathu5.ChathuService;
import com.zenvovio.chathu5.ChathuStartActivity;
import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.net.HttpFetcher;
import com.zenvovio.chathu5.net.TextParser;
import com.zenvovio.chathu5.camera.PhotoUploader;
import com.zenvovio.chathu5.chat.crypto.Rc4Cipher;
import com.zenvovio.chathu5.chat.model.PeerInfo;
import com.zenvovio.chathu5.chat.model.UserRecord;
import com.zenvovio.chathu5.items.ChatMessage;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.mybuttons.MyButtonPublicPrivate;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.Logger;
import com.zenvovio.chathu5.util.Prefs;
import com.zenvovio.chathu5.util.TextNormalizer;

import java.io.PrintStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

@SuppressLint("NewApi")
public class ChatConnection extends ChatRoomManager implements Runnable{

	/**
	 * Filled by loadAvatar from the third slash-separated segment of the profile link on the home
	 * page.
	 */
	public static String profileId;
	/**
	 * Built in connect from the login name, the password hash and phpSessionId, and extended with
	 * an HK_ entry when a redirect is followed; loadAvatar sends it too, so it is only meaningful
	 * after connect has set it.
	 */
	public static String cookieHeader;
	/**
	 * The sid hidden-field value scraped from the client page; sent in auth_sid and stored in
	 * Prefs under "sid". An empty value or "0" stops the login before any socket is opened.
	 */
	public static String sessionId;
	/**
	 * Parsed from the first home-page fetch; an empty value means login step 1/3 failed.
	 */
	public static String phpSessionId;

	/**
	 * Set when connect starts; the "sub users" handler subtracts it to report total login time in
	 * milliseconds.
	 */
	private long loginStartTime;

	/**
	 * Start of the current reconnect wait; onDisconnected resets it and the reconnect thread
	 * compares the elapsed time against reconnectDelay.
	 */
	private long lastReconnectCheck = System.currentTimeMillis();

	/**
	 * Milliseconds between automatic reconnect attempts, so at most one attempt is made every 30
	 * seconds.
	 */
	private final int reconnectDelay = 30000;

    /**
     * Refreshed when the delayed greeting in addPrivateRoom fires; this class only writes it.
     */
    public long lastActivityTime = System.currentTimeMillis();

    /**
     * Static, so both connect and the static loadAvatar use the same parser.
     */
    private static TextParser pageParser = new TextParser();

	/**
	 * Only stores the credentials in ChatConfig and the context in the inherited static field; no
	 * network work happens until run() is called.
	 */
	public ChatConnection(String loginName, String password, Context context) {
		super();

		ChatConfig.chatName = loginName;
		ChatConfig.password = password;
		ChatConnection.context = context;

	}

	/**
	 * Clears session state but leaves chatListeners and userListeners in place, unlike
	 * clearAllRooms.
	 */
	public void reset() {
		clearState();

	}

    /**
     * clearState runs first so the user-list views are still in userListeners when their messages
     * are cleared; only then are both lists emptied.
     */
    public void clearAllRooms() {
        clearState();
        chatListeners.clear();
        userListeners.clear();
    }

    /**
     * Returns every flag to its logged-out value; setStopped(false) matters because connect aborts
     * between steps whenever isStopped() is true.
     */
    public void clearState() {
		setBackgroundMessageCount(0);
		setPrivateChatCount(0);

		setLoggedIn(false);
		setConnected(false);
		setStopped(false);
		setRoomListLoaded(false);
		setReconnecting(false);

		// Preference value 1, the default, turns on the join and leave lines that onRoomJoin,
		// onRoomLeave and removeUser print.
		setShowInOut(Prefs.getInt2("inout", 1) == 1);
		// An empty greeting turns off the automatic first message that addPrivateRoom sends in new
		// private chats.
		setGreeting(Prefs.getString2("firstText", "szia"));

		// Closing the socket here makes readFully fail in readLoop, which then ends through its
		// null-read path.
		closeConnection();

        // Only the user-list views are cleared here; the chat views in chatListeners keep their
        // lines.
        for (int i = 0; i < userListeners.size(); i++) {

            ChatListView roomView = userListeners.get(i);
            roomView.clearMessages();
        }

        itemsById.clear();
        roomsById.clear();
        friendNicks.clear();
        mutedNicks.clear();

		System.gc();

	}

	private void startLogin() {

		connect(chatName, password);

	}

	/**
	 * connect blocks through the whole HTTP login and handshake on this thread, then readLoop runs
	 * until isConnected() is false. If connect never reached setConnected(true), the loop
	 * condition fails at once and run returns.
	 */
	@Override
	public void run() {

		startLogin();
		readLoop();
	}

	/**
	 * Synchronized and guarded by isConnected(), so only the first caller after a drop shows the
	 * message and schedules recovery; later calls, and calls made before a connection existed, do
	 * nothing.
	 */
	private synchronized void onDisconnected(String addition) {

		if (isConnected()) {

			// The addition is inserted before the final "!", so readLoop's "(404)!" produces a
			// message ending in "(404)!!".
			showToast("Megszakadt a kapcsolat " +addition +"!");
			broadcastColoredMessage("Megszakadt a kapcsolat " + addition + "!", Color.RED, Color.parseColor("#44ff0000"));
			setConnected(false);
            // Resetting the timer here means the first automatic attempt comes a full
            // reconnectDelay after the drop, not immediately.
            lastReconnectCheck = System.currentTimeMillis();
            handler.post( new Runnable() {

				public void run() {

                    // the rooms shown now are the ones autoJoinRooms joins again after the new login
                    ChatScreen.refreshRoomButtonList();
                    // Preference "reconnect" set to 1 starts a background polling thread; any
                    // other value shows a yes/no dialog instead.
                    if (Prefs.getInt2("reconnect", 0) == 1)
                    {
                        Thread t = new Thread(new Runnable() {

                            // Kept as a field of the anonymous Runnable so the UI-thread callback
                            // below can clear it. It is cleared only when a network is available,
                            // so without one the thread keeps waking and retrying every 30
                            // seconds.
                            boolean running = true;
                            public void run() {
                                while (running) {

                                    try {
                                        // The 5 ms sleep keeps the loop responsive while the time
                                        // check below limits real attempts to one per
                                        // reconnectDelay.
                                        Thread.sleep(5);
                                    } catch(InterruptedException ex){
                                        ex.printStackTrace();
                                    }
                                    if (System.currentTimeMillis() - lastReconnectCheck > reconnectDelay) {
                                        lastReconnectCheck = System.currentTimeMillis();
                                        // An attempt is made only if the session is still down
                                        // when the wait ends; a session restored by other means is
                                        // left alone.
                                        if (!isConnected()) {

                                            Logger.logAll("THREAD RE", "reconnect" );

                                            ((Activity)context).runOnUiThread(new Runnable() {
                                                public void run() {

                                                    // The cast to Activity above means context must be
                                                    // an Activity here. The network check runs on the UI
                                                    // thread, and startChatService is only called when
                                                    // it passes.
                                                    if (CommonUtils.isNetworkAvailable(context)) {
                                                        CommonUtils.showLayoutToast(context, "automatikus újracsatlakozás", R.layout.mytoastgreen);
                                                        broadcastColoredMessage("Automata újracsatlakozás...", -1, Color.parseColor("#00b4ff"));
                                                        ChathuStartActivity.startChatService();
                                                        running = false;
                                                    }


                                                }
                                            });
                                        }
                                    }

                                }
                            }
                        });
                        t.start();


                    } else {

                        // Before Honeycomb the two-argument Builder constructor taking a theme is
                        // unavailable, so the dialog is built without the animated style; both
                        // branches otherwise do the same thing.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            new AlertDialog.Builder(context)
                            .setIcon(R.drawable.warning)
                            .setTitle("Megszakadt a kapcsolat!")
                            .setMessage("Megszakadt a kapcsolat a chat.hu-val! Újra csatlakozol?")
                            .setPositiveButton("igen", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // "igen" restarts the chat service, while the "nem" handler is
                                    // empty, so the dialog simply closes and the session stays
                                    // offline.
                                    ChathuStartActivity.restartChatService();
                                }
                            })
                            .setNegativeButton("nem", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                        } else {
                            new AlertDialog.Builder(context, R.style.AnimatedDialogLR)
                            .setIcon(R.drawable.warning)
                            .setTitle("Megszakadt a kapcsolat!")
                            .setMessage("Megszakadt a kapcsolat a chat.hu-val! Újra csatlakozol?")
                            .setPositiveButton("igen", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ChathuStartActivity.restartChatService();
                                }
                            })
                            .setNegativeButton("nem", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();

                        }

                    }

				}
			});

		}

	}

	// unsigned big-endian 16-bit length prefix
	private int readShort(byte[] s) {
		// Java bytes are signed, so negative values are moved into 0..255 before combining. For
		// example the bytes 0x01 and 0xF4 (-12) become 1 and 244, giving 1*256+244 = 500. Only the
		// first two elements are read.
		int b0 = s[0];
		int b1 = s[1];
		if (b0 <= -1) b0 = 256 + b0;
		if (b1 <= -1) b1 = 256 + b1;

		return b0*256+b1;
	}

	/**
	 * Each iteration blocks in readFully, so the gettime and ping timers are only checked between
	 * packets and may fire late on a quiet connection.
	 */
	private void readLoop() {

		// Starting 60 seconds in the past makes the first gettime go out on the first pass after
		// isLoggedIn() turns true, not 50 seconds later.
		long lastGetTime = System.currentTimeMillis() - 60000;
		long lastPingTime = System.currentTimeMillis();
		long currentTime = System.currentTimeMillis();

		while (isConnected()) {

			if (System.currentTimeMillis() - lastGetTime > 50000) {

				if (isLoggedIn()) {
					lastGetTime = System.currentTimeMillis();
					sendGetTime();

				}
			}

			// This check uses currentTime, which is refreshed only at the end of each iteration,
			// so the ping is timed from when the previous packet finished.
			if (currentTime - lastPingTime > 20000) {

				if (isLoggedIn()) {

					sendPing();
					lastPingTime = currentTime;

				}
			}

			try {
				// Header and body must go through readCipher in the order they arrived, because
				// the RC4 keystream advances with every byte processed; skipping or reordering a
				// process call would garble every later packet.
				byte[] two = readFully(2);
                // A null read means the stream ended. The session is marked offline, the dialog
                // closed and the socket released, and returning ends run().
                if (two == null) {
					onDisconnected("(404)!");
					ChathuService.showNotification("Chat5", "Offline");
					dismissDialog();
					setConnected(false);
					closeConnection();
					return;

                }
				// For example, a decrypted header of 0x00 0x2A means the body is the next 42
				// bytes.
				int remaining = readShort(readCipher.process(two));
				byte[] packet = readFully(remaining);
                if (packet == null) {
					onDisconnected("");
					ChathuService.showNotification("Chat5", "Offline");
					dismissDialog();
					setConnected(false);
					closeConnection();
					return;

                }
				final byte[] message = readCipher.process(packet);
				// parts[0] is the command and parts[1] its path. A packet that splits into a
				// single part throws here, and the outer catch skips it.
				final String[] parts = TextNormalizer.splitLines(message);
				final String command = parts[0];
				final String path = parts[1];

				((Activity)context).runOnUiThread(new Runnable() {
					// Dispatch is posted to the UI thread, so the reader immediately goes back to
					// the socket. Handlers therefore run on the UI thread in arrival order and can
					// touch views directly.
					public void run() {

						try  {

							// auth_ok only marks the login as accepted; data subscriptions were
							// already sent in connect, and their replies arrive as sub and items
							// packets.
							if (command.equals("auth_ok")) {
								notifyListenerMessage("Sikeres belépés: " + ownNick +"!", 0, ChatScreen.consoleChat);
								setLoggedIn(true);

								ChatScreen.sideMenuText.setText(ownNick);

                                ChathuStartActivity.showShareReminder();

							} else if (command.equals("auth_fail")) {

								notifyListenerMessage("Nem tudtam belépni (auth_fail):  " + ownNick, 0, ChatScreen.consoleChat);

								setLoggedIn(false);
								onDisconnected("");
								CommonUtils.dismissProgressDialog();


							} else if (command.equals("time")) {

								// Characters 8–11 of the path are read as hours and minutes, so a
								// value with "1530" at those positions becomes "15:30". A shorter
								// value throws, and the packet is skipped.
								ChatConfig.serverTime =  parts[1].substring(8, 10) +":" + parts[1].substring(10, 12);

							} else if (command.equals("sdeny")) {
								// The path has the form rooms/<id>. parts[2] gives the reason:
								// maxroom and noright each show an alert, and any other reason
								// shows nothing.
								String roomID = path.split("/")[1];
								String roomTitle = getRoomInfo(roomID).title;

								if (parts[2].equals("maxroom")) {

									CommonUtils.showAlertDialog("Túl sok szoba", "Nem tudsz belépni! Túl sok szobában vagy!",
										context);


								} else if (parts[2].equals("noright")) {

									CommonUtils.showAlertDialog("Tiltva vagy", "Nincs jogod belépni a(z) " + roomTitle + " szobába!",
										context);

								}

							}
							else if (command.equals("items")) {

								// The path checks below are separate ifs, not else-ifs, but each
								// one matches a distinct path. The full room list is the first
								// large reply, so it also closes the login progress dialog.
								if (path.equals("rooms")) {


									notifyListenerMessage("Szobák letöltve", 0, ChatScreen.consoleChat);
									ChatConnection.this.dismissDialog();

									loadRoomList(parts);
								}

								if (path.equals("confrooms")) {

									loadRoomListCompact(parts);

								}

								if (path.equals("users")) {

									addUsers(parts);
								}

								// A rooms/<id> items packet is a snapshot of everyone in that room
								// and replaces its user list.
								if (path.startsWith("rooms/")) {

									onRoomUsers(parts);

								}
							}
							else if (command.equals("iadd")) {

								if (path.equals("users")) {

									onUserAdded(parts);
								}

								if (path.equals("private")) {

									addPrivateRoom(parts);


								}

								if (path.startsWith("rooms/")) {

									onRoomJoin(parts);
								}
								if (path.equals("confrooms")) {

									// Only the id in parts[2] and the value in parts[7] are passed
									// on for a new conference room.
									addConferenceRoom(parts[2], parts[7]);

								}
							}
							else if (command.equals("iadds")) {

								if (path.equals("users")) {

									addUsers(parts);

								}

							}
							else if (command.equals("irem")) {

								if (path.equals("users")) {

									removeUser(parts);
								}

								if (path.startsWith("rooms/")) {

									onRoomLeave(parts);
								}

								if (path.equals("confrooms")) {
									removeConferenceRoom(parts[2]);
								}
							}
							else if (command.equals("ichg")) {

								if (path.equals("users")) {

									onUserChanged(parts);

								}

								if (path.equals("rooms")) {

									onRoomChanged(parts);
								}
							}
							else if (command.equals("sub")) {
								// Checks here run on the decoded whole packet, not on path.
								// indexOf(...) > 0 requires the match not to start at position 0.
								String decoded = TextNormalizer.decodeBytes(message);

								if (path.equals("users")) {

									// The users subscription is acknowledged last in the login
									// sequence, so it marks the session logged in and rejoins the
									// rooms currently shown.
									setLoggedIn(true);


									autoJoinRooms();

									notifyListenerMessage("Felhasználók letöltve", 0, ChatScreen.consoleChat);
									showToast("Felhasználók letöltése..");

									notifyListenerMessage("Belépés vége " + (System.currentTimeMillis() - loginStartTime) + " ms", 0, ChatScreen.consoleChat);

								}

								// A subscription whose text names both a room and users is treated
								// as entering that room, which opens its chat and user-list
								// windows.
								if(decoded.indexOf("rooms/")>0 && decoded.indexOf("users")>0) {

									onRoomEntered(decoded);

								}
							}
							else if (command.equals("unsub")) {
								String decoded = TextNormalizer.decodeBytes(message);

								// Leaving a room requires both rooms/ and chat in the text, while
								// any text containing private/ closes a private window.
								if(decoded.indexOf("rooms/")>0 && decoded.indexOf("chat") >0 ) {

									leaveRoom(decoded);

								}

								if(decoded.indexOf("private/")>0) {

									removeRoom(parts);

								}
							}
							else if (command.equals("m")) {

								String decoded = TextNormalizer.decodeBytes(message);

								if ((path.equals("control"))) {

									handleModerationReply(decoded, parts);
								}

								if ((path.equals("messages"))) {

									handleConferenceEvent(decoded, parts);
								}


								if (path.equals("userinfo")) {


									onUserInfo(parts);
								}

								if (path.startsWith("rooms/")) {

									onMessage(decoded, parts);


								}

								// This check looks at the decoded text, not the path, so it runs
								// independently of the path checks above.
								if(decoded.indexOf("private/")>0) {

									onPrivateMessage(parts);
								}

							}
							else if (command.equals("roomtreestate") || command.equals("roomrights")
									) {
								// known commands without handling

							} else {

								// Commands not listed above are echoed to the console so unknown
								// traffic stays visible.
								notifyListenerMessage("Nem lekezelt: " + TextNormalizer.decodeBytes(message).toString(), 0, ChatScreen.consoleChat);

							}

						} catch (Exception ex) {

							// A failing handler loses only its own packet; the read loop is not
							// affected.
							ex.printStackTrace();

						}
					}


				});

			} catch (Exception ex) {

				// Exceptions while reading or decrypting are only printed, and the loop continues
				// with the next read.
				ex.printStackTrace();

			}

			currentTime = System.currentTimeMillis();
		}

	}

    private void showToast(String string) {

        CommonUtils.showWarningToast(context, string);

    }

    private void showToastLayout(String string, int layout) {

        CommonUtils.showLayoutToast(context, string, layout);

    }

	/**
	 * Reads the header text, whose second slash-separated segment is the room id. ".." in that
	 * place marks a private chat (see addPrivateRoom) and gives an empty result. For example,
	 * header "Lobby/12/0/Lobby" with room 12 holding 35 users at level 2 gives "35/2", or "35/?"
	 * when badges are off. No slash gives "", and any failure, such as an unknown id, gives "0/0".
	 */
	public String getRoomStats() {

        String roomStats = "";

        try {

            if (ChatScreen.headText.getText().toString().indexOf("/") > -1) {

                String roomID = ChatScreen.headText.getText().toString().split("/")[1];
                if (roomID.equals("..")) {
                    roomStats = "";
                } else {

                    String userCount = String.valueOf(roomsById.get(CommonUtils.toInt(roomID)).getUserCount());
                    String roomLevel = ChatConfig.showBadge ? String.valueOf(roomsById.get(CommonUtils.toInt(roomID)).getLevel()) : "?";
                    roomStats += userCount + "/" + roomLevel;

                }
            } else {
                roomStats = "";
            }

        } catch (Exception ex) {
            roomStats += 0 + "/" + 0;
        }

        return roomStats;
	}

	/**
	 * parts[1] has the form private/<id>. Views are looked up by "/"+id, without a trailing slash,
	 * and all view work is posted to handler.
	 */
	public void removeRoom(String [] parts) {
		
		final String roomID = parts[1].split("/")[1];
		try {
			
			handler.post( new Runnable() { public void run() {
                final ChatListView roomView = findChatRoom("/" + roomID);
                final ChatListView roomUserView = findUserRoom("/" + roomID);

                if (roomView != null) {

	                // The view is emptied, its listView reference dropped and its container
	                // detached from the upper-left panel, so nothing still points at the closed
	                // chat.
	                roomView.hide();
                    roomView.clearMessages();
                    roomView.listView = null;
                    roomView.hide();
	                ChatScreen.upperLeftPanel.removeView(roomView.getContainer());

                }

                if (roomUserView!=null) {

                    roomUserView.hide();
                    roomUserView.clearMessages();
                    roomUserView.listView = null;
                    roomUserView.hide();
                    ChatScreen.upperRightPanel.removeView(roomUserView.getContainer());

                }


                // The button is animated out first and only removed from the row when the
                // animation ends, so it stays visible while it slides away.
                final Button button = ChatScreen.findButtonContaining("/" + roomID);
				if (button != null) {

                    ChatScreen.privateScroll.scrollTo(button.getLeft() + button.getWidth(), 0);
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.top_to_bottom_room_btn);
                    button.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation) {

                        	handler.post( new Runnable() { public void run() {

                                ((Activity)context).runOnUiThread(new Runnable() {
                                    public void run() {

                                        ChatScreen.privateButtonsRow.removeView(button);

                                        // Once the button is gone, the last remaining room button
                                        // becomes the selection and its chat is shown. A button
                                        // whose text is "log" selects the console chat instead.
                                        MyButtonPublicPrivate lastBtn = (MyButtonPublicPrivate) ChatScreen.getLastRoomButton();

                                        ChatListView listView;

                                        if (lastBtn != null) {

                                            ChatScreen.headText.setText(lastBtn.getLabel().toString());

                                            showButton(lastBtn);
                                            listView = findChatRoom(lastBtn.getLabel().toString());
                                            ChatListView userlistView = findUserRoom(lastBtn.getLabel().toString());
                                            if (lastBtn.getText().toString().equals("log")) listView = ChatScreen.consoleChat;

                                            if (listView != null) setRoomVisible(listView, true);
                                            if (userlistView != null) hideRoomView(userlistView);

                                        }

                                        // Listener entries are dropped only after another room has
                                        // been selected, so no view is left pointing at a removed
                                        // list.
                                        removeRoomWindows("/"+roomID);

                                        // With no room buttons left, the log view is shown.
                                        if (lastBtn == null) ChatScreen.showLogView();

                                    }
                                });

                        	}});

                    	}

                        public void onAnimationRepeat(Animation animation) {

                    	}

                        public void onAnimationStart(Animation animation) {

                    }
                    });

				}		
			}});
						
			
		} catch (Exception ex) {

            ex.printStackTrace();
		}
		
	}

    /**
     * Works like removeRoom but takes the raw argument string: the room id is the part after the
     * first separator, then after its first "/". This variant also updates
     * ChatScreen.selectedRoomButton.
     */
    public void removeRoomFromPath(String args) {

        final String roomID = args.split("\u0154\u20ac")[1].split("/")[1];
        try {

            handler.post( new Runnable() { public void run() {
                final ChatListView roomView = findChatRoom("/" + roomID);
                final ChatListView roomUserView = findUserRoom("/" + roomID);

                if (roomView != null) {
                    roomView.hide();
                    roomView.clearMessages();
                    roomView.listView = null;
                    roomView.hide();
                    ChatScreen.upperLeftPanel.removeView(roomView.getContainer());

                }

                if (roomUserView!=null) {

                    roomUserView.hide();
                    roomUserView.clearMessages();
                    roomUserView.listView = null;
                    roomUserView.hide();
                    ChatScreen.upperRightPanel.removeView(roomUserView.getContainer());

                }


                final Button button = ChatScreen.findButtonContaining("/" + roomID);
                if (button != null) {

                    ChatScreen.privateScroll.scrollTo(button.getLeft() + button.getWidth(), 0);
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.top_to_bottom_room_btn);
                    button.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation) {

                            handler.post( new Runnable() { public void run() {

                                ((Activity)context).runOnUiThread(new Runnable() {
                                    public void run() {

                                        ChatScreen.privateButtonsRow.removeView(button);

                                        MyButtonPublicPrivate lastBtn = (MyButtonPublicPrivate) ChatScreen.getLastRoomButton();

                                        ChatListView listView;

                                        if (lastBtn != null) {

                                            ChatScreen.selectedRoomButton = lastBtn;
                                            ChatScreen.headText.setText(lastBtn.getLabel().toString());

                                            showButton(lastBtn);
                                            listView = findChatRoom(lastBtn.getLabel().toString());
                                            ChatListView userlistView = findUserRoom(lastBtn.getLabel().toString());
                                            if (lastBtn.getText().toString().equals("log")) listView = ChatScreen.consoleChat;

                                            if (listView != null) setRoomVisible(listView, true);
                                            if (userlistView != null) hideRoomView(userlistView);

                                        }

                                        removeRoomWindows("/" + roomID);

                                        if (lastBtn == null)  ChatScreen.showLogView();

                                    }
                                });


                            }});


                        }

                        public void onAnimationRepeat(Animation animation) {

                        }

                        public void onAnimationStart(Animation animation) {

                        }
                    });

                }
            }});


        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }

	/**
	 * The id runs from after "rooms/" to the next "/"; the search for that slash starts one
	 * character in, so the id has at least one character. For example "... rooms/42/chat" gives
	 * "42". Lookups use "/42/" with a trailing slash so that "/4/" cannot match room 42. An
	 * unknown id makes getRoomInfo's result null and the title lookup throws, so the dispatcher
	 * drops the packet.
	 */
	private void leaveRoom(String decoded) {

		final String roomID = decoded.substring(decoded.indexOf("rooms/") + "rooms/".length(), decoded.indexOf("/", decoded.indexOf("rooms/") + "rooms/".length()+1));
		String roomTitle = getRoomInfo(roomID).title;

		showToast("Kiléptél a(z) " + roomTitle + " szobából.");

        notifyListenerMessage("Kiléptél a szobából: " + roomTitle, Color.parseColor("#cc00cc"), ChatScreen.consoleChat);

		try {

			handler.post( new Runnable() {public void run() {
				final ChatListView roomView = findChatRoom("/"+roomID + "/");
                final ChatListView roomUserView = findUserRoom("/" + roomID + "/");


				if (roomView != null) {
                    roomView.clearMessages();
                    roomView.listView = null;
                    roomView.hide();
                    ChatScreen.upperLeftPanel.removeView(roomView.getContainer());

				}

                if (roomUserView!=null) {

                    roomUserView.clearMessages();
                    roomUserView.listView = null;
                    roomUserView.hide();
                    ChatScreen.upperRightPanel.removeView(roomUserView.getContainer());

                }

				final Button button = ChatScreen.findButtonContaining("/"+roomID + "/");
				if (button != null) {

                    ChatScreen.privateScroll.scrollTo(button.getLeft() + button.getWidth(), 0);
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.top_to_bottom_room_btn);
                    button.startAnimation(animation);

                    animation.setAnimationListener(new Animation.AnimationListener() {

                        public void  onAnimationEnd(Animation animation) {


                            handler.post( new Runnable() { public void run() {

                                ((Activity)context).runOnUiThread(new Runnable() {
                                    public void run() {

                                        ChatScreen.privateButtonsRow.removeView(button);

                                        MyButtonPublicPrivate lastBtn = (MyButtonPublicPrivate) ChatScreen.getLastRoomButton();


                                        ChatListView listView;

                                        if (lastBtn != null) {

                                            ChatScreen.selectedRoomButton = lastBtn;
                                            ChatScreen.headText.setText(lastBtn.getLabel().toString());
                                            showButton(lastBtn);


                                            // This inner roomID only exists inside the if block;
                                            // it is rebuilt as "/<id>/" from the new selection's
                                            // label.
                                            String roomID = "/" + lastBtn.getLabel().toString().split("/")[1] +"/";
                                            listView = findChatRoom(roomID);
                                            ChatListView userlistView = findUserRoom(roomID);
                                            if (lastBtn.getLabel().toString().equals("log")) listView = ChatScreen.consoleChat;

                                            if (listView != null) setRoomVisible(listView, true);
                                            if (userlistView != null) hideRoomView(userlistView);

                                        } else {

                                            // With no other room button left, the log toggle is
                                            // selected and the console shown.
                                            showButton(ChatScreen.logToggleButton);
                                            ChatScreen.showLogView();

                                        }

                                        // Here roomID is the outer id of the room being left, not
                                        // the one declared in the if block above.
                                        removeRoomWindows("/"+roomID + "/");

                                        if (lastBtn == null)  ChatScreen.showLogView();


                                    }
                                });

                		        }});
                    		    }

                public void onAnimationRepeat(Animation animation) {

                                    }

                public void onAnimationStart(Animation animation) {

                                					   }
                                					   });

                    	}			
                    }});
                    	}
         catch (Exception ex) {

            }

	}

	/**
	 * Drops every chat and user-list entry whose name contains roomName. Matching is by substring,
	 * so callers pass "/id/" where the trailing slash is needed to keep ids apart. The index is
	 * stepped back after each removal so the element that slides into that slot is still checked.
	 */
	private void removeRoomWindows(String roomName) {

		for (int i = 0; i < chatListeners.size(); i++) {
			ChatListView item = chatListeners.get(i);
			if (item == null)
				continue;
			if (item.getRoomName().indexOf(roomName)>-1) {
				item.setRoomName("");
                item.clearMessages();
				chatListeners.remove(i);
				i--;

			}

		}
		for (int i = 0; i < userListeners.size(); i++) {
			ChatListView item = userListeners.get(i);
			if (item == null)
				continue;
			if (item.getRoomName().indexOf(roomName)>-1) {
				item.setRoomName("");
                item.clearMessages();
				userListeners.remove(i);
				i--;
			}
		}

	}

	/**
	 * parts[5] is the partner's user id and parts[7] has the form private/<withID>. A muted
	 * partner is unsubscribed at once. Otherwise the room key is "name/../withID/userID", for
	 * example "anna/../903/17", and the ".." segment is what getRoomStats treats as private.
	 */
	public void addPrivateRoom(String[] parts) {

		int userID;
		String userName;

        userID = CommonUtils.toInt(parts[5]);
        userName = getName(userID);
        final String withID = parts[7].split("/")[1];

        if (mutedNicks.contains(userName) && userID > -1) {
            ChathuService.connection.sendCommand("unsub private/" + withID);
        } else {

                final String roomKey = userName+"/"+".."+"/"+withID+"/"+userID;

                // An existing window is found by the "name/" prefix, so reopening a chat with the
                // same person reuses the view and only renames it to the new key, whose withID may
                // differ.
                final ChatListView roomView = findChatRoom(userName + "/");
                final MyButtonPublicPrivate button = (MyButtonPublicPrivate) getButton(userName + "/");

		        // The private-chat counter goes up for both new and reopened chats.
		        setPrivateChatCount( getPrivateChatCount() +1 );

		        notifyListenerMessage("Új privát: [" + userName + "] (" + getPrivateChatCount() + ")", 0, ChatScreen.consoleChat);

		        if (roomView == null) {

			        if (Integer.toString(getAge(userID)).equals("0")) {

			        }

			        addRoom(roomKey, Color.rgb(0, 155, 20), "private");


                } else {

                    handler.post( new Runnable() { public void run() {
                        try {
                            // If the header shows this partner, compared by the fourth segment
                            // (the user id), the header is renamed to the new key. A header with
                            // fewer segments throws, which is ignored.
                            if (ChatScreen.headText.getText().toString().split("/")[3].equals(button.getLabel().toString().split("/")[3]))
                                ChatScreen.headText.setText(roomKey);
                        } catch (Exception ex) {

                        }


                        roomView.setRoomName(roomKey);
                        button.setLabel(roomKey);

                    }
                    });

                    sendMessage("*** Visszalépett a privibe [" + userName + "]", Color.parseColor("#ecd329"), Color.parseColor("#44ecb729"), roomView);

		        }

                // The greeting is sent after 700 ms and only when no window existed before
                // (roomView is the captured null). A pending ChatConfig.statusText is sent once
                // and then cleared.
                if (!getGreeting().equals("")) {
                    handler.postDelayed(new Runnable() { public void run() {
                        if (roomView == null) sendPrivateChat(getGreeting(), CommonUtils.toInt(withID));
                        lastActivityTime = System.currentTimeMillis();
                        if (!ChatConfig.statusText.equals("")) {
                            sendPrivateChat(ChatConfig.statusText, CommonUtils.toInt(withID));
                            ChatConfig.statusText = "";
                        }

                    } }, 700);
                }
            }
	}

	/**
	 * parts[2] is the sender id, and the text is rebuilt by joining parts[3] onward with spaces,
	 * each followed by a space, so text that split on line breaks is reassembled.
	 */
	public void onPrivateMessage(String[] parts) {


		int userID, withID;
		String userName, colorHexValue;
		String message = "";

		userID = CommonUtils.toInt(parts[2]);
		userName = getName(userID);
		colorHexValue = getColorHex(userID);

		for (int i = 3; i < parts.length; i ++) {
			message += parts[i] + " ";
		}


		if (userID > -1) {
			withID = CommonUtils.toInt(parts[1].split("/")[1]);
			String privateText;
			if (!message.toLowerCase().startsWith("/me")) {

				privateText = "["+userName+"] " + message;

			}
			else {

				// For "/me waves" the text is "/me waves ", and substring(3) keeps the leading
				// space, giving "**** anna  waves ".
				privateText = "**** " + userName+" "+ (message.length()>3?message.substring(3):"");

			}

			// The two checks below are exact opposites, so exactly one of them sends the line.
			if (message.toLowerCase().startsWith("/me")) {

				sendColoredMessage( privateText, colorHexValue, findChatRoom("/"+withID+"/"));

			}

			if (!message.toLowerCase().startsWith("/me")) {

				sendColoredMessage( privateText, colorHexValue, findChatRoom("/"+withID+"/"));

			}

            // When ChatConfig.enabled is false, messages are counted as background messages and
            // the user is notified unless the sender is the user themself (case-insensitive
            // compare). The separate inherited enabled field chooses between a message
            // notification and an alert notification.
            if (!ChatConfig.enabled) {
                setBackgroundMessageCount(1+getBackgroundMessageCount());
                if (!(userName.toLowerCase()).equals(ownNick.toLowerCase())) {

                    if (enabled) {
                        ChathuService.showMessageNotification(userName, message, String.valueOf(withID), false, false);
                    }
                    else
                    {
                        ChathuService.showAlertNotification(userName, message, String.valueOf(withID));

                    }

                }
            }


		} else if (userID == -1) {

			// A sender id of -1 is a system notice on the private channel, with the kind in
			// parts[3]. The window must exist, because roomView is used without a check, and a
			// missing one throws into the dispatcher.
			final String userUserID = parts[1].split("/")[1];
			final ChatListView roomView = findChatRoom("/"+userUserID + "/");
			final MyButtonPublicPrivate button = (MyButtonPublicPrivate) getButton("/"+userUserID + "/");

			if (parts[3].equals("bye")) {

				sendMessage("*** Befejezte a beszélgetést [" + roomView.getRoomName().split("/")[0] + "]", Color.parseColor("#ee0000"), Color.parseColor("#22ff0000"), roomView);


				handler.post( new Runnable() { public void run() {
					if (button != null) {
                        // -1 is set as the button's count only when that conversation is not the
                        // one in the header.
                        if (!ChatScreen.headText.getText().toString().split("/")[0].equals(roomView.getRoomName().split("/")[0])) button.setPrivateCount(-1);
					}
				}});

			}

			if (parts[3].equals("donotdisturb")) {

				sendMessage("*** Ne zavarj módban van [" + roomView.getRoomName().split("/")[0]+ "]", Color.parseColor("#990000"), Color.parseColor("#eecc0000"), roomView);

			}

		}

		//Room beszélgetés jelzése gombon
        if (!(ChatScreen.headText.getText().toString().split("/")[0]).equals(userName)) {

	        // Raises the unread count on the sender's button unless that conversation is in the
	        // header; this also runs for the -1 notices, using whatever name getName(-1) returns.
	        MyButtonPublicPrivate button = (MyButtonPublicPrivate) getButton(userName);
			if (button != null) {
                button.setPrivateCount(1 + button.getPrivateCount());
			}
        }


	}

	/**
	 * parts[1] has the form rooms/<id> and parts[2] is the joining user's id. The bar colour
	 * follows the user's group 0–3 and is 0 for any other group. The name colour follows gender
	 * and is 0 when unknown, which addUserToList turns into cyan.
	 */
	public void onRoomJoin(String[] parts) {

		String roomID = parts[1].split("/")[1];

        UserRecord user = getUser(CommonUtils.toInt(parts[2]));

		String userName = user.getName();
        String gender = user.getGender();
        int level = user.getGroup();
        byte age = user.getAge();
        boolean marked = user.isMarked();
        String nickAndTitle = userName;

        int barColor = 0;
        if (level == 0) barColor = Color.rgb(153, 189, 226);
        if (level == 1) barColor =  Color.rgb(238, 238, 238);
        if (level == 2) barColor =  Color.rgb(134, 169, 205);
        if (level == 3) barColor =  Color.rgb(184, 179, 150);

        int color = 0;
        if (gender.equals("female")) color = Color.rgb(255, 0, 0);
        if (gender.equals("male")) color = Color.parseColor("#00b4ff");
        if (gender.equals("secret")) color = Color.rgb(155, 155, 155);

		final ChatListView roomView = findChatRoom("/"+roomID + "/");
		if (roomView != null)
		{

            // The join line only appears when join and leave lines are turned on.
            if (isShowInOut()) sendMessage("**** Belépett a szobába [" + nickAndTitle + "]", Color.parseColor("#fff39c"), Color.parseColor("#22dedede"), roomView);


		}
		final ChatListView roomuserView = findUserRoom("/"+roomID + "/");

		// A user listed both as a friend and as muted is shown as a friend, because that check
		// comes first.
		ChatMessage.MessageKind userType = ChatMessage.MessageKind.USER_TYPE_NORMAL;
        if (friendNicks.contains(userName)) userType = ChatMessage.MessageKind.USER_TYPE_FRIEND;
        else if (mutedNicks.contains(userName)) userType = ChatMessage.MessageKind.USER_TYPE_BANNED;

		if (roomuserView != null) {

			// System.nanoTime gives the join order that the login-time sort in showRoomUsers uses.
			addUserToList(userName, color, findUserRoom("/"+roomID + "/"), barColor,  age, gender, marked, userType, System.nanoTime());


		}

        //Szobák létszáma
        handler.postDelayed(new Runnable() {
            // After 600 ms the header subtitle is refreshed with the room's user count from
            // getRoomStats.
            public void run() {
                ChatScreen.subtitleText.setText(Html.fromHtml(" <b>" + getRoomStats() + "</b> "));
            }
        }, 600);


	}

	/**
	 * Short packets of fewer than five parts carry the user id in parts[2] and longer ones in
	 * parts[5]. Names equal to "-unknown-" neither print a line nor touch the user list.
	 */
	public void onRoomLeave(String[] parts) {

		String roomID = parts[1].split("/")[1];

        String userName;
        int id = parts.length <5 ?  CommonUtils.toInt(parts[2]) : CommonUtils.toInt(parts[5]);
        userName = getName(id);

		final ChatListView roomView = findChatRoom("/"+roomID + "/");

		if (roomView != null) {

            if (isShowInOut() && !userName.equals("-unknown-")) {

                sendMessage("**** Kilépett a szobából [" + userName + "] ", Color.parseColor("#cec480"), Color.parseColor("#22efefef"), roomView);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ChatScreen.subtitleText.setText(Html.fromHtml(" <b>" + getRoomStats() + "</b> "));
                    }
                }, 600);

            }


		}

		final ChatListView roomuserView = findUserRoom("/"+roomID + "/");
        if (roomuserView != null && !userName.equals("-unknown-")) {

            removeUserFromList(userName, roomuserView);

        }

	}

	/**
	 * Entries are four parts wide starting at index 3, and only the first part of each, the user
	 * id, is read; for example 11 parts give ids at 3 and 7. The whole list is replaced through
	 * showRoomUsers, and any failure only logs "error getwhoisinroom".
	 */
	public void onRoomUsers(String[] parts) {

        try {

            String name;
            String roomID;
            int color;
            String gender;
            int level;
            byte age;
            boolean marked;

            int barColor;
            ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

            roomID = parts[1].split("/")[1];

            final ChatListView userroomView = findUserRoom("/"+roomID + "/");


            for (int i = 3; i < parts.length; i +=4) {

                UserRecord user = getUser(CommonUtils.toInt(parts[i]));

                name = user.getName();
                gender = user.getGender();
                level = user.getGroup();
                age = user.getAge();
                marked = user.isMarked();

                barColor = 0;
                if (level == 0) barColor = Color.rgb(153, 189, 226);
                if (level == 1) barColor =  Color.rgb(238, 238, 238);
                if (level == 2) barColor =  Color.rgb(134, 169, 205);
                if (level == 3) barColor =  Color.rgb(184, 179, 150);

                color = 0;
                if (gender.equals("female")) color = Color.rgb(255, 0, 0);
                if (gender.equals("male")) color = Color.parseColor("#00b4ff");
                if (gender.equals("secret")) color = Color.rgb(155, 155, 155);

                ChatMessage.MessageKind type = ChatMessage.MessageKind.USER_TYPE_NORMAL;
                if (friendNicks.contains(name)) type = ChatMessage.MessageKind.USER_TYPE_FRIEND;
                else if (mutedNicks.contains(name)) type = ChatMessage.MessageKind.USER_TYPE_BANNED;

                messages.add(new ChatMessage(name, color, barColor, age, gender, marked, type, System.nanoTime()));

            }

            if (userroomView != null) {

                showRoomUsers(userroomView, messages);

            }


        } catch (Exception ex) {

            notifyListenerMessage("error getwhoisinroom", 0, ChatScreen.consoleChat);

        }


	}

	/**
	 * parts[2] is the user id and parts[3] the changed field: "c" stores a new colour hex from
	 * parts[4], "d" a new group from parts[4]. Other field codes, and unknown users, which throw
	 * and are swallowed, change nothing.
	 */
	public void onUserChanged(String[] parts) {

        try {

            final int remoteID = CommonUtils.toInt(parts[2]);
            String fieldType = parts[3];

            final UserRecord user = itemsById.get(remoteID);

            if (fieldType.equals("c"))
            {
                user.setColorHex(parts[4]);

            }
            else if (fieldType.equals("d"))
            {
                final int group = CommonUtils.toInt(parts[4]);

                // Same group-to-bar-colour mapping as onRoomJoin; an unrecognised group gives 0.
                final int color = group == 3 ? Color.rgb(184, 179, 150)
                        : group == 2 ? Color.rgb(134, 169, 205)
                        : group == 1 ? Color.rgb(238, 238, 238)
                        : group == 0 ? Color.rgb(153, 189, 226) : 0;

                handler.post( new Runnable() { public void run() {
                    try {
                        ChatScreen.updateChatUnread(itemsById.get(remoteID).getName(), color);
                    } catch (Exception ex) {

                    }

				}});

                // The group is stored after the UI update has been posted; the posted code looks
                // the user up again by id when it runs.
                user.setGroup(Integer.valueOf(group));
            }

        } catch (Exception ex) {

        }



	}

	/**
	 * parts[2] of "-1" marks a system or history line; any other value is a user id whose text is
	 * in parts[3] and is formatted like private messages, including the "/me" form.
	 */
	public void onMessage(String message, String[] parts) {

        try {

            if (!parts[2].equals("-1")) {

                UserRecord user = getUser(CommonUtils.toInt(parts[2]));

                String userName = user.getName();
                String colorHexValue = user.getColorHex();

                String chatLine = parts[3];

                String roomID = parts[1].split("/")[1];
                String roomTitle = getRoomInfo(roomID).name;

                String selectedRecipient;
                if (!chatLine.toLowerCase().startsWith("/me")) {

                    selectedRecipient = "[" + userName + "] " + chatLine;

                } else {
                    selectedRecipient = "**** " + userName + " " + (chatLine.length() > 3 ? chatLine.substring(3) : "");
                }

                // Lines from muted users are dropped, though the debug line counter below still
                // counts them.
                if (!mutedNicks.contains(userName)) {

                    sendColoredMessage(selectedRecipient, colorHexValue, findChatRoom("/" + roomID + "/"));

                }

                // Per-room line counters on buttons are only kept in debug mode. The button is
                // found by the room name with "room_" removed, and a missing button throws into
                // the catch below.
                if (ChatConfig.debugMode) {
                    if (!ChatScreen.headText.getText().toString().split("/")[0].equals(roomTitle.replace("room_", ""))) {

                        MyButtonPublicPrivate button = (MyButtonPublicPrivate) getButton(roomTitle.replace("room_", ""));
                        button.setLineCount(button.getLineCount() + 1);

                    }
                }

            } else {

                String message2 = parts[3];
                String roomID = parts[1].split("/")[1];
                String roomTitle = getRoomInfo(roomID).name;

                String color = "fff39c";
                String roomName;
                // A line containing "&P&" is formatted: its colour is the six characters after
                // "&S", and its text starts at character 17 with the marker sequences replaced by
                // spaces. The nick between the first "[" and "]" is checked so history from muted
                // users is skipped.
                if (message2.indexOf("&P&") > -1) {

                    int selectStart = message2.indexOf("&S");
                    color = message2.substring(selectStart + 2, selectStart + 8);

                    roomName = ("ELŐZMÉNY " + message2.substring(17).replaceAll("&P&_", " ").replaceAll("&_&B", " ").replaceAll("\n", ""));
                    String userName = roomName.split("\\[")[1].split("\\]")[0];
                    if (mutedNicks.contains(userName)) {
                        return;
                    }
                } else {
	                roomName = message2;
                }

                // Lines starting with "moderator" have the listed markup sequences removed before
                // display.
                if(message2.startsWith("moderator")) {
                    roomName = roomName.replaceAll("&U'", "").replaceAll("&C&SFF0000", "").replaceAll("&C&SFFFF00", "")
                            .replaceAll("&C&B&S0066", "");
                }

                sendColoredMessage(roomName, color, findChatRoom("/" + roomID + "/"));

                if (ChatConfig.debugMode) {
                    if (!ChatScreen.headText.getText().toString().split("/")[0].equals(roomTitle.replace("room_", ""))) {

                        MyButtonPublicPrivate button = (MyButtonPublicPrivate) getButton(roomTitle.replace("room_", ""));
                        button.setLineCount(button.getLineCount() + 1);
                    }

                }


            }

        } catch (Exception ex) {

            ex.printStackTrace();

        }

	}

    /**
     * Shows a progress dialog through handler; dismissDialog below closes it the same way.
     */
    private void showAlert(final String string, final String message) {

        handler.post(new Runnable() { public void run() {

            CommonUtils.showProgressDialog(string, message, context);

        } });

    }

    private void dismissDialog() {

        handler.post(new Runnable() { public void run() {

            CommonUtils.dismissProgressDialog();

        } });

    }


    /**
     * Runs on the calling thread and blocks throughout. Step 1 fetches the home page for the PHP
     * session id, step 2 posts the login form, and step 3 walks the client pages to scrape the
     * sid. The socket is then opened, the key is read and the subscriptions are sent. isStopped()
     * is checked between steps so a stop request ends the login early.
     */
    private void connect(final String loginName, String password) {
		// With an ad blocker detected, nothing connects, so readLoop's loop condition fails and
		// run returns.
		if (CommonUtils.hasAdBlocker()) {	

            CommonUtils.showLayoutToast(context, "adBlockerRunning! :(", R.layout.mytoastred);
			
		} else {

			loginStartTime = System.currentTimeMillis();

			notifyListenerMessage("Belépés kezdete", 0, ChatScreen.consoleChat);

			ChatConfig.serverTime = "";

			// Cached users, rooms and nick lists are emptied so the coming subscriptions rebuild
			// them from scratch.
			itemsById.clear();
			roomsById.clear();
			friendNicks.clear();
			mutedNicks.clear();
			
			ChatConfig.chatName = loginName;

			try {

                // The login name may arrive URL-encoded; the decoded form becomes ownNick for
                // display and comparisons. If decoding fails, the app exits.
                ownNick = URLDecoder.decode(loginName, "UTF-8");

            } catch (Exception ex) {

                ex.printStackTrace();

                ChathuStartActivity.exitApp();

                return;
			}

			// An existing session is logged out before a new one is started.
			if (isLoggedIn()) {

				logout();
			}

            String host = "http://chat.hu/";

            showAlert("", "Bejelentkezés: " + ownNick + "...");

			String str = HttpFetcher.getWithHeaders(host, "http://chat.hu", null);

			phpSessionId = pageParser.getSessionId(str);

            String url, data, referer;

            notifyListenerMessage("Bejelentkezés: " + ownNick, 0, ChatScreen.consoleChat);

			if (!phpSessionId.equals("")) {

				notifyListenerMessage("1/3 OK", 0, ChatScreen.consoleChat);
				if (!isStopped()) {

                    url = "http://chat.hu/belepes";
                    referer = "http://chat.hu/";

                    // The same MD5 hash of the password goes both into the cookie and into the
                    // form.
                    String pass = CommonUtils.md5(password);

                    // A fixed cookie string with the login name, the password hash and the PHP
                    // session id inserted; every later request in this login, and loadAvatar,
                    // sends it.
                    cookieHeader = "WACID=1285344993000A10215523; __utma=98928716.1419941883.1285344994.1301996924.1302005395.152; " +
                            "__utmz=98928716.1290781818.34.2.utmcsr=freemail.hu|utmccn=(referral)|utmcmd=referral|utmcct=/mail/main.fm; " +
                            "goAc_id409810=1287345446168-2; GAME_KUPONVILAG=1; GAME_KUPONVILAG3=1; GAME_TRADENET=1; GAME_WS3=1; " +
                            "GAME_NEON=1; GAME_HVSZ=1; _username="+ loginName + "; _hash=" + pass + "; __utmc=98928716; " +
                            "PHPSESSID=" + phpSessionId + "; __utmb=98928716.45.10.1302005395";


                    String username = "username=" + loginName + "&remember=1&password=" + pass;

                    String agename = "username=" + loginName + "&sex=0&age=20";
                    // An empty password switches to the form without a password, with fixed sex
                    // and age values; otherwise the login form with the hash is posted.
                    data = password.trim().equals("") ? agename : username;

					str = HttpFetcher.post(url, data, null, referer, cookieHeader);

					// The response text is searched for fixed fragments. The first two failures
					// post an error dialog and end the login. Text without " rendben." also shows
					// an error, but step 3 is still attempted.
					if (str.indexOf("s felhaszn") > -1) {

						handler.post( new Runnable() { public void run() {

							notifyListenerMessage("Hibás felhasználónév! 2/3 hiba! " + loginName, Color.rgb(255, 0, 0), ChatScreen.consoleChat);
                            CommonUtils.showAlertDialog("", "Hibás felhasználónév!", context);
							ChatConnection.this.dismissDialog();

						}});
					}
					else if (str.indexOf(" foglalt") > -1) {

						handler.post( new Runnable() { public void run() {

							notifyListenerMessage("Hibás felhasználónév, a név foglalt! 2/3 hiba! " + loginName, Color.rgb(255, 0, 0), ChatScreen.consoleChat);
                            CommonUtils.showAlertDialog("", "Hibás felhasználónév, a név foglalt!!", context);
							ChatConnection.this.dismissDialog();

						}});
					} else {

						if (str.indexOf(" rendben.")>-1)
						{
							notifyListenerMessage("2/3 OK", 0, ChatScreen.consoleChat);

						}	else {

							handler.post( new Runnable() { public void run() {

								notifyListenerMessage("Hibás felhasználónév? 2/3 hiba! " + loginName, Color.rgb(255, 0, 0), ChatScreen.consoleChat);
                                CommonUtils.showAlertDialog("", "Valami gond van, nem tudok belépni!", context);
								ChatConnection.this.dismissDialog();

							}});

						}
					
						if (!isStopped()) {

                            // The client pages are requested in this order with these referers;
                            // only the last response is kept.
                            HttpFetcher.getWithHeaders("http://chat.hu/", "http://chat.hu", cookieHeader);
                            HttpFetcher.getWithHeaders("http://chat.hu/client_start", null, cookieHeader);
                            HttpFetcher.getWithHeaders("http://chat.hu/Client/init?site=chat", "http://chat.hu/client_start", cookieHeader);
                            HttpFetcher.getWithHeaders("http://chat.hu/Client/frame", "http://chat.hu/client_start", cookieHeader);

							String str5 = HttpFetcher.getWithHeaders("http://chat.hu/Client/java", "http://chat.hu/frame", cookieHeader);

							String nextLocation;
							try {
								// A "location:" header found after position 0 is followed once.
								// The cookie then gets "HK_" plus the path after "Form/" set to 1,
								// and the page sequence is repeated to reach the real client page.
								if (str5.toLowerCase().indexOf("location:")>0) {

									nextLocation = (pageParser.getLocation(str5));

									notifyListenerMessage("Reklám link feldolgozva...", Color.rgb(0, 200, 0), ChatScreen.consoleChat);
									str5 = HttpFetcher.getWithHeaders(nextLocation, "http://chat.hu/Client/java", cookieHeader);

									cookieHeader += "; HK_" + nextLocation.replace("http://chat.hu/Form/", "") + "=1; ";

									HttpFetcher.getWithHeaders("http://chat.hu/", "http://chat.hu", cookieHeader);
									HttpFetcher.getWithHeaders("http://chat.hu/client_start", null, cookieHeader);
									HttpFetcher.getWithHeaders("http://chat.hu/Client/init?site=chat", "http://chat.hu/client_start", cookieHeader);
									HttpFetcher.getWithHeaders("http://chat.hu/Client/frame", "http://chat.hu/client_start", cookieHeader);

									str5 = HttpFetcher.getWithHeaders("http://chat.hu/Client/java", "http://chat.hu/frame", cookieHeader);

								}
							} catch (Exception ex) {

								notifyListenerMessage("EXCEPTION " + ex, Color.rgb(0, 200, 0), ChatScreen.consoleChat);

							}

							// The sid is the value attribute of the hidden field named sid; an
							// empty result means step 3 failed.
							sessionId = pageParser.extractBetween(str5, "name=\"sid\" value=\"", "\"", 0);

							if (!sessionId.equals("")) {
								notifyListenerMessage("3/3 OK", 0, ChatScreen.consoleChat);

    								if (!isStopped() && !sessionId.equals("0")) {

                                            try {

                                                // Host and port can be overridden with system
                                                // properties, with built-in defaults.
                                                socket = new Socket(System.getProperty("chathu.socket.host", "217.65.97.41"), Integer.getInteger("chathu.socket.port", 4000));
                                                reader = socket.getInputStream();
                                                writer = new PrintStream(socket.getOutputStream(), true);

                                                setConnected(true);
                                                ChathuService.showNotification("Chat5", "Online");

                                                notifyListenerMessage("TCP OK", 0, ChatScreen.consoleChat);

                                                // The reconnecting flag is true only for logins with
                                                // a password.
                                                if (password.trim().equals(""))
                                                {
                                                    setReconnecting(false);

                                                } else {
                                                    setReconnecting(true);

                                                }

                                            } catch (Exception ex) {

                                                // A socket failure is only logged; the key read
                                                // below still runs without the connected flag set.
                                                notifyListenerMessage("TCP ERR", 0, ChatScreen.consoleChat);
                                            }


                                            // The server first sends 64 raw bytes. Both ciphers
                                            // are seeded with them but kept as separate instances,
                                            // because the read and write streams each advance
                                            // their own keystream.
                                            byte[] key = readFully(64);
                                            if (key == null) {
                                                onDisconnected("505");

                                                dismissDialog();
                                                setConnected(false);


                                                closeConnection();

                                            } else if (key.length != 64) {

                                                notifyListenerMessage("Nem tudok belépni! Error 64 byte", Color.rgb(255, 0, 0), ChatScreen.consoleChat);

                                            } else {
                                                notifyListenerMessage("KEY: " + key.length, 0, ChatScreen.consoleChat);

                                                readCipher = new Rc4Cipher(key);
                                                cipher = new Rc4Cipher(key);

                                                // handshake tag 0x12345678
                                                writeEncrypted(new byte[] {18, 52, 86, 120});
                                                // Fixed client identification fields sent as the
                                                // first command after the handshake tag.
                                                sendArgs(new String[] {
                                                        "ver",
                                                        "v20111111",
                                                        "Sun Microsystems Inc.",
                                                        "1.6.0",
                                                        "Windows XP",
                                                        "5.0" });
                                                // Authenticates with the scraped sid and a login URL
                                                // that carries both session ids.
                                                sendArgs(new String[] {
                                                        "auth_sid",
                                                        sessionId,
                                                        "chat",
                                                        "http://chat.hu/javalogin/login.php?act=java&sessionid=" + phpSessionId  +"&sid="+ sessionId +"&pictures=1&site=chat"});

        									    notifyListenerMessage("Belépés a szerverre...", 0, ChatScreen.consoleChat);


                                                // loadAvatar runs on its own thread and needs
                                                // cookieHeader, which is already set at this point.
                                                loadAvatar();

                                                PhotoUploader.selectGalleryAlbum();

        									    notifyListenerMessage("Avatar lekérése...", 0, ChatScreen.consoleChat);

                                                notifyListenerMessage("Galéria lekérése...", 0, ChatScreen.consoleChat);

        								        try {
        								
        									        // Pauses 800 ms after authentication before
        									        // subscribing; an interrupt just ends the pause
        									        // early.
        									        Thread.sleep(800);
        										
        								        } catch (InterruptedException ex) {
        			
        								        }

        	                                    // Subscriptions go out in this order and end with
        	                                    // initend. Their replies arrive through readLoop,
        	                                    // where the reply to "sub users" completes the login
        	                                    // and triggers autoJoinRooms.
        	                                    sendArgs(new String[] {"gettime"});
        	                                    sendArgs(new String[] {"sub", "userinfo"});
        	                                    sendArgs(new String[] {"sub", "rooms"});
        					                    sendArgs(new String[] {"sub", "confrooms"});
        	                			        sendArgs(new String[] {"gettreestate"});
        	                                    sendArgs(new String[] {"roomrights", "rooms"});
        					                    sendArgs(new String[] {"sub", "users"});
        					                    sendArgs(new String[] {"sub", "private"});
        					                    sendArgs(new String[] {"autosubrooms"});
        						                sendArgs(new String[] {"sub", "messages"});
        					                    sendArgs(new String[] {"initend"});

        	                                    // The sid is stored only after the full subscription
        	                                    // sequence has been written.
        	                                    Prefs.putString("sid", sessionId);
                                            }
    								
    								}


                            } else {
                                notifyListenerMessage("Nem tudok belépni! 3/3 hiba! ", Color.rgb(255, 0, 0), ChatScreen.consoleChat);
                            }
                        }

                    }

                }

            }  else {

                // onDisconnected does nothing here unless a connection was already marked up.
                notifyListenerMessage("Nem tudok belépni! 1/3 hiba! ", Color.rgb(255, 0, 0), ChatScreen.consoleChat);
                onDisconnected("");
            }
				
	
		}
	}

    /**
     * Runs on a new thread. The home page's username link gives the profile id (for "/user/12345"
     * the third segment is "12345"), and the profile page gives the avatar link. The two default
     * avatar paths show the bundled image and set PhotoUploader.busy to false; any other link is
     * downloaded and shown at 130x130 with busy set to true. On any exception busy is reset to
     * false.
     */
    public static void loadAvatar() {

        new Thread(new Runnable() { public void run() {

            String str;
            String url;
            String referer;

            try {

                url = "http://chat.hu/";
                referer = "http://chat.hu/";

                str = HttpFetcher.getWithHeaders(url, referer, cookieHeader);
                profileId = pageParser.extractBetween(str, "slot_infobox_username\"><a href=\"", "\"", 0).split("/")[2];
                url = "http://chat.hu/user/" + profileId;

                str = HttpFetcher.getWithHeaders(url, referer, cookieHeader);
                String avatarlink = pageParser.extractBetween(str, ":chatTools.showImageWindow('", "'", 0);
                if (avatarlink.equals("/images/avatars/avatar-male.jpg") || avatarlink.equals("/images/avatars/avatar-female.jpg")) {

                    handler.post(new Runnable() { public void run() {

                        ChatScreen.showLogoBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_male));
                        PhotoUploader.busy = false;

                	}});


                } else {

                    final Bitmap bitmap = CommonUtils.downloadBitmap(avatarlink);

                    if(bitmap != null) {
                        handler.post(new Runnable() { public void run() {

                            ChatScreen.showLogoBitmap(Bitmap.createScaledBitmap(bitmap, 130, 130, true));
                            PhotoUploader.busy = true;

                	}});

                    }


                }

            } catch (Exception ex) {

                ex.printStackTrace();
                PhotoUploader.busy = false;

            }

    	}}).start();

    }

    //sort UserList
    private void showRoomUsers(final ChatListView roomView, final ArrayList<ChatMessage> messages) {

        // Sort preference 1 orders users alphabetically; any other value orders them by the
        // nanoTime recorded at join.
        final int userSort = Prefs.getSavedInt("sort", context);

        handler.post(new Runnable() { public void run() {

            if (roomView != null) {

                roomView.setMessages(messages);

                if (userSort == 1) {
                    roomView.rebuildAdapter(ChatMessage.SortOrder.SORT_ABC);
                } else {
                    roomView.rebuildAdapter(ChatMessage.SortOrder.SORT_LOGINTIME);
                }
            }

            // The side panel only switches to this adapter when the view is visible. Scroll
            // position is kept by saving the list state before the adapter change and restoring it
            // afterwards.
            if (roomView.isVisible())
            {
                Parcelable state = ChatScreen.sideUsersChat.getListView().onSaveInstanceState();
                ChatScreen.sideUsersChat.getListView().setAdapter(roomView.getAdapter());
                ChatScreen.sideUsersChat.getListView().onRestoreInstanceState(state);

            }

        }});

    }

    //add user to userList
    private void addUserToList(final String name, final int color, final ChatListView roomView, final int highlightColor, final int age, final String gender, final boolean vip, final ChatMessage.MessageKind userType, final long loginTime ) {

        // A colour of 0, the unknown-gender case, is drawn as cyan, and the adapter is notified so
        // the new row appears.
        handler.post(new Runnable() { public void run() {

            if (roomView != null) {
                roomView.addFullMessage(name, (color == 0 ? Color.CYAN : color), highlightColor, Integer.valueOf(age), gender, vip, userType, loginTime);
                roomView.getAdapter().notifyDataSetChanged();
            }

            if (roomView.isVisible())
            {
                Parcelable state = ChatScreen.sideUsersChat.getListView().onSaveInstanceState();
                ChatScreen.sideUsersChat.getListView().setAdapter(roomView.getAdapter());
                ChatScreen.sideUsersChat.getListView().onRestoreInstanceState(state);
            }


        }});

    }

    //remove user from userList
    private void removeUserFromList(final String name, final ChatListView roomView) {

        // Removal is by name, and the side panel is refreshed only if this list is showing.
        handler.post(new Runnable() { public void run() {

            roomView.removeItem(name);

            if (roomView.isVisible())
            {
                Parcelable state = ChatScreen.sideUsersChat.getListView().onSaveInstanceState();
                ChatScreen.sideUsersChat.getListView().setAdapter(roomView.getAdapter());
                ChatScreen.sideUsersChat.getListView().onRestoreInstanceState(state);

            }

        }});

    }



    /**
     * Callers use the result directly, so a room id missing from roomsById makes them throw.
     */
    public PeerInfo getRoomInfo(String roomID) {

        return roomsById.get(CommonUtils.toInt(roomID));


	}

	/**
	 * This method, getRoomFlags and getRoomIds all walk roomsById the same way. Their arrays line
	 * up by index as long as the map does not change between the calls. Each path has the form
	 * "title/id/userCount/level".
	 */
	public String[] getRoomPaths() {
        String[] results = new String[roomsById.size()];
        int index = -1;

        for (Map.Entry<Integer, PeerInfo> entry : roomsById.entrySet()) {

            final PeerInfo room = entry.getValue();
            index++;

            results[index] = room.getTitle() + "/"+room.getId() +"/"+room.getUserCount() +"/"+room.getLevel();

        }
        return results;
	}

	public boolean []getRoomFlags() {
        boolean[] results = new boolean[roomsById.size()];
        int index = -1;

        for (Map.Entry<Integer, PeerInfo> entry : roomsById.entrySet()) {

            final PeerInfo room = entry.getValue();
            index++;

            results[index] = room.conferenceRoom;

        }
        return results;
	}

	public int[] getRoomIds() {
        int[] results = new int[roomsById.size()];
        int index = -1;

        for (Map.Entry<Integer, PeerInfo> entry : roomsById.entrySet()) {

            final PeerInfo room = entry.getValue();
            index++;

            results[index] = room.getId();

        }
        return results;
	}

	/**
	 * Users come in 18-part records starting at parts[3]. When the part 15 places in is longer
	 * than three characters, the record is taken to start two parts later. From base b: id b,
	 * group b+3, profile b+5, flags b+7, badge b+9, colour b+13, age b+15, nick b+17; so b=3 reads
	 * the nick from parts[20] and the next record starts at 21. Any exception, such as running
	 * past the end of parts, is treated as a disconnect.
	 */
	public void addUsers(String[] parts) {

		try {

			int baseIndex = 3;
			while (baseIndex < parts.length) {

				if (parts[baseIndex+15].length()>3) {
					baseIndex += 2;
				}

				int remoteID = CommonUtils.toInt(parts[baseIndex]);

                itemsById.put(remoteID, new UserRecord());

				byte group = (byte) CommonUtils.toInt(parts[baseIndex + 3]);
				int userProfileId =  CommonUtils.toInt(parts[baseIndex + 5]);
				byte flags = (byte) CommonUtils.toInt(parts[baseIndex + 7]);
				byte badgeLevel = (byte) CommonUtils.toInt(parts[baseIndex + 9]);
				String colorHexVal = parts[baseIndex + 13];
				byte age = (byte) CommonUtils.toInt(parts[baseIndex + 15]);
				String nickName = parts[baseIndex + 17];

				baseIndex += 18;

				String gender = "secret";
				String isRegged = "";
				// Flag values 12, 0 and 4 are labelled noregged; 44, 32, 36 and every other value
				// are labelled regged.
				if (flags == 12) {

                    isRegged = "noregged";

                } else if (flags == 44) {

                    isRegged = "regged";

                } else if (flags ==0) {

                    isRegged = "noregged";

                }
				else if (flags == 32) {

					isRegged = "regged";

				} else if (flags == 4) {

                    isRegged = "noregged";

				} else if (flags == 36) {

                    isRegged = "regged";

                }
                else {

					isRegged = "regged";

				}

				// Gender comes from characters 4–5 of the binary string: "11" female, "01" male,
				// "00" secret, and "10" leaves the default secret. Characters 0–1 equal to "01"
				// mark the user.
				String gen = CommonUtils.toBinaryString(flags);

				if (gen.substring(4,6).equals("11")) {

                    gender = "female";

                } else if (gen.substring(4,6).equals("01")) {

                    gender = "male";

                } else if (gen.substring(4,6).equals("00")) {

                    gender = "secret";

                }

                itemsById.get(remoteID).populate(remoteID, group, age, colorHexVal, userProfileId, flags, nickName, badgeLevel, gender, isRegged);

				if (gen.substring(0,2).equals("01")) {

                    itemsById.get(remoteID).setMarked(true);

                }

				
				// Friend-online notices are only shown for nicks longer than two characters.
				if (friendNicks.contains(nickName) && nickName.length()>2) {
					showToastLayout("A chaten van " + nickName + " (barát)!", R.layout.mytoastgreen);
					notifyListenerMessage("A chaten van [" + nickName + "] (barát)!", Color.GREEN, ChatScreen.consoleChat);
				}
				

			}
			notifyListenerMessage("Felhasználók hozzáadva", 0, ChatScreen.consoleChat);
		} catch (Exception ex) {

			notifyListenerMessage("Felhasználók letöltése közbeni hiba", 0, ChatScreen.consoleChat);
			notifyListenerMessage("Megszakadt a kapcsolat!", Color.rgb(255, 0, 0), ChatScreen.consoleChat);
			onDisconnected("");
			dismissDialog();
			setConnected(false);
			ex.printStackTrace();

		}


	}

	/**
	 * parts[2] is the leaving user's id, and -1 is ignored. Leave lines and friend notices are
	 * shown, the user's private button count is reset, the room stats are refreshed, and the name
	 * is removed from every user list. Only then is the record blanked and dropped from itemsById.
	 * The posted tasks captured the name string, so blanking the record does not affect them.
	 */
	public void removeUser(String[] parts) {

        int remoteID;

		try {

			remoteID = CommonUtils.toInt(parts[2]);
			if (remoteID != -1)
			{
                final String userName = itemsById.get(remoteID).name;

				if (isShowInOut()) {

					broadcastRoomMessage(userName, "**** Kilépett a szobából [" + userName + "] ", Color.parseColor("#cec480"), Color.parseColor("#22efefef"));
					broadcastRoomMessage(userName, "**** Kilépett a chatből [" + userName + "] ", Color.parseColor("#eeff0000"), Color.parseColor("#22ff0000"));

					showRoomMessage(userName, "**** Kilépett a chatből [" + userName + "] ", Color.parseColor("#eeff0000"), Color.parseColor("#22ff0000"));
				}

				if (friendNicks.contains(userName)) {

					showToastLayout("Kilépett a chatről " + userName + " (barát)!", R.layout.mytoastgreen);

					notifyListenerMessage("Kilépett a chatről [" + userName + "] (barát)!", Color.RED, ChatScreen.consoleChat);

				}
				
				final MyButtonPublicPrivate button = (MyButtonPublicPrivate) getButton(userName);

				handler.post( new Runnable() { public void run() {

                    if (button != null) {
                        if (!ChatScreen.headText.getText().toString().split("/")[0].equals(userName)) button.setPrivateCount(-1);
                    }

				}});

                //Szobák létszáma
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ChatScreen.subtitleText.setText(Html.fromHtml(" <b>" + getRoomStats() + "</b> "));
                    }
                }, 600);


				for (int i = 0; i < userListeners.size(); i++) {

					final ChatListView item = userListeners.get(i);
					
					if (item != null) {
						
						removeUserFromList(userName, item);

					}
					
				}
				
				itemsById.get(remoteID).setName("");
				itemsById.get(remoteID).setId(-1);
				itemsById.get(remoteID).setProfileId(-1);
				itemsById.get(remoteID).setFlags(-1);
				itemsById.remove(Integer.valueOf(remoteID));
				
			}
		} catch (Exception ex) {

			ex.printStackTrace();

		}


	}

	/**
	 * Uses the same fields as addUsers but at fixed offsets: id parts[2], group 5, profile 7,
	 * flags 9, badge 11, colour 15, age 17, name 19. The flag and gender decoding is identical.
	 */
	public void onUserAdded(String[] parts) {

		try {

			final int remoteID = CommonUtils.toInt(parts[2]);

            itemsById.put(remoteID, new UserRecord());

			String userName;
            byte group = (byte) CommonUtils.toInt(parts[5]);
			int userProfileId =  CommonUtils.toInt(parts[7]);
			byte flags = (byte) CommonUtils.toInt(parts[9]);
			byte badgeLevel = (byte) CommonUtils.toInt(parts[11]);
			String colorHexVal = parts[15];
			byte age = (byte) CommonUtils.toInt(parts[17]);
			userName = parts[19];

			String gender = "secret";
			String isRegged = "";
            if (flags == 12) {

                isRegged = "noregged";

            } else if (flags == 44) {

                isRegged = "regged";

            } else if (flags ==0) {

                isRegged = "noregged";

            }
            else if (flags == 32) {

                isRegged = "regged";

            } else if (flags == 4) {

                isRegged = "noregged";

            } else if (flags == 36) {

                isRegged = "regged";

            }
            else {

                isRegged = "regged";

            }

			String gen = CommonUtils.toBinaryString(flags);

            if (gen.substring(4,6).equals("11")) {

                gender = "female";

            } else if (gen.substring(4,6).equals("01")) {

                gender = "male";

            } else if (gen.substring(4,6).equals("00")) {

                gender = "secret";

            }

            itemsById.get(remoteID).populate(remoteID, group, age, colorHexVal, userProfileId, flags, userName, badgeLevel, gender, isRegged);

            if (gen.substring(0,2).equals("01")) {

                itemsById.get(remoteID).setMarked(true);

            }

			if (friendNicks.contains(userName) && userName.length()>2) {

				showToastLayout("Belépett a chatre " + userName + " (barát)!", R.layout.mytoastgreen);
				notifyListenerMessage("Belépett a chatre [" + userName + "] (barát)!", Color.GREEN, ChatScreen.consoleChat);

			}

            // If a private window with this user is open, a return line is added, and the button
            // gets -2 when that chat is not in the header.
            final ChatListView roomView = findChatRoom(userName + "/");

            if (roomView != null) {

                final MyButtonPublicPrivate button = (MyButtonPublicPrivate) findButton(userName + "/");
                sendMessage("*** Visszalépett a chatre [" + userName + "]", Color.parseColor("#99ecb729"), Color.parseColor("#22ecb729"), roomView);

                if (button != null && !ChatScreen.headText.getText().toString().split("/")[0].equals(roomView.getRoomName().split("/")[0])) {
                    handler.post( new Runnable() { public void run() {
                        button.setPrivateCount(-2);
                    }});

                }
            }



		} catch (Exception ex ) {

			// Any failure, such as a short packet, only logs a console line; the record created
			// above may stay half filled.
			notifyListenerMessage("Hiba a felhasználó hozzáadásánál!", 0, ChatScreen.consoleChat);

		}

	}


	/**
	 * The room id is cut out the same way as in leaveRoom. The chat key becomes "name/id/0/title",
	 * so segment 3 is the title that addRoom uses as the button caption.
	 */
	public void onRoomEntered(String path) {

		String roomID = path.substring(path.indexOf("rooms/") + "rooms/".length(), path.indexOf("/", path.indexOf("rooms/") + "rooms/".length()+1));
		PeerInfo info = getRoomInfo(roomID);
		String roomName = info.name;
		String roomTitle = info.title;

        showToast("Beléptél a " + roomTitle + " szobába.");
        ChatScreen.sideUsersTitle.setText(roomTitle);

		notifyListenerMessage("Beléptél a szobába: " + roomTitle, Color.parseColor("#ee00ee"), ChatScreen.consoleChat);

        addRoom(roomName +"/"+roomID+"/"+"0"+"/"+roomTitle, Color.rgb(100, 155, 20), "public");

	}

	/**
	 * Matches a button by its exact label; findButton below accepts any button whose label
	 * contains the text.
	 */
	public Button getButton(String label) {

        return ChatScreen.findRoomButton(label);
	}


	public Button findButton(String partName) {

        return ChatScreen.findButtonContaining(partName);

    }

	/**
	 * Returns early if a chat with the same key exists, so a repeated room or private subscription
	 * opens no second window. Chat views are created with 200 as the third constructor argument
	 * and user lists with 1000. Private rooms are neither made visible nor selected; public ones
	 * are, and they also get a hidden user list named "userlist/"+roomKey attached at the bottom.
	 */
	public void addRoom(final String roomKey, int color, String type) {

		for (int i = 0; i < chatListeners.size(); i++) {
			if (chatListeners.get(i).getRoomName().equals(roomKey)) {

				return;
			}
		}

        final ChatListView newRoom = new ChatListView(context, roomKey, 200, type);
        chatListeners.add(newRoom);

        showRoomView(newRoom);
        setRoomVisible(newRoom, !newRoom.isPrivateRoom());


        // With "room_" removed, the key becomes the button label, which the click handler passes
        // to findChatRoom and findUserRoom.
        String title = roomKey.replace("room_", "");

        final MyButtonPublicPrivate button;

        if (ChatScreen.tabletMode) {
            button = new MyButtonPublicPrivate(context, 16);
        } else
        {
            button = new MyButtonPublicPrivate(context, 14);
        }

        if (!newRoom.isPrivateRoom())
        {
            handler.post( new Runnable() { public void run() {
                // Posted rather than run inline, so it reads the label that is set further down in
                // this method.
                ChatScreen.headText.setText(button.getLabel());
        }});
        }

        if (type.equals("public")) {

            // Public captions use key segment 3 (the title) and private ones segment 0 (the user
            // name). Either is cut to 12 characters plus "...", so a 17-character title shows its
            // first 12 characters followed by "...".
            String caption = roomKey.split("/")[3];
            if (caption.length()>12) caption = caption.substring(0, 12) +"...";
            button.setCaptionText(caption);

        } else {

            String caption = roomKey.split("/")[0];
            if (caption.length()>12) caption = caption.substring(0,12) +"...";
            button.setCaptionText(caption);

        }

        button.setRoom(type.equals("public"));
        button.setLabel(title);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                // A click selects the button, focuses the input after 500 ms and scrolls the chat
                // to the bottom. If the chat is hidden, it becomes the shown chat and its user
                // list goes to ChatScreen.showUsersPanel. For rooms, the line counter is cleared
                // and the subtitle stats refreshed after 600 ms.
                showButton(button);
                ChatScreen.selectedRoomButton = button;
                handler.postDelayed(new Runnable() { public void run() {
                    ChatScreen.inputField.requestFocus();
                }}, 500);

				final ChatListView roomView = findChatRoom(button.getLabel().toString());
				if (roomView != null) {
                    roomView.scrollToBottom();
                    if (!roomView.isVisible()) {
						ChatScreen.headText.setText(button.getLabel());
                        setRoomVisible(roomView, true);
                        final ChatListView userView = findUserRoom(button.getLabel().toString());
                        hideRoomView(userView);
                    }
                    if (button.isRoom()) {
						button.setLineCount(0);
                        try {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                ChatScreen.subtitleText.setText(Html.fromHtml(" <b>" + getRoomStats() + "</b> "));
                            }
                        }, 600);

                        } catch (Exception ex) {}
					}

				}
			
			}

		});

        refreshButton(button);

        if (!newRoom.isPrivateRoom()) showButton(button);

		if (type.equals("public")) {

			final ChatListView userList = new ChatListView(context, "userlist/"+roomKey, 1000, "userlist");
			
			userListeners.add(userList);

            userList.autoScroll = false;
            userList.setUserList(true);

            refreshRoomView(userList);
            hideRoomView(userList);
		}

        // The screen layout is recomputed 600 ms later so the new button and views are included.
        handler.postDelayed(new Runnable() {
            public void run() {
                ChatScreen.updateLayoutForScreen();
            }
        }, 600);

	}

    /**
     * This and the helpers below each post a single ChatScreen call to handler, so they can be
     * called from the reader thread as well as the UI thread.
     */
    public void refreshButton(final Button button) {

        handler.post(new Runnable() { public void run() {

            ChatScreen.addRoomButton(button);

        }});

    }

    public void refreshRoomView(final ChatListView roomUserView) {

        handler.post(new Runnable() { public void run() {

            ChatScreen.attachChatToBottom(roomUserView);

        }});

    }

    public void showRoomView(final ChatListView roomUserView) {

        handler.post(new Runnable() { public void run() {

            ChatScreen.attachChatToTop(roomUserView);

        }});

    }

    private void showButton(final Button button) {

        handler.post(new Runnable() { public void run() {

            ChatScreen.selectRoomButton(button);

        }});

    }

    private void setRoomVisible(final ChatListView roomUserView, final boolean isVisible) {

        handler.post(new Runnable() { public void run() {

            ChatScreen.selectChat(roomUserView, isVisible);

        }});

    }

    /**
     * Despite its name, this helper passes the view to ChatScreen.showUsersPanel.
     */
    private void hideRoomView(final ChatListView roomUserView) {

        handler.post(new Runnable() { public void run() {

            ChatScreen.showUsersPanel(roomUserView);

        }});

    }

}
