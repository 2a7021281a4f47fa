/*
 * Runs the main chat screen. onCreate publishes this instance through static fields, picks the
 * screen-on window flags from a preference, registers a connectivity receiver and rebuilds the
 * chat connection and its worker thread before starting the foreground service. Back presses close
 * visible overlays, drawers and menus in a fixed order. When nothing is left to close, a second
 * press within three seconds calls exitApp, which logs out, stops the service and kills the
 * process after a delay. Images returned to the activity are offered for upload, and notification
 * intents open a private room. When the Facebook app is installed, a pending-action state drives a
 * promotional share, and the stored outcomes throttle later reminders.
 */
package com.zenvovio.chathu5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zenvovio.chathu5.camera.CameraActivity;
import com.zenvovio.chathu5.camera.PhotoUploader;
import com.zenvovio.chathu5.chat.ChatConfig;
import com.zenvovio.chathu5.chat.ChatConnection;
import com.zenvovio.chathu5.chat.ChatOptionsMenu;
import com.zenvovio.chathu5.chat.ChatRoomManager;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.chat.SearchViewHelper;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.items.dialogs.DialogTracker;
import com.zenvovio.chathu5.items.dialogs.PhotoShareDialog;
import com.zenvovio.chathu5.mybuttons.MyButtonPublicPrivate;
import com.zenvovio.chathu5.receivers.Receivers;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.Logger;
import com.zenvovio.chathu5.util.Prefs;

import java.util.Arrays;
import java.util.List;

/**
 * Extends the sliding-menu fragment activity, and onCreate supplies the left drawer layout through
 * setBehindContentView.
 */
@SuppressWarnings("deprecation")
public class ChathuStartActivity extends SlidingFragmentActivity {
	public static Bundle savedInstanceState;
	public static SlidingFragmentActivity activity;
	/**
	 * Set to the current instance in onCreate. The static helpers stopChatService, exitApp,
	 * enableKeepScreenOn and clearKeepScreenOn use or cast it, so they only work after onCreate
	 * has run.
	 */
	public static Context context;
	/**
	 * Set outside this file. onResume reads it to offer the camera photo instead of re-enabling
	 * chat, then resets it to false.
	 */
	public static boolean pendingCameraResult=false;
	/**
	 * The time of the last back press that showed the exit warning; 0 until the first one.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Static so that exitApp can unregister it. The unregister call swallows any exception, such
	 * as for a receiver that was never registered.
	 */
	private static Receivers.NetworkStateReceiver networkReceiver;

	private CallbackManager callbackManager;
	private ProfileTracker profileTracker;
	/**
	 * Bound to the looper of the thread that loads the class. It is used only for the delayed
	 * camera-photo dialog in onResume.
	 */
	private static final Handler handler = new Handler();
	private enum PendingAction {NONE, POST_STATUS_UPDATE}
	/**
	 * Holds the share action that waits for a login, a profile or permission. runPendingAction
	 * resets it to NONE before dispatching, so each request runs at most once unless postStatus
	 * sets it pending again.
	 */
	private static PendingAction pendingAction=PendingAction.NONE;
	/**
	 * Set in onCreate from ShareDialog.canShow for link content. When true, postStatus uses the
	 * dialog, and requestPermissionOrRun can run the action without an access token.
	 */
	private static boolean canShare;
	/**
	 * Bundle key under which onSaveInstanceState stores the pending action's enum name, which
	 * onCreate restores with valueOf.
	 */
	private final String pendingActionKey = "com.zenvovio.chathu5:PendingAction";
	private static ShareDialog shareDialog;
	/**
	 * Cancel and error store the not-shared time and set flag 0. Success stores the shared time
	 * and sets flag 1. showShareReminder reads these values to choose between a 2 hour wait and a
	 * 24 hour wait.
	 */
	private static FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {
			Logger.log("megosztas back gomb");
			Prefs.putLong("lasttimeNotSharedOnFB", System.currentTimeMillis());
			Prefs.putInt("bSharedOnFBLast", 0);
		}

		@Override
		public void onError(FacebookException error) {
			Logger.log("megosztas err "+error);
			Prefs.putLong("lasttimeNotSharedOnFB", System.currentTimeMillis());
			Prefs.putInt("bSharedOnFBLast", 0);
		}

		@Override
		public void onSuccess(Sharer.Result result) {
			Logger.log("sikeres megosztas");
			Prefs.putLong("lasttimeSharedOnFB", System.currentTimeMillis());
			Prefs.putInt("bSharedOnFBLast", 1);

			String id = result.getPostId();
			if (id!=null) Logger.log("sikeres megosztas "+id);
		}

	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ChatScreen.updateLayoutForScreen();
	}

	/**
	 * The old connection is stopped with mode 0, so its state is cleared. A new ChatConnection is
	 * then built from the configured name and password, reset, and run on a fresh worker thread.
	 * Stopping must come first, because stopChatService nulls the static connection, which would
	 * otherwise discard the new object.
	 */
	public static void startChatService() {
		ChatScreen.initMainScreen();
		if (!(ChatScreen.roomsAutoJoined)) {
			ChatScreen.showLogView();
		}

		// This local shadows the static field and comes from ChatScreen.context. The
		// running-service check below uses the static context instead.
		Context activity = ChatScreen.context;

		try {
			stopChatService(0);

			//create new connection object
			ChathuService.connection = new ChatConnection(ChatConfig.chatName, ChatConfig.password, activity);
			ChathuService.connection.reset(); // muszaj reset :)

			// set worker thread
			ChathuService.workerThread = new Thread(ChathuService.connection);
			ChathuService.workerThread.start();

			// start foreground service
			if (!CommonUtils.isServiceRunning(context, ChathuService.class)) {
				Intent sintent = new Intent("com.zenvovio.chathu.FOREGROUND");
				sintent.setClass(activity, ChathuService.class);
				activity.startService(sintent);
			}
		} catch (Exception e) {
			Logger.logAll("startService e", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same as startChatService, with three differences: the info dialog reference is dropped, the
	 * old connection clears all its rooms through stopChatService(1), and the start intent is
	 * always sent. Called from onCreate.
	 */
	public static void restartChatService() {
		ChatScreen.userInfoDialog=null;
		ChatScreen.initMainScreen();
		if (!(ChatScreen.roomsAutoJoined)) {
			ChatScreen.showLogView();
		}

		Context activity = ChatScreen.context;

		try {
			stopChatService(1);

			//create new connection object
			ChathuService.connection = new ChatConnection(ChatConfig.chatName, ChatConfig.password, activity);
			ChathuService.connection.reset(); // muszaj reset :)

			// set worker thread
			ChathuService.workerThread = new Thread(ChathuService.connection);
			ChathuService.workerThread.start();

			// start foreground service
			Intent sintent = new Intent("com.zenvovio.chathu.FOREGROUND");
			sintent.setClass(activity, ChathuService.class);
			activity.startService(sintent);
		} catch (Exception e) {
			Logger.logAll("startService e", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * cleanupMode picks the cleanup for the old connection: 1 clears all rooms, 0 clears state, and any
	 * other value does neither. Whenever a connection exists it is marked stopped and dropped. The stop
	 * intent is always sent. Exceptions are logged and not rethrown.
	 */
	public static void stopChatService(int cleanupMode) {
		try {
			// stop worker thread
			if (ChathuService.workerThread != null) 
				ChathuService.workerThread = null;

			// stop connection object
			if (ChathuService.connection != null) {
				if (cleanupMode==1) {
					ChathuService.connection.clearAllRooms();
				} else if (cleanupMode==0) {
					ChathuService.connection.clearState();
				}
				
				// ChatRoomManager is flagged stopped whenever a connection is dropped, whatever
				// the cleanup mode.
				ChatRoomManager.stopped = true;
				ChathuService.connection = null;				
			}

			// Sent through the static context, so this needs onCreate to have set it. Without it,
			// the exception is caught and logged.
			Intent sintent = new Intent("com.zenvovio.chathu.EXIT");
			sintent.setClass(context, ChathuService.class);
			context.stopService(sintent);
			Logger.logAll("service runned", "stopped ok");	
		} catch (Exception e) {
			Logger.logAll("stopService e", e.toString());
			e.printStackTrace();	
		}
		Logger.logAll("chat","endChat()");
	}

	// --------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Context activity = ChatScreen.context;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;

		case KeyEvent.KEYCODE_BACK:
			if (ChatScreen.drawerPlaceholder!=null && ChatScreen.drawerPlaceholder.isShown()) {
				Animation anim = AnimationUtils.loadAnimation(ChathuStartActivity.context, R.anim.top_to_bottom_room_btn);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// Hidden only when the slide-down animation ends, so the animation stays
						// visible before the view is removed.
						ChatScreen.drawerPlaceholder.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationStart(Animation animation) { }
				});
				ChatScreen.drawerPlaceholder.startAnimation(anim);
			}
			else if (ChatScreen.bottomDrawer.isOpened()) ChatScreen.bottomDrawer.animateClose();
			else if (ChatScreen.slidingMenu.isMenuShowing()) {
				CommonUtils.fadeOut(ChathuStartActivity.context, ChatScreen.leftMenuLayer, R.anim.animalpha_out);
				ChatScreen.slidingMenu.showContent();
			}
			else {
				try {
					// The try swallows any failure from the overlay check. A visible overlay is
					// faded out and ends the handling.
					if (ChatScreen.imageOverlay!=null && ChatScreen.imageOverlay.getVisibility()==View.VISIBLE) {
						CommonUtils.fadeOut(ChatScreen.context, ChatScreen.imageOverlay, R.anim.animalpha_out);
						return false; 
					}
				} catch (Exception ex) { }

				if (ChatScreen.menuLayer.getVisibility()==View.VISIBLE)	CommonUtils.fadeOut(ChatScreen.context, ChatScreen.menuLayer, R.anim.animalpha_out);
				else {
					if (ChatScreen.roomsMenuView!=null) {
						if (findViewById(R.id.myLayer).getVisibility()==View.VISIBLE) SearchViewHelper.hideLayer(activity);
						else if (ChatRoomManager.loggedIn) {
							// Exit needs two presses within 3000 ms while logged in. For example,
							// a press at t=10000 stores 10000 and shows the warning. A second
							// press at t=11500 gives 1500 < 3000 and exits. A press at t=14000
							// gives 4000 instead, so it only warns again and stores the new time.
							if ((System.currentTimeMillis()-lastBackPressTime) < 3000) { //3sec
								exitApp();
								return false;
							}
							CommonUtils.showWarningToast(activity, "Nyomd le még egyszer a kilépéshez!");
							lastBackPressTime=System.currentTimeMillis();
							return false;
						}
					} else {
						if (findViewById(R.id.myLayer).getVisibility()==View.VISIBLE) SearchViewHelper.hideLayer(activity);
						else if (ChatRoomManager.loggedIn) {
							if ((System.currentTimeMillis()-lastBackPressTime) < 3000) { //3sec
								exitApp();
								return false;
							}
							CommonUtils.showWarningToast(activity, "Nyomd le még egyszer a kilépéshez!");
							lastBackPressTime=System.currentTimeMillis();
							return false;
						}
					}
					// Reached after the search layer is hidden or when not logged in. A connection
					// that exists but is not connected exits at once, with no second press.
					if (ChathuService.connection!=null && !ChatRoomManager.connected) exitApp();
				}
			}
			break;

		default:
			super.onKeyDown(keyCode, event);
			break;
		}

		return false;
	}

	@SuppressLint("NewApi")
	public static void exitApp() {
		unregisterNetworkReceiver();
		if (ChatScreen.userInfoDialog!=null) {
			ChatScreen.userInfoDialog.hide();
			ChatScreen.userInfoDialog.dismiss();
		}
		if (ChathuService.connection!=null) {
			ChathuService.connection.logout();
			ChathuService.connection.clearState();			
			stopChatService(1);
		}	
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				((NotificationManager)ChathuStartActivity.context.getSystemService(NOTIFICATION_SERVICE)).cancelAll();				
				((Activity)ChathuStartActivity.context).finish();
				((ActivityManager)ChathuStartActivity.context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(ChathuStartActivity.context.getApplicationContext().getPackageName());
				android.os.Process.killProcess(android.os.Process.myPid());				
			}
		}, 1500);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isFacebookInstalled(context)) profileTracker.stopTracking();

		Logger.log("Chat5 Activity destroyed");
		exitApp();
	}	

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The context menu for a view is handled by the chat user menu for that view.
		ChatOptionsMenu.showChatUserMenu(context, v);
	}	

	@Override
	protected void onStart() {
		super.onStart();
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		ChatScreen.context=this;
		ChathuStartActivity.context=this;
		ChathuStartActivity.savedInstanceState = savedInstanceState;
		// The title bar is removed only below Honeycomb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { requestWindowFeature(Window.FEATURE_NO_TITLE); }
		
		// An alwayson value of 0, which is also the default, sets the keep-screen-on and
		// lock-screen flags. Any other value clears only the turn-on and keep-on flags.
		if (Prefs.getInt2("alwayson", 0)==0) {
			enableKeepScreenOn();
		} else clearKeepScreenOn();
		
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.drawer_left);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		registerNetworkReceiver();
		
		// Needs ChatScreen.context and the static context set above, because the restart and stop
		// code read them.
		restartChatService();
		
		if (isFacebookInstalled(context)) {
			// Facebook init ----------------------------
			FacebookSdk.sdkInitialize(this.getApplicationContext());
			callbackManager = CallbackManager.Factory.create();
			// A successful login runs any pending share. A cancel drops it. An error drops it only
			// when the error is an authorization failure.
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {        
				@Override
				public void onSuccess(LoginResult loginResult) {
					runPendingAction();
				}
				@Override
				public void onCancel() {
					if (pendingAction != PendingAction.NONE)	pendingAction = PendingAction.NONE;
				}
				@Override
				public void onError(FacebookException exception) {
					if (pendingAction != PendingAction.NONE && exception instanceof FacebookAuthorizationException)	pendingAction = PendingAction.NONE;
				}
			});  
			shareDialog = new ShareDialog(this);
			shareDialog.registerCallback(callbackManager, shareCallback);
			// Restores an action that was pending when the activity was recreated, for example
			// after the permission login screen.
			if (savedInstanceState != null) pendingAction = PendingAction.valueOf(savedInstanceState.getString(pendingActionKey));
			// A profile change also runs the pending action, so a share requested before the
			// profile is available runs once the profile appears.
			profileTracker = new ProfileTracker(){
				@Override
				protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
					runPendingAction();
				}
			};
			canShare = ShareDialog.canShow(ShareLinkContent.class);
			// Facebook init --------------------- eddig
		}
	}	

	private void registerNetworkReceiver() {
		// A new receiver is created on each onCreate and registered on the application context for
		// connectivity changes.
		networkReceiver = new Receivers.NetworkStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		getApplicationContext().registerReceiver(networkReceiver, filter);		
	}
	private static void unregisterNetworkReceiver() {
		try {
			context.getApplicationContext().unregisterReceiver(networkReceiver); 
		} catch (Exception ex) {			
		}
	}	

	/**
	 * context must be an Activity. Both calls add flags, but clearKeepScreenOn removes only
	 * turn-on and keep-on, so the keyguard flags stay once added.
	 */
	public static void enableKeepScreenOn() {
		((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public static void clearKeepScreenOn() {
		((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if (isFacebookInstalled(context)) AppEventsLogger.deactivateApp(this);
		DialogTracker.onActivityPaused();

		// While paused, chat is marked disabled and unmuted. onResume mutes it again and, unless a
		// camera result is pending, re-enables it.
		ChatConfig.enabled=false;
		ChatConfig.muted=false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isFacebookInstalled(context)) AppEventsLogger.activateApp(this);
		
		ChatConfig.muted=true;
		final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		// After 200 ms, the selected room button is selected again, but only when it and
        		// the side users chat view both exist.
        		if (ChatScreen.sideUsersChat!=null && ChatScreen.selectedRoomButton!=null)
        			ChatScreen.selectRoomButton(ChatScreen.selectedRoomButton);
        	}
        	}, 200);	

		if (Prefs.getInt2("alwayson", 0)==0) {
			enableKeepScreenOn();
		} else clearKeepScreenOn();
		
		// After a camera return, enabled stays false and the photo is offered after 300 ms.
		// Otherwise chat is re-enabled, and a raised backgroundMessageCount is reset to 0 with the
		// notification set back to "Online".
		if (pendingCameraResult) {
			ChatRoomManager.backgroundMessageCount = 0;
			pendingCameraResult = false;
		    // Runs after 300 ms on the class-level handler.
		    ChathuStartActivity.handler.postDelayed(new Runnable() {
		        @Override
		        public void run() {
	        		if (CameraActivity.photoPath!=null && !CameraActivity.photoPath.startsWith("http://")) {  			
			        	ChatScreen.bottomDrawer.animateOpen();
			    		final PhotoShareDialog dialog = new PhotoShareDialog(context, "<b>Biztosan belinkeled ezt a képet?</b>"+
				        		"<br><small>AndroidGallery mappába tölti fel, törölni az oldalmenüben tudod, rögtön belinkeli a közösbe / privátba..</small>");
			    		Logger.log(CameraActivity.photoPath);
				        // Yes closes the drawer if it is open, uploads the photo to a new album,
				        // stamps lastImageSentTime and hides the dialog instantly. No hides the
				        // dialog normally.
				        dialog.addButtons("igen", "nem",
				        		new View.OnClickListener() {
				                	@Override
				        			public void onClick(View v) {
				                		if (ChatScreen.bottomDrawer!=null && ChatScreen.bottomDrawer.isOpened()) ChatScreen.bottomDrawer.animateClose();
				                		PhotoUploader.uploadToNewAlbum(CameraActivity.photoPath);
				                		ChatScreen.lastImageSentTime=System.currentTimeMillis();
				                		dialog.hideInstantly();
				        			}
				        		}, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.hide();
									}	    				
				        		}
				        );
				        dialog.showPhoto(CameraActivity.photoPath);
			        	dialog.show();
	        		} else CommonUtils.showWarningToast(context, "Nem megfelelő kép, kérlek válassz mást!");
		        }
		        }, 300);
		} else {
			ChatConfig.enabled=true;
			if (ChathuService.connection!=null) {
				// The notification is reset to Online only when messages were counted while in the
				// background.
				if (ChatRoomManager.backgroundMessageCount>0) {
					ChatRoomManager.backgroundMessageCount = 0;
					ChathuService.showNotification("Chat5", "Online");
				}
			}
		}
	}		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook callback manager gets every result first, so login and share dialogs
		// receive their outcomes.
		if (isFacebookInstalled(context)) callbackManager.onActivityResult(requestCode, resultCode, data);
				
		// Resolves the returned URI to a file path through the MediaStore DATA column. found is
		// false for an empty cursor or a missing column, which gives a null path and the warning.
		if (requestCode == 111 && resultCode == RESULT_OK) {        
	        Uri photoUri = data.getData();
	        String[] filePathColumn = {MediaStore.Images.Media.DATA};
	        Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
	        boolean found = cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0;
	        final String photoPath = found ? cursor.getString(cursor.getColumnIndex(filePathColumn[0])) : null;
	        cursor.close();
	        if (photoPath==null || photoPath.startsWith("http://")) CommonUtils.showWarningToast(context, "Nem megfelelő kép, kérlek válassz mást!");
	        	else {
		        	ChatScreen.bottomDrawer.animateOpen();
		    		final PhotoShareDialog dialog = new PhotoShareDialog(context, "<b>Biztosan belinkeled ezt a képet?</b>"+
			        		"<br><small>AndroidGallery mappába tölti fel, törölni az oldalmenüben tudod, rögtön belinkeli a közösbe / privátba..</small>");
			        dialog.addButtons("igen", "nem",
			        		new View.OnClickListener() {
			                	@Override
			        			public void onClick(View v) {
		                			if (ChatScreen.bottomDrawer!=null && ChatScreen.bottomDrawer.isOpened()) ChatScreen.bottomDrawer.animateClose();
			                		PhotoUploader.uploadToNewAlbum(photoPath);
			                		ChatScreen.lastImageSentTime=System.currentTimeMillis();
			                		dialog.hideInstantly();
			        			}
			        		}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.hide();
								}	    				
			        		}
			        );
			        dialog.showPhoto(photoPath);
		        	dialog.show();
	        	}
	    }

	    // Request 222 uses the same path lookup, then uploads the image as the avatar without a
	    // confirmation dialog.
	    if (requestCode == 222 && resultCode == RESULT_OK) {
	        Uri uri = data.getData();
	        String[] filePathColumn = {MediaStore.Images.Media.DATA};
	        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
	        boolean found = cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0;
	        String filePath = found ? cursor.getString(cursor.getColumnIndex(filePathColumn[0])) : null;
	        cursor.close();
	        Logger.logAll("filePath", filePath);
	        if (filePath==null || filePath.startsWith("http://")) CommonUtils.showWarningToast(context, "Nem megfelelő kép, kérlek válassz mást!");
	        	else PhotoUploader.uploadAvatar(filePath);
	    }
	}

	@Override
	public void onNewIntent(Intent intent) {
		Uri data = intent.getData();
		if (data!=null) {
			String link = data.toString();
			if (link.startsWith("myhttp://")) {
				ChatScreen.openLink(link);
				return;
			}
		}
		try {
			final ChatConnection con = ChathuService.connection;
			if (con!=null) { 
    			if (ChatRoomManager.backgroundMessageCount!=0) {
    				ChatRoomManager.backgroundMessageCount = 0;
    				ChathuService.showNotification("Chat5", "Online");
    			}

				Bundle extras = intent.getExtras();
				if (extras!=null) {
    				if (extras.getString("privid")!=null) {
						ChatListView room = con.findChatRoom(extras.getString("privid"));
						ChatListView userlist = con.findUserRoom(extras.getString("privid"));
						MyButtonPublicPrivate btn = (MyButtonPublicPrivate)ChatScreen.findRoomButton(extras.getString("privid"));

						ChatScreen.selectChat(room, true);
						ChatScreen.showUsersPanel(userlist);
						ChatScreen.privateScroll.scrollTo(btn.getLeft()+btn.getWidth(), 0);
                		ChatScreen.headText.setText(btn.getLabel().toString());	
						btn.setPrivateCount(0);
						ChatScreen.selectRoomButton(btn);
					}
				}
			}
		} catch (Exception ex) { Logger.logAll("ex onNewIntent", ex+""); }			
	}		

	/**
	 * Looks up the Facebook app package. NameNotFoundException means it is not installed. It is
	 * checked again on every call, and every Facebook step in this class is gated on it.
	 */
	private static boolean isFacebookInstalled(Context context) {
		boolean app_installed = false;
		try {
			context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}	
	
	/**
	 * A last success needs 24 hours to pass, and a failure or no record needs 2 hours. For
	 * example, a failure 3 hours ago gives 10800000 > 7200000, so the share is requested and a
	 * toast follows 700 ms later. A missing time defaults to 0, so the difference is the full
	 * current time and the check passes.
	 */
	public static void showShareReminder() {
		if (isFacebookInstalled(context)) {
			boolean lastWasPositive = Prefs.getInt2("bSharedOnFBLast", 0)==1;
			
			if (lastWasPositive) {
				Logger.logAll("lasttimeSharedOnFB ms ", (System.currentTimeMillis()-Prefs.getLong2("lasttimeSharedOnFB", 0)));
				if (System.currentTimeMillis()-Prefs.getLong2("lasttimeSharedOnFB", 0)>24*60*60*1000) { // 1nap			
					requestPostStatus();
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							CommonUtils.showDelayedToast(context, "A, Oszd meg az alkalmazast a FaceBookon, ezzel is segited a munkankat! Megosztas utan, ez a dialog nem jelenik meg egy ideig!", R.layout.mytoastgreen);
						}
					}, 700);
				}				
			}
			else {
				Logger.logAll("lasttimeNotSharedOnFB ms ", (System.currentTimeMillis()-Prefs.getLong2("lasttimeNotSharedOnFB", 0)));
				if (System.currentTimeMillis()-Prefs.getLong2("lasttimeNotSharedOnFB", 0)>2*60*60*1000) { //2ora
					requestPostStatus();
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							CommonUtils.showDelayedToast(context, "B, Oszd meg az alkalmazast a FaceBookon, ezzel is segited a munkankat! Megosztas utan, ez a dialog nem jelenik meg egy ideig!", R.layout.mytoastgreen);						
						}					
					}, 700);
				}
			}
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when the app is installed, matching the restore in onCreate.
		if (isFacebookInstalled(context)) outState.putString(pendingActionKey, pendingAction.name());
	}
	private static void runPendingAction() {			
		PendingAction previouslyPendingAction = pendingAction;
		// Cleared before dispatching, so postStatus can set it pending again when it cannot share
		// yet.
		pendingAction = PendingAction.NONE;
		switch (previouslyPendingAction) {
			case POST_STATUS_UPDATE:
				postStatus();
				break;
		}			
	}

	private static void requestPostStatus() {
		// Passes the static canShare that onCreate computed.
		requestPermissionOrRun(PendingAction.POST_STATUS_UPDATE, canShare);
	}
	private static void postStatus() {
		String[] promoMessages = {
				"Használtam az androidos chat5 chat.hu alkalmazást, töltsd le te is! https://play.google.com/store/apps/details?id=com.zenvovio.chathu5",
				"Te még nem töltötted le a chat5 android klienst? https://play.google.com/store/apps/details?id=com.zenvovio.chathu5",
				"Töltsd le most a chat5 androidos chat.hu alkalmazást Te is! https://play.google.com/store/apps/details?id=com.zenvovio.chathu5",
				"Szedd le a chat5 chat.hu alkalmazást MOST! https://play.google.com/store/apps/details?id=com.zenvovio.chathu5"
		};	
		// A random element from the four texts becomes the link description.
		String promoMessage = CommonUtils.randomElement(promoMessages);	

		Profile profile = Profile.getCurrentProfile();
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentTitle("Chat5 androidra")
				.setContentDescription(promoMessage)
				.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.zenvovio.chathu5"))
				.build();
		// The dialog is used when it can show. Otherwise the share API is used when a profile and
		// publish permission exist. Otherwise the action stays pending for the login or profile
		// callbacks.
		if (canShare) shareDialog.show(content);
		else if (profile!=null && hasPublishPermission()) ShareApi.share(content, shareCallback);
			else pendingAction = PendingAction.POST_STATUS_UPDATE;
	}
	/**
	 * True only with a current access token whose getPermissions() contains publish_actions.
	 */
	private static boolean hasPublishPermission() {
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			return accessToken != null && accessToken.getPermissions().contains("publish_actions");
	}
	/**
	 * With a token, the action is set pending and runs now if permission exists; otherwise
	 * publish_actions is passed to LoginManager.logInWithPublishPermissions and the login or
	 * profile callbacks run it.
	 * Without a token it runs only when canShare, and otherwise nothing changes.
	 */
	private static void requestPermissionOrRun(PendingAction action, boolean canShare) {
		if (AccessToken.getCurrentAccessToken() != null) {
			pendingAction = action;
			if (hasPublishPermission()) runPendingAction();
			else {
				List<String> permissions = Arrays.asList("publish_actions");
				LoginManager.getInstance().logInWithPublishPermissions(activity, permissions);
			}
		} else if (canShare) {
			pendingAction = action;
			runPendingAction();
		}
	}
}
