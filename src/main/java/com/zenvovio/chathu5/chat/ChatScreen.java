/*
 * Runs the main chat screen of the app as one static controller: initMainScreen binds the
 * Activity's views, builds the two sliding side menus, the ad and title bars and the bottom
 * gallery drawer, and wires every button and key handler. The text of headText names the current
 * chat as slash-separated fields, and sending, unsubscribing, banning and panel layout all parse
 * it to tell the log, a public room and a private chat apart. Chat containers come from
 * ChatListView objects that other classes keep in ChatSocketClient lists, and this class only
 * attaches, shows and hides them. Room buttons live in privateButtonsRow. Delayed work, such as
 * layout fixes, menu actions, gallery thumbnails and image flips, is posted to uiHandler.
 */
package com.zenvovio.chathu5.chat;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;
import com.gc.materialdesign.views.ButtonFlat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tekle.oss.android.animation.AnimationFactory;
import com.zenvovio.chathu5.ChathuInformationsActivity;
import com.zenvovio.chathu5.ChathuLoginActivity;
import com.zenvovio.chathu5.ChathuOptionsAvtivity;
import com.zenvovio.chathu5.ChathuService;
import com.zenvovio.chathu5.ChathuStartActivity;
import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.anim.Animations;
import com.zenvovio.chathu5.net.HttpFetcher;
import com.zenvovio.chathu5.camera.PhotoUploader;
import com.zenvovio.chathu5.chat.filter.ProfanityFilter;
import com.zenvovio.chathu5.items.ChatMessage;
import com.zenvovio.chathu5.items.adapters.ChatMessageAdapter;
import com.zenvovio.chathu5.items.adapters.ImageGridAdapter;
import com.zenvovio.chathu5.items.adapters.SimpleUserAdapter;
import com.zenvovio.chathu5.items.customviews.EditTextBackEvent;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.items.customviews.HexagonImageView;
import com.zenvovio.chathu5.items.customviews.MultipleOrientationSlidingDrawer;
import com.zenvovio.chathu5.items.customviews.TouchImageView;
import com.zenvovio.chathu5.items.dialogs.PhotoShareDialog;
import com.zenvovio.chathu5.items.dialogs.YouTubePanel;
import com.zenvovio.chathu5.mybuttons.MyButtonOptions;
import com.zenvovio.chathu5.mybuttons.MyButtonOptionsRed;
import com.zenvovio.chathu5.mybuttons.MyButtonPublicPrivate;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.DeviceUtils;
import com.zenvovio.chathu5.util.ImageDownloader;
import com.zenvovio.chathu5.util.ImageFinder;
import com.zenvovio.chathu5.util.ImageUtils;
import com.zenvovio.chathu5.util.Logger;
import com.zenvovio.chathu5.util.Prefs;
import com.twotoasters.jazzylistview.JazzyGridView;
import com.twotoasters.jazzylistview.JazzyListView;

import hu.zenvovio.materialdesign.views.RippleRelativeLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the class holds the views and state of one chat screen for the whole
 * process. context must be set to the hosting Activity before any method here that inflates views,
 * casts context or looks views up.
 */
public class ChatScreen {
	/**
	 * Built lazily by showUsersPanel and then reused. It lists the users of whichever chat was
	 * passed most recently, through a fresh adapter on each call.
	 */
	public static ChatListView sideUsersChat;
	public static FrameLayout sideUsersContainer;
	public static JazzyListView roomsListView;
	static JazzyGridView galleryGrid;
	public static ImageGridAdapter galleryAdapter;
	/**
	 * Created when the class is first loaded. A Handler built with no arguments binds to the
	 * Looper of that thread, so every Runnable posted here (delayed layout fixes, side-menu
	 * actions, gallery thumbnails, image flips) runs on that thread, in posting order for
	 * undelayed posts.
	 */
	static final Handler uiHandler = new Handler();

	/**
	 * Besides being the user info dialog, a non-null value is the done flag of initMainScreen, so
	 * it must not be reset to null unless a full rebuild of the screen is wanted.
	 */
	public static Dialog userInfoDialog;
	public static int screenWidth;
	public static int screenHeight;


	public static FrameLayout imageOverlay;

	/**
	 * Wall-clock milliseconds of the last confirmed upload, set in the yes handler of
	 * confirmAndInsertImage and 0 until then.
	 */
	public static long lastImageSentTime = 0;
	/**
	 * Cleared by the login button before it starts the login activity.
	 */
	public static boolean roomsAutoJoined;
	/**
	 * Set in initMainScreen from CommonUtils.isTablet; in landscape it widens the left panel's
	 * base margin from 170 dp to 250 dp.
	 */
	public static boolean tabletMode = false;
	

	public static View roomsMenuView;
	

	public static View youtubeView;

	public static TextView sideUsersTitle;

	private static void openUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		if (url.startsWith("www."))
			url = "http://" + url;

		i.setData(Uri.parse(url));

		context.startActivity(i);

	}

	/**
	 * Picks one of three viewers for a link. Image-like URLs whose fetched result reports an image
	 * type open in the in-app overlay through ImageDownloadTask, the four YouTube watch prefixes
	 * go to YouTubePanel, and everything else, including every failure, opens externally through
	 * openUrl.
	 */
	public static void openLink(String url) {

		url = url.replace("myhttp://", "");
		if (url.startsWith("www."))
			url = "http://" + url;

		// A substring test on the lower-cased URL, so ".png" or ".JPG" anywhere counts, including
		// inside a query string such as "?f=a.png".
		if (url.toLowerCase().contains(".png")
				|| url.toLowerCase().contains(".jpg")
				|| url.toLowerCase().contains(".jpeg")) {
			try {
				// HttpFetcher.get runs on the calling thread and blocks it until it returns. Only
				// the literal "Content-Type:[image" in its result selects the in-app viewer.
				String headerString = HttpFetcher.get(url);

				if (headerString.contains("Content-Type:[image")) {
					new ImageDownloadTask().execute(url);
				} else {
					openUrl(url);
				}
			} catch (Exception e) {
				openUrl(url);
			}
		} else if (url.startsWith("http://www.youtube.com/watch?v=")
				|| url.startsWith("https://www.youtube.com/watch?v=")
				|| url.startsWith("https://m.youtube.com/watch?v=")
				|| url.startsWith("http://m.youtube.com/watch?v=")) {
			YouTubePanel.play(url);
		} else {
			openUrl(url);
		}
	}

	/**
	 * Returns the rightmost child of privateButtonsRow cast to Button. With an empty row
	 * getChildAt(-1) yields null, so the result is null then.
	 */
	public static Button getLastRoomButton() {
		return (Button) ChatScreen.privateButtonsRow
				.getChildAt(ChatScreen.privateButtonsRow.getChildCount() - 1);
	}

	/**
	 * Writes the HTML of the chat named in headText to external storage. A missing storage mount
	 * shows a red toast, a chat that findChatRoom cannot find saves nothing and shows nothing, and
	 * every exception is only logged, so the user sees no error toast for it.
	 */
	private static void saveLogToSdCard(Context context) {
		try {
			/** check sd card **/
			if (!ImageDownloader.isExternalStorageMounted()) {
				CommonUtils.showLayoutToast(context,
						"Az SD kártya nem elérhető, USB-n van?",
						R.layout.mytoastred);
				return;
			}

			// The room name is the part before the first slash. The log view's "log" has no slash,
			// so the whole text is used.
			String roombtnText = ChatScreen.headText.getText().toString();
			String roomName = roombtnText.split("/")[0];
			ChatListView chl = ChathuService.connection.findChatRoom(roomName);
			if (chl != null) {

				String html = chl.toHtml();

				// The file name depends only on CommonUtils.getDateStamp, so two saves with the
				// same stamp write over each other.
				String filename = "c" + CommonUtils.getDateStamp() + ".html";

				File path = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/" + "chathu/logs");

				String actualPath = Environment.getExternalStorageDirectory()
						.getPath() + "/" + "chathu/logs" + "/" + filename;

				// The directory has to exist before FileOutputStream opens the file, because that
				// stream does not create missing parent directories.
				if (!path.isDirectory())
					path.mkdirs();

				File actualFileName = new File(path, filename);

				// The log is encoded as ISO-8859-2 with an 8192-character buffer, so any reader of
				// these files must decode it with the same charset.
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(actualPath),
								"iso-8859-2"), 8192);
				// The finally block closes the stream even when write throws, and that exception
				// then reaches the outer catch and is logged.
				try {
					writer.write(html);
				} finally {
					writer.close();
				}

				CommonUtils.showLayoutToast(context,
						"A naplózás elkészült, mentve: " + actualPath,
						R.layout.mytoastgreen);

			}
		} catch (Exception ex) {
			Logger.logAll("getSelectedRTBHTMLTextAndSaveToSDCard", ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Points to the selected room button, and is null while the log button is selected.
	 */
	public static MyButtonPublicPrivate selectedRoomButton;

	/**
	 * Removes every "room_" from the key and returns the first button whose label contains the
	 * rest, so a key of "12" also matches a label holding "112". Returns null when none match.
	 * Every child of privateButtonsRow must be a MyButtonPublicPrivate, or the cast throws.
	 */
	public static Button findButtonContaining(String str) {
		MyButtonPublicPrivate b = null;
		str = str.replace("room_", "");
		for (int i = 0; i < privateButtonsRow.getChildCount(); i++) {
			b = (MyButtonPublicPrivate) privateButtonsRow.getChildAt(i);
			if (b.getLabel().indexOf(str) > -1)
				return b;
		}

		return null;
	}

	/**
	 * A snapshot that only refreshRoomButtonList fills. addRoomButton and clearRoomButtons do not
	 * touch it, so it is stale until that method runs again.
	 */
	public static List<MyButtonPublicPrivate> roomButtons = new ArrayList<MyButtonPublicPrivate>();

	public static void refreshRoomButtonList() {
		roomButtons.clear();
		MyButtonPublicPrivate b = null;
		for (int i = 0; i < privateButtonsRow.getChildCount(); i++) {
			b = (MyButtonPublicPrivate) privateButtonsRow.getChildAt(i);
			roomButtons.add(b);
		}

	}

	/**
	 * Keeps exactly one selected button across logToggleButton, which is not in privateButtonsRow,
	 * and the row's buttons. The chosen button's unread count is reset to 0, and the others keep
	 * theirs.
	 */
	public static void selectRoomButton(Button btn) {

		if (btn == logToggleButton) {
			for (int i = 0; i < privateButtonsRow.getChildCount(); i++) {
				MyButtonPublicPrivate b = (MyButtonPublicPrivate) privateButtonsRow
						.getChildAt(i);
				b.selected = false;
				b.refresh();
			}

			logToggleButton.selected = true;
			logToggleButton.setPrivateCount(0);

			// Animation failures, such as views not yet built, are swallowed so the selection
			// state below is still updated.
			try {
				titleText.startAnimation(Animations.slideRightIn);

				menuIcon.startAnimation(Animations.topToBottom);

				consoleChat.getContainer().startAnimation(Animations.slideLeftIn);
			} catch (Exception ex) {
			}

			selectedRoomButton = null;
		} else {

			// btn must be a MyButtonPublicPrivate, or this cast throws ClassCastException.
			selectedRoomButton = (MyButtonPublicPrivate) btn;

			logToggleButton.selected = false;
			logToggleButton.setPrivateCount(0);

			for (int i = 0; i < privateButtonsRow.getChildCount(); i++) {
				MyButtonPublicPrivate b = (MyButtonPublicPrivate) privateButtonsRow
						.getChildAt(i);
				b.selected = (b == btn);
				b.refresh();
				if (b == btn)
					b.setPrivateCount(0);
			}

		}

	}

	/**
	 * Synchronized on the class, together with the two clear methods. A leading "room_" is
	 * stripped (replace removes every occurrence once the prefix is present), and the first label
	 * containing the rest is returned. Any exception, such as a child of another type, yields
	 * null, as a missing room does.
	 */
	public static synchronized Button findRoomButton(String roomId) {

		roomId = roomId.startsWith("room_") ? roomId.replace("room_", "")
				: roomId;

		try {
			int btncnt = privateButtonsRow.getChildCount();
			MyButtonPublicPrivate btn = null;
			String btnid = "";

			for (int i = 0; i < btncnt; i++) {
				btn = (MyButtonPublicPrivate) privateButtonsRow.getChildAt(i);
				if (btn != null) {

					btnid = btn.getLabel().toString();

					if (btnid.indexOf(roomId) > -1) {
						return btn;
					}
				}
			}
		} catch (Exception ex) {
		}

		return null;

	}

	public synchronized static void clearRoomButtons() {

		// Only the view row is emptied. roomButtons and selectedRoomButton keep their old
		// references until they are refreshed or reassigned.
		privateButtonsRow.removeAllViews();

	}

	public synchronized static void clearPrivateRooms() {
		upperRightPanel.removeAllViews();
	}

	/**
	 * Rebuilds the upper-left panel in the order ad bar, a new hidden headText, title bar, console
	 * chat. adBar and topBar come from initSideMenu, so that must have run first. initMainScreen
	 * posts this call, so it replaces the headText and consoleChat that initMainScreen itself adds
	 * at its end.
	 */
	public synchronized static void initChatLayout() {

		upperLeftPanel.removeAllViews();

		headText = new TextView(context);
		headText.setText("Üdv a mobil chat.hu-n!");
		headText.setVisibility(View.GONE);

		// addView throws IllegalStateException for a view that already has a parent, so a second
		// call works only because removeAllViews above has detached these from this same panel.
		upperLeftPanel.addView(adBar);
		upperLeftPanel.addView(headText);
		upperLeftPanel.addView(topBar);

		// Passing upperLeftPanel with attachToRoot false only supplies layout parameters. The view
		// is really attached to rootLayout just below.
		youtubeView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.layout_youtube, upperLeftPanel, false);
		youtubeView.setVisibility(View.VISIBLE);

		rootLayout.addView(youtubeView);

		consoleChat = new ChatListView(context, "RTBlogger", 500, "public");
		upperLeftPanel.addView(consoleChat.getContainer());

		consoleChat.show();

		// "log" is the marker that sendChatMessage, unsubscribeCurrent and updateLayoutForScreen
		// treat as the console and not as a room.
		headText.setText("log");

		youtubeView.setVisibility(View.GONE);

	}

	/**
	 * New buttons are appended on the right. Animations.bottomToTop is one shared Animation
	 * object, so setting its listener here replaces the listener of any earlier call that is still
	 * running.
	 */
	public static void addRoomButton(final Button button) {

		privateButtonsRow.addView(button);

		final Animation anim = Animations.bottomToTop;

		button.startAnimation(anim);
		button.setVisibility(View.VISIBLE);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim2) {
			}

			@Override
			public void onAnimationRepeat(Animation anim2) {
			}

			@Override
			public void onAnimationEnd(Animation anim2) {
				// HorizontalScrollView clamps scrollTo to its scroll range, so aiming at the
				// button's right edge brings the end of the row, and with it the new button, into
				// view.
				ChatScreen.privateScroll.scrollTo(button.getLeft()
						+ button.getWidth(), 0);
			}
		});

	}

	/**
	 * Edge glows are recoloured before the container is added. The container must not have a
	 * parent yet, or addView throws.
	 */
	public static void attachChatToTop(ChatListView chat) {
		if (ChathuService.connection != null)
			ChathuService.connection.colorEdgeGlows();

		upperLeftPanel.addView(chat.getContainer());
	}

	public static void attachChatToBottom(ChatListView chat) {
		if (ChathuService.connection != null)
			ChathuService.connection.colorEdgeGlows();
		upperRightPanel.addView(chat.getContainer());
	}

	/**
	 * Acts only while the dialog is showing. userInfoDialog must already exist, which initMainScreen
	 * ensures. In landscape a 1280 x 720 screen gives 1250 x 640 px.
	 */
	public static void resizeUserInfoDialog() {
		if (userInfoDialog.isShowing()) {
			int orientation = DeviceUtils.getOrientation(context);
			int w, h;
			WindowManager.LayoutParams params = userInfoDialog.getWindow()
					.getAttributes();

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

				w = DeviceUtils.getScreenWidth(ChatScreen.context) - 30;
				h = DeviceUtils.getScreenHeight(ChatScreen.context) - 80;

				params.width = w;
				params.height = h;
			} else {

				// Portrait sizes the window from the opposite screen sides: a 720 x 1280 px
				// portrait screen gives width 720 - 30 = 690 and height 1280 - 100 = 1180.
				w = DeviceUtils.getScreenHeight(ChatScreen.context) - 100;
				h = DeviceUtils.getScreenWidth(ChatScreen.context) - 30;

				params.height = w;
				params.width = h;

			}

			userInfoDialog.hide();
			userInfoDialog.show();
			userInfoDialog.getWindow().setAttributes(params);
		}
	}

	/**
	 * Sets the panel margins, drawer height, grid columns, root height and menu width for the
	 * current orientation. headText must be "log" or contain a slash, because split("/")[1] would
	 * otherwise throw, and the outer catch would then end the whole pass with only the dialog
	 * resized.
	 */
	public static void updateLayoutForScreen() {
		try {
			resizeUserInfoDialog();

			// Base right margin in dp that every orientation adds, and the portrait left panel's
			// whole right margin.
			float idx = 67;

			int orientation = DeviceUtils.getOrientation(context);

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Example: in landscape a phone showing a public room gets 170 + 67 = 237 dp on
				// the left panel's right margin, which is 474 px at a density of 2.0, and the side
				// panel is pulled left by the same amount.
				int leftIdx = tabletMode ? 250 : 170;

				// The log and private chats (second field "..") use only 45 dp, which leaves more
				// room for the chat. The || stops before split for "log", which has no slash.
				if (headText.getText().toString().equals("log")
						|| headText.getText().toString().split("/")[1]
								.equals(".."))
					leftIdx = 45;

				LinearLayout.LayoutParams paramsLeftPanel = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				paramsLeftPanel.setMargins(0, 0, (int) DeviceUtils.dpToPx(leftIdx
						+ idx, context), 0);
				upperLeftPanel.setLayoutParams(paramsLeftPanel);

				LinearLayout.LayoutParams paramsSidePanel = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				paramsSidePanel.setMargins(-(int) DeviceUtils.dpToPx(leftIdx + idx,
						context), 0, 0, 0);
				upperLeftSidePanel.setLayoutParams(paramsSidePanel);

				// RIGHT
				LinearLayout.LayoutParams paramsRightPanel = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				paramsRightPanel.setMargins(
						-(int) DeviceUtils.dpToPx(leftIdx, context), 0, 0, 0);
				upperRightPanel.setLayoutParams(paramsRightPanel);

				// In landscape the drawer takes half the screen height minus 50 px, so a 720 px
				// tall screen gives 310 px.
				FrameLayout.LayoutParams prms = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, DeviceUtils.getScreenHeight(context) / 2
								- 50);
				prms.gravity = Gravity.BOTTOM;

				bottomDrawer.setLayoutParams(prms);

				galleryGrid.setNumColumns(8);

				// The root height excludes the status bar, so 1280 px with a 50 px bar gives 1230
				// px.
				LayoutParams params2 = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, DeviceUtils.getScreenHeight(context)
								- DeviceUtils.getStatusBarHeight(context));

				rootLayout.setLayoutParams(params2);

				// The behind width is 80 % of screen width, here and in portrait; 1280 px gives
				// 1024 px.
				slidingMenu.setBehindWidth((int) (DeviceUtils.getScreenWidth(context) * 0.8f));

				// New layout params only take effect on the next layout pass, so reading
				// upperLeftPanel.getWidth() at once would still give the old width. The 300 ms
				// delay lets the margins above apply first, and the input then fills the panel
				// minus the rooms button's measured width.
				uiHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inputField
								.getLayoutParams();

						LinearLayout.LayoutParams paramsEditText = new LinearLayout.LayoutParams(
								upperLeftPanel.getWidth()
										- roomsButton.getMeasuredWidth(),
								params.height);

						inputField.setLayoutParams(paramsEditText);
					}
				}, 300);

				sideUsersContainer.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						1.99f));
				// Landscape gives the users container and the rooms frame weights of 1.99 and
				// 0.01, and portrait resets both to 1.
				sideRoomsFrame.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						0.01f));

			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

				galleryGrid.setNumColumns(4);

				sideUsersContainer.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						1f));
				sideRoomsFrame.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						1f));

				// Makes the send button as wide as the rooms button was at its last measure.
				sendButton.getLayoutParams().width = roomsButton
						.getMeasuredWidth();

				LinearLayout.LayoutParams paramsLeftPanel = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				paramsLeftPanel.setMargins(0, 0,
						(int) DeviceUtils.dpToPx(idx, context), 0);
				upperLeftPanel.setLayoutParams(paramsLeftPanel);

				// In portrait the drawer takes half the screen width plus 50 px, so a 720 px wide
				// screen gives 410 px.
				FrameLayout.LayoutParams prms = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, DeviceUtils.getScreenWidth(context) / 2
								+ 50);
				prms.gravity = Gravity.BOTTOM;

				bottomDrawer.setLayoutParams(prms);

				galleryGrid.setNumColumns(4);

				LayoutParams params3 = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, DeviceUtils.getScreenHeight(context)
								- DeviceUtils.getStatusBarHeight(context));

				rootLayout.setLayoutParams(params3);

				slidingMenu
						.setBehindWidth((int) (DeviceUtils.getScreenWidth(context) * 0.8f));

				LinearLayout.LayoutParams paramsSidePanel = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				paramsSidePanel.setMargins(-(int) DeviceUtils.dpToPx(idx, context),
						0, 0, 0);
				upperLeftSidePanel.setLayoutParams(paramsSidePanel);

				LinearLayout.LayoutParams paramsRightPanel = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// dpToPx(0) is 0, so this clears any negative left margin that landscape set on
				// the right panel.
				paramsRightPanel.setMargins(-(int) DeviceUtils.dpToPx(0, context),
						0, 0, 0);
				upperRightPanel.setLayoutParams(paramsRightPanel);

				uiHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inputField
								.getLayoutParams();

						LinearLayout.LayoutParams paramsEditText = new LinearLayout.LayoutParams(
								upperLeftPanel.getWidth()
										- roomsButton.getMeasuredWidth(),

								params.height);

						inputField.setLayoutParams(paramsEditText);

					}

				}, 300);

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * headText is set to "log" before updateLayoutForScreen so the layout pass picks the narrow 45
	 * dp margin. Then the toolbar switches to the console's buttons (login, rooms, exit) and only
	 * the console chat stays visible.
	 */
	public static void showLogView() {

		headText.setText("log");
		updateLayoutForScreen();

		userInfoButton.setVisibility(View.GONE);
		killButton.setVisibility(View.GONE);
		logButton.setVisibility(View.GONE);
		loginButton.setVisibility(View.VISIBLE);
		roomsButton.setVisibility(View.VISIBLE);
		exitButton.setVisibility(View.VISIBLE);

		try {

			titleText.startAnimation(Animations.slideRightIn);

			menuIcon.startAnimation(Animations.topToBottom);

			titleText.setText(Html
					.fromHtml("<b><font color='#ffffff'>Napló</font></b>"));
			sideUsersTitle.setText("Napló");
			// The input, subtitle, ban and send buttons are hidden because the console accepts no
			// messages.
			CommonUtils.fadeOutAll(context, new View[] { inputField,
					subtitleText, banButton, sendButton }, -1);

			CommonUtils.fadeIn(context, exitButton, -1);

			// Nothing above the try depends on these calls, so an exception here still leaves the
			// button visibility set.
			showOnlyChat(consoleChat);
			hideSideUserChats();

		} catch (Exception ex) {
		}

	}

	/**
	 * Hides every user list in ChatSocketClient.userListeners and shows the given one. A null chat
	 * stops after the hiding, so the side list and the kill button are left as they were.
	 */
	public static void showUsersPanel(ChatListView chat) {

		ChatListView lv;
		for (int i = 0; i < ChatSocketClient.userListeners.size(); i++) {
			lv = ChatSocketClient.userListeners.get(i);
			if (lv != null)
				lv.hide();

		}
		if (chat != null) {
			chat.show();
		} else
			return;

		// The container holds exactly two children before the side list is added. After the first
		// add the count is three, so the list is created only once.
		if (sideUsersContainer.getChildCount() == 2) {
			sideUsersChat = new ChatListView(context, "sideusers", 1000,
					"userlist");

			sideUsersContainer.setPadding(30, 0, 0, 5);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.FILL_VERTICAL;
			// The list starts 20 px below the title's layout height and leaves 200 px free at the
			// bottom.
			lp.setMargins(0, sideUsersTitle.getLayoutParams().height + 20, 0,
					200);
			sideUsersChat.getContainer().setLayoutParams(lp);

			sideUsersContainer.addView(sideUsersChat.getContainer());

		}

		// A new adapter over chat.getMessages() replaces the side list's adapter on each call. A
		// "sort" pref of 1 sorts alphabetically, and every other value, including the default 0,
		// sorts by login time.
		ChatMessageAdapter adapter = new ChatMessageAdapter(null,
				ChatScreen.context, R.layout.rtbs_list_adapter,
				R.id.label, R.id.age, chat.getMessages());

		if (Prefs.getInt2("sort", 0) == 1)
			adapter.sortBy(ChatMessage.SortOrder.SORT_ABC);
		else
			adapter.sortBy(ChatMessage.SortOrder.SORT_LOGINTIME);

		adapter.autoSort = true;

		sideUsersChat.getListView().setAdapter(adapter);

		killButton.setVisibility(View.GONE);

	}

	/**
	 * Any exception while walking the listener list is swallowed, so a failure here never reaches
	 * the caller.
	 */
	public static void hideSideUserChats() {
		try {
			ChatListView lv;
			for (int i = 0; i < ChatSocketClient.userListeners.size(); i++) {
				lv = ChatSocketClient.userListeners.get(i);
				if (lv != null)
					lv.hide();
			}

		} catch (Exception ex) {

		}
	}

	/**
	 * The side list's adapter is sorted first, inside the same try. If that throws, for example
	 * before showUsersPanel has built sideUsersChat, the per-chat adapters are not sorted either.
	 */
	public static void sortSideUsers(ChatMessage.SortOrder order) {
		ChatListView lv;
		try {
			((ChatMessageAdapter) sideUsersChat.getListView().getAdapter()).sortBy(order);

			for (int i = 0; i < ChatSocketClient.userListeners.size(); i++) {
				lv = ChatSocketClient.userListeners.get(i);
				if (lv != null)
					lv.getAdapter().sortBy(order);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Only ChatSocketClient.chatListeners are hidden, so any view outside that list, such as the
	 * console, keeps its visibility unless the caller hides it. The adapter is refreshed before
	 * showing, and show runs only when the container is not already visible.
	 */
	private static void showOnlyChat(ChatListView chatToShow) {
		ChatListView lv;
		//hide everything
		try {
			for (int i = 0; i < ChatSocketClient.chatListeners.size(); i++) {
				lv = ChatSocketClient.chatListeners.get(i);
				if (lv != null)
					lv.hide();
			}

		} catch (Exception ex) {
		}
		
		if (chatToShow != null) {
			
			chatToShow.getAdapter().notifyDataSetChanged();
			if (chatToShow.getContainer().getVisibility() != View.VISIBLE)
				chatToShow.show();
		}

	}

	/**
	 * Built in initMainScreen and started later by the side-menu handlers, so they are null until
	 * then.
	 */
	static Intent informationsIntent;
	static Intent optionsIntent;

	public static FrameLayout rootLayout;
	private static FrameLayout sideMenuOptionsFrame;
	private static FrameLayout sideRoomsFrame;

	public static LinearLayout upperBar;
	public static LinearLayout upperLeftPanel;
	public static LinearLayout upperLeftSidePanel;
	public static LinearLayout upperRightPanel;

	static LinearLayout bottomBar;

	public static LinearLayout lowerLeftPanel;
	public static LinearLayout lowerRightPanel;

	public static LinearLayout privateButtonsRow;
	private static LinearLayout adBar;
	public static HorizontalScrollView privateScroll;

	private static Intent loginIntent;

	public static LinearLayout menuLayer;
	private static MyButtonOptions loginButton;
	public static MyButtonPublicPrivate logToggleButton;
	private static MyButtonOptionsRed killButton;
	private static MyButtonOptions logButton;
	private static MyButtonOptions exitButton;
	private static MyButtonOptions sendButton;
	public static TextView headText;
	public static EditTextBackEvent inputField;

	public static ChatListView consoleChat;

	public static Spinner ageFromSpinner;
	public static Spinner ageToSpinner;
	public static Spinner showInListSpinner;

	/**
	 * Start position of the next zero-length TranslateAnimation on pre-Honeycomb devices, which
	 * have no setTranslationY.
	 */
	private static float lastTranslateY = 0.0f;

	public static Context context;
	private static MyButtonOptionsRed banButton;
	private static FrameLayout mainLayout;

	private static FrameLayout drawerContent;

	private static List<String> imageUrls;

	private static MyButtonOptions userInfoButton;

	public static JazzyListView searchList;

	public static MyButtonOptions roomsButton;

	public static SlidingMenu slidingMenu;

	private static LinearLayout leftDrawerContainer;
	private static LinearLayout rightDrawerContainer;

	private static View sideMenuView;

	private static HexagonImageView logoImage;
	public static TextView sideMenuText;
	private static RippleRelativeLayout optionsButton;
	private static RippleRelativeLayout takePhotoButton;
	private static RippleRelativeLayout searchButton;
	private static RippleRelativeLayout infoButton;
	private static LinearLayout topBar;
	public static LinearLayout leftMenuLayer;
	private static LinearLayout rightMenuLayer;

	public static LinearLayout drawerPlaceholder;
	private static RippleRelativeLayout exitRipple;

	private static TextView titleText;
	public static TextView subtitleText;

	private static RippleRelativeLayout mailMeButton;

	public static MultipleOrientationSlidingDrawer bottomDrawer;

	private static RelativeLayout drawerHandle;
	/**
	 * Set after the first room list reaches the rooms sidebar during a menu slide, which stops
	 * later slides from rebuilding it. initMainScreen clears it.
	 */
	private static boolean roomsSent;
	/**
	 * Saved on every scroll-state change of the rooms list and restored when loadRoomList builds a
	 * new adapter, so the list keeps its position across rebuilds.
	 */
	private static Parcelable listScrollState;
	
	
	private static boolean secretUnlocked = false;

	/**
	 * Builds the 50 dp ad bar, the title bar (menu icon, title, subtitle) and the left/right
	 * SlidingMenu with its listeners, then fills the left drawer with the options menu and calls
	 * initRoomsSideMenu for the right one. initChatLayout and applyThemeColors read the views
	 * created here, so this must run before them.
	 */
	private static void initSideMenu() {

		adBar = new LinearLayout(ChathuStartActivity.context);
		adBar.setBackgroundColor(Color.argb(50, 100, 100, 100));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) DeviceUtils.dpToPx(50.0f, context));
		params.gravity = Gravity.TOP | Gravity.LEFT;

		adBar.setLayoutParams(params);
		adBar.setOrientation(LinearLayout.HORIZONTAL);
		adBar.setGravity(Gravity.CENTER);

		AdView adView = new AdView(context);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.BANNER);

		adBar.addView(adView);

		// Begin loading your ad request.
		adView.loadAd(new AdRequest.Builder().build());

		topBar = new LinearLayout(ChathuStartActivity.context);
		params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;

		topBar.setLayoutParams(params);
		topBar.setOrientation(LinearLayout.HORIZONTAL);

		menuIcon = new MaterialMenuView(ChathuStartActivity.context);
		// The menu icon has a fixed size of 50 x 90 px, not dp, so it looks smaller on denser
		// screens.
		FrameLayout.LayoutParams mmparams = new FrameLayout.LayoutParams(50, 90);

		menuIcon.setLayoutParams(mmparams);

		menuIcon.setBackgroundResource(R.drawable.menu_select);
		menuIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});

		titleText = new TextView(ChathuStartActivity.context);

		FrameLayout.LayoutParams tparams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tparams.gravity = Gravity.LEFT;

		titleText.setText("Napló");
		titleText.setTextColor(Color.parseColor("#ccffffff"));
		titleText.setTextSize(20);

		titleText.setLayoutParams(tparams);

		titleText.setMaxLines(1);
		titleText.setEllipsize(TextUtils.TruncateAt.END);

		titleText.setShadowLayer(0.01f, 2f, 2f,
				Color.parseColor("#99000000"));

		subtitleText = new TextView(ChathuStartActivity.context);

		tparams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		subtitleText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		tparams.gravity = Gravity.RIGHT;

		subtitleText.setText("");
		subtitleText.setTextColor(Color.parseColor("#66ffffff"));
		subtitleText.setTextSize(20);
		subtitleText.setPadding(10, 0, 0, 0);
		subtitleText.setLayoutParams(tparams);
		subtitleText.setMaxLines(1);
		subtitleText.setEllipsize(TextUtils.TruncateAt.END);

		subtitleText.setShadowLayer(0.01f, 2f, 2f,
				Color.parseColor("#99000000"));

		topBar.addView(menuIcon);
		topBar.addView(titleText);

		topBar.addView(subtitleText);

		// The menu belongs to ChathuStartActivity.activity, so that activity must exist before
		// this runs.
		slidingMenu = ChathuStartActivity.activity.getSlidingMenu();
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);

		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);

		// The first width is 80 % of the screen height, so 1280 px gives 1024 px.
		// updateLayoutForScreen later resets it from the screen width.
		slidingMenu.setBehindWidth((int) (DeviceUtils.getScreenHeight(context) * 0.8f));
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setShadowWidth(30);

		slidingMenu.setMenu(R.layout.drawer_left);
		slidingMenu.setSecondaryMenu(R.layout.drawer_right);

		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

			@Override
			public void onClosed() {

				// A closed menu puts the icon back at transformation offset 0, and onOpened below
				// sets it to 1, so the icon settles even if the last slide callback stopped
				// between the two.
				menuIcon.setTransformationOffset(
						MaterialMenuDrawable.AnimationState.BURGER_ARROW, 0);
			}
		});

		slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {

				CommonUtils.fadeOut(ChatScreen.context, leftMenuLayer,
						R.anim.animalpha_out);

			}
		});

		slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {

				menuIcon.setTransformationOffset(
						MaterialMenuDrawable.AnimationState.BURGER_ARROW, 1);
			}
		});

		final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

		// The slide listener eases out the title and turns the icon while the menu moves, and it
		// also loads the room list the first time the room data is ready.
		slidingMenu.setOnSlideListener(new SlidingMenu.f() {

			@Override
			public void a(int arg0, float offset, int arg2) {

				// Scales the offset so that 0.8, the behind-width fraction, counts as fully open.
				// An offset of 0.4 gives 0.5, so the title gets alpha 0.4 and a left padding of
				// 100 px.
				float openFraction = Math.abs(offset) / 0.8f;

				titleText.setAlpha(0.9f - openFraction);
				titleText.setPadding((int) (200f * openFraction), 0, 0, 0);

				if (offset != 0) {

					// The clamp comes after the alpha and padding use, so only the icon's
					// transformation is held to 1.
					if (openFraction > 1)
						openFraction = 1;

					// While the menu is showing the icon runs from 2 down to 1 as the menu opens
					// further, and otherwise it runs from 0 to 1.
					menuIcon.setTransformationOffset(
							MaterialMenuDrawable.AnimationState.BURGER_ARROW,
							slidingMenu.isMenuShowing() ? 2f - openFraction
									: (openFraction)

					);

				}

				// The room list is pushed into the sidebar at the first non-zero, non-negative
				// offset after ChatRoomManager.roomListLoaded turns true. roomsSent then keeps
				// every later slide from rebuilding it.
				if (offset >= 0) {
					if (!roomsSent) {
						if (offset == 0)
							roomsSent = false;
						else if (offset != 0) {

							if (ChatRoomManager.roomListLoaded) {
								if (!roomsSent) {

									ChatConnection sc = ChathuService.connection;

									// The three arrays must be parallel, because loadRoomList
									// walks them by the length of rooms.
									String[] rooms = sc.getRoomPaths();
									boolean[] isconfroom = sc.getRoomFlags();
									int[] roomsid = sc.getRoomIds();

									Bundle b = new Bundle();

									b.putStringArray("rooms", rooms);
									b.putBooleanArray("isconfrooms", isconfroom);
									b.putIntArray("roomsid", roomsid);
									loadRoomList(b);
									roomsSent = true;
								}

							}

						}
					}
				}

			}
		});

		leftDrawerContainer = (LinearLayout) slidingMenu.getMenu()
				.findViewById(R.id.left_drawer);

		rightDrawerContainer = (LinearLayout) slidingMenu.getSecondaryMenu()
				.findViewById(R.id.right_drawer);

		leftMenuLayer = (LinearLayout) slidingMenu.getMenu().findViewById(
				R.id.myMenuLayerLeft);

		// Tapping the layer fades it out, as the menu's close listener does. The right layer below
		// behaves the same way.
		leftMenuLayer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				CommonUtils.fadeOut(ChatScreen.context, leftMenuLayer,
						R.anim.animalpha_out);

			}
		});

		rightMenuLayer = (LinearLayout) slidingMenu.getSecondaryMenu()
				.findViewById(R.id.myMenuLayerRight);
		rightMenuLayer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				CommonUtils.fadeOut(ChatScreen.context, rightMenuLayer,
						R.anim.animalpha_out);

			}
		});

		ViewGroup root = (ViewGroup) ((Activity) ChatScreen.context)
				.findViewById(android.R.id.content);
		// Inflated against the content root only for layout parameters. It is attached to the left
		// drawer near the end of this method.
		sideMenuView = ((Activity) ChatScreen.context).getLayoutInflater()
				.inflate(R.layout.sidemenu_options, root, false);

		logoImage = (HexagonImageView) sideMenuView
				.findViewById(R.id.imageViewSideMenuIconLogo);

		sideMenuText = (TextView) sideMenuView
				.findViewById(R.id.textViewSideMenuText);

		optionsButton = (RippleRelativeLayout) sideMenuView
				.findViewById(R.id.buttonSideMenuOptions);
		takePhotoButton = (RippleRelativeLayout) sideMenuView
				.findViewById(R.id.buttonSideMenuTakePhoto);
		searchButton = (RippleRelativeLayout) sideMenuView
				.findViewById(R.id.buttonSideMenuSearch);
		infoButton = (RippleRelativeLayout) sideMenuView
				.findViewById(R.id.buttonSideMenuInfo);
		exitRipple = (RippleRelativeLayout) sideMenuView
				.findViewById(R.id.buttonSideMenuExit);

		sideMenuOptionsFrame = (FrameLayout) sideMenuView
				.findViewById(R.id.sidemenuOptionsFL);

		mailMeButton = (RippleRelativeLayout) sideMenuView
				.findViewById(R.id.buttonSideMenuMailMe);
		
		// Opens a chooser for an ACTION_SEND mail intent of type message/rfc822 with a fixed
		// recipient and subject and an empty body, using request code 1, then closes the side
		// menu.
		mailMeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				emailIntent.putExtra(
						android.content.Intent.EXTRA_EMAIL,
						new String[] { "feedback@mail.example" });

				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Reklámozás, BUG-ok");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						"");
				emailIntent.setType("message/rfc822");
				((Activity) context).startActivityForResult(
						Intent.createChooser(emailIntent, "Válassz e-mail klienst"),
						1);
				
				
				slidingMenu.showContent();

			}
		});
		

		logoImage.setRippleEnabled(false);
		sideMenuText.setText("");

		logoImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatOptionsMenu.showProfileMenu(context);
			}
		});

		exitRipple.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				slidingMenu.showContent();

				// The action runs 200 ms after slidingMenu.showContent(), on uiHandler. The handlers below
				// follow the same pattern.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ChathuStartActivity.exitApp();
					}

				}, 200);

			}

		});

		optionsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				slidingMenu.showContent();

				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						context.startActivity(optionsIntent);
					}

				}, 200);

			}

		});
		takePhotoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				slidingMenu.showContent();

				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ChatOptionsMenu.showCameraMenu(context);
					}

				}, 200);

			}

		});

		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				slidingMenu.showContent();

				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						// The search layer only opens when a connection exists and the user is
						// logged in. Otherwise the tap just closes the menu. Both search buttons
						// get new listeners each time the layer opens.
						if (ChathuService.connection != null && ChatRoomManager.loggedIn) {

							LinearLayout myLayer = (LinearLayout) ((Activity) context)
									.findViewById(R.id.myLayer);
							myLayer.setVisibility(View.VISIBLE);
							myLayer.startAnimation(Animations.slideLeftIn);

							((Activity) context).findViewById(R.id.buttonSearch)
									.setOnClickListener(
											new View.OnClickListener() {
												public void onClick(View v) {
													// The search runs only once the room list has
													// loaded, and otherwise an alert is shown.
													if (ChatRoomManager.roomListLoaded)
														SearchViewHelper
																.runSearch(context);
													else
														CommonUtils
																.showAlertDialog(
																		"",
																		"Még nem vagy belépve!",
																		ChatScreen.context);

												}
											});

							((Activity) context).findViewById(R.id.buttonBack)
									.setOnClickListener(
											new View.OnClickListener() {
												public void onClick(View v) {
													SearchViewHelper
															.hideLayer(context);
												}
											});
						}
					}
				}, 200);

			}

		});

		infoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				slidingMenu.showContent();

				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						context.startActivity(informationsIntent);
					}

				}, 200);

			}

		});

		// The left drawer's own children are replaced by the options view.
		leftDrawerContainer.removeAllViews();

		leftDrawerContainer.addView(sideMenuView);

		initRoomsSideMenu();

		// The default avatar shows until a later showLogoBitmap call replaces it.
		showLogoBitmap(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.avatar_male));

	}

	public static MaterialMenuView menuIcon;

	/**
	 * Sets up the bottom drawer with a photo grid and moves mainLayout along with the drawer while
	 * it slides. The grid fills on a background thread and ends with a placeholder tile.
	 */
	private static void initBottomDrawer() {

		drawerHandle = (RelativeLayout) ((Activity) context)
				.findViewById(R.id.drawer_down_handle);

		bottomDrawer = (MultipleOrientationSlidingDrawer) ((Activity) context)
				.findViewById(R.id.drawer_down);

		// The first height is half the screen width. updateLayoutForScreen later replaces it with
		// its own orientation formulas.
		FrameLayout.LayoutParams prms = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, DeviceUtils.getScreenWidth(context) / 2);

		prms.gravity = Gravity.BOTTOM;

		bottomDrawer.setLayoutParams(prms);

		bottomDrawer
				.setOnDrawerSlideListener(new MultipleOrientationSlidingDrawer.OnDrawerSlideListener() {

					@SuppressLint("NewApi")
					@Override
					public void onSlide(int offsetInPixels, int bH) {

						// The main layout is shifted by the drawer offset minus its height. With
						// bH 360 and an offset of 120 the layout moves to -240 px.
						float translateY = -bH + offsetInPixels;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

							mainLayout.setTranslationY(translateY);
						} else {

							// Older platforms fake the move with a zero-duration
							// TranslateAnimation that starts at the previous position and keeps
							// its end state through setFillAfter.
							TranslateAnimation anim = new TranslateAnimation(
									0, 0, lastTranslateY, translateY);
							anim.setDuration(0);
							anim.setFillAfter(true);
							mainLayout.startAnimation(anim);

							lastTranslateY = translateY;
						}

					}
				});

		drawerContent = (FrameLayout) ((Activity) context)
				.findViewById(R.id.drawer_down_content);

		galleryGrid = new JazzyGridView(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		galleryGrid.setLayoutParams(params);
		galleryGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		galleryGrid.setNumColumns(4);

		galleryGrid.setVerticalSpacing(1);
		galleryGrid.setHorizontalSpacing(1);

		galleryAdapter = new ImageGridAdapter(context);

		galleryGrid.setAdapter(galleryAdapter);
		galleryGrid.setDrawSelectorOnTop(true);

		galleryGrid.setSelector(R.drawable.grid_selector);
		galleryGrid
				.setTransitionEffect(new com.twotoasters.jazzylistview.a.c());

		// An invisible full-size layer placed above the grid in the drawer's frame.
		drawerPlaceholder = new LinearLayout(context);

		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		drawerPlaceholder.setLayoutParams(params2);

		drawerContent.removeAllViews();
		drawerContent.addView(galleryGrid);
		drawerContent.addView(drawerPlaceholder);

		drawerPlaceholder.setVisibility(View.INVISIBLE);

		final FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// Waits for the first layout so the handle has a real height, then gives mainLayout a
		// bottom margin of that height so the content sits above the handle. The listener removes
		// itself, so later handle size changes are not applied.
		drawerHandle.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {

						mainParams.gravity = Gravity.BOTTOM;

						mainParams.setMargins(0, 0, 0,
								drawerHandle.getHeight());

						mainLayout.setLayoutParams(mainParams);

						drawerHandle.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);

					}
				});

		// Finds and decodes up to the requested images off the UI thread. Each thumbnail is handed
		// to the adapter through uiHandler, because adapters must be changed on the UI thread. A
		// null thumbnail is skipped, and one image's exception does not stop the rest.
		new Thread(new Runnable() {

			@Override
			public void run() {

				imageUrls = ImageFinder.findImages(ChatScreen.context, 50);
				for (final String path : imageUrls) {

					try {
						final Bitmap thumb = ImageUtils
								.decodeThumbnail(path, 100);
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (thumb != null) {
									galleryAdapter.addImage(thumb, path);
									galleryAdapter.notifyDataSetChanged();
								}

							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Undelayed posts run in order, so this placeholder tile, with the path "tobbkep",
				// always ends up after every thumbnail posted above.
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						galleryAdapter.addImage(makePlaceholderBitmap(100), "tobbkep");
						galleryAdapter.notifyDataSetChanged();
					}
				});

			}
		}).start();

	}

	/**
	 * Draws a dim x dim ARGB tile: a dark gray fill (the rectangle past the edges is clipped),
	 * then white text centered horizontally. For dim 100 and text bounds of 60 x 10 px, x = 50 -
	 * 30 = 20 and the baseline y = 50 - 5 + 10 = 55.
	 */
	private static Bitmap makePlaceholderBitmap(int dim) {

		Bitmap icon = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);

		String text = "TÖBB KÉP";

		Paint paint = new Paint();
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(300);
		canvas.drawRect(0F, 0F, (float) dim+10, (float) dim+10, paint);
		
		Rect bounds = new Rect();

		paint.getTextBounds(text, 0, text.length(), bounds);

		// draw
		int x = canvas.getWidth() / 2 - bounds.width() / 2 ;
		int y = canvas.getHeight() / 2 - bounds.height() / 2 +10;

		paint.setStrokeWidth(1);
		paint.setColor(Color.WHITE);
		canvas.drawText(text, x, y, paint);

		return icon;
	}

	public static void confirmAndInsertImage(final String imagePath) {

		if (imagePath != null && !imagePath.startsWith("http://")) {

			final PhotoShareDialog psd = new PhotoShareDialog(context,
					"<b>Biztosan belinkeled ezt a képet?</b><br>" +
					"<small>AndroidGallery mappába tölti fel, törölni az oldalmenüben tudod, rögtön belinkeli a közösbe / privátba..</small>");

			psd.addButtons("igen", "nem", new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if (ChatScreen.bottomDrawer != null
							&& ChatScreen.bottomDrawer
									.isOpened())
						ChatScreen.bottomDrawer
								.animateClose();

					PhotoUploader.uploadToNewAlbum(imagePath);
					lastImageSentTime = System
							.currentTimeMillis();
					psd.hideInstantly();
					

					
				}
			}, new OnClickListener() {

				@Override
				public void onClick(View v) {
					psd.hide();
				}
			});

			psd.showPhoto(imagePath);

			psd.show();

		} else
			CommonUtils.showWarningToast(context,
					"Nem megfelelő kép, kérlek válassz mást!");

	}

	/**
	 * Sends the censored text to the chat named by headText. A third field of "0" means a public
	 * room whose id is the second field, so "r/12/0/Lobby" goes to room 12. Any other third field
	 * means a private chat, so "nick/../7/42" has partner 42 and is looked up as "nick/". Any
	 * exception is logged and the message is dropped.
	 */
	private static void sendChatMessage(String mtext) {
		final ChatConnection sc = ChathuService.connection;

		String roombtnText = ChatScreen.headText.getText().toString();
		String name;

		final String message = ProfanityFilter.getInstance().censor(
				mtext);

		try {
			// indexOf > 0 requires a slash after the first character, so "log" and the welcome
			// text skip sending entirely.
			if (roombtnText.indexOf("/") > 0) {
				if (roombtnText.split("/")[2].equals("0")
						&& !roombtnText.equals("log")) {

					int roomId = CommonUtils.toInt(roombtnText.split("/")[1]);
					inputField.setText("");
					// Rooms whose header contains this literal are written with
					// writeRoomChatPacket instead of sendRoomChat.
					if (roombtnText.indexOf("Vendégszoba") > -1)
						sc.writeRoomChatPacket(message, roomId, true);
					else
						sc.sendRoomChat(message, roomId);

					sc.lastActivityTime = System.currentTimeMillis();

				}

				// private chat
				if (!roombtnText.split("/")[2].equals("0")
						&& !roombtnText.equals("log")) {
					int partnerId = CommonUtils.toInt(roombtnText.split("/")[3]);
					name = roombtnText.split("/")[0];

					ChatListView rtb = sc.findChatRoom(name + "/");
					// The id used for sending is the third field of the chat view's own room name,
					// not of headText.
					String subid = rtb.getRoomName().toString().split("/")[2];

					boolean hasStatusMarker = false;

					int profileId = UserSearch.findProfileIdByName(name);
					// A partner no longer found by name gets a red toast, and the method returns
					// before the input is cleared, so the typed text stays.
					if (profileId == -1) {
						CommonUtils.showLayoutToast(ChatScreen.context, name
								+ " már nincs a chaten!",
								R.layout.mytoastred);
						return;
					}
					// hasStatusMarker: the last or the previous line of the private chat matches one
					// of these status markers. Checking both lines means a marker followed by one
					// more line still counts.
					hasStatusMarker = rtb != null
							&& (rtb.getLastMessage().indexOf("*** Befejezte") > -1
									|| rtb.getLastMessage().indexOf("*** Ne zavarj") > -1
									|| rtb.getLastMessage().indexOf("Automata ") > -1
									|| rtb.getLastMessage().indexOf(">>> Most m") > -1
									|| (rtb.getLastMessage().indexOf("*** Visszal") > -1 && rtb
											.getLastMessage().indexOf("chatre") > -1)
									|| rtb.getPreviousMessage().indexOf("*** Befejezte") > -1
									|| rtb.getPreviousMessage().indexOf("Automata ") > -1
									|| rtb.getPreviousMessage().indexOf("*** Ne zavarj") > -1
									|| rtb.getPreviousMessage().indexOf(">>> Most m") > -1
									|| (rtb.getPreviousMessage().indexOf("*** Visszal") > -1 && rtb
											.getPreviousMessage().indexOf("chatre") > -1));
					if (hasStatusMarker) {
						// When a status marker is present a command is sent first. Its target is
						// the id found by name when the last line holds the returned-to-chat
						// marker, and partnerId otherwise.
						sc.sendCommand(
								"m private -1 "
										+ (rtb.getLastMessage().indexOf("*** Visszal") > -1
												&& rtb.getLastMessage().indexOf("chatre") > -1 ? UserSearch
												.findIdByName(name)
												: partnerId));
					}
					inputField.setText("");
					// Empty input stops here, after any status command has gone out, so pressing
					// Enter on an empty field can still send that command.
					if (mtext.equals(""))
						return;

					if (hasStatusMarker) {

						// With a marker present the text is stored as ChatConfig.statusText
						// instead of being sent as a private message.
						ChatConfig.statusText = message;

					} else {
						// The private message goes out 100 ms later on uiHandler. subid is parsed
						// with Integer.parseInt inside that Runnable, so a non-numeric id throws
						// there rather than in the catch below.
						uiHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								sc.sendPrivateChat(message, Integer.parseInt(subid));

								sc.lastActivityTime = System.currentTimeMillis();

								if (DeviceUtils.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE)
									CommonUtils.hideKeyboard(context,
											inputField);

							}
						}, 100);

					}

				}
			}
		} catch (Exception ex) {
			Logger.logAll("EditTextSend err", ex + "");
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * logoImage comes from initSideMenu, so this throws NullPointerException before that has run.
	 */
	public static void showLogoBitmap(Bitmap img) {
		logoImage.setImageBitmap(img);
	}

	/**
	 * One-time setup. A non-null userInfoDialog marks it as done, so later calls return at once.
	 * context must be the Activity, because nearly every lookup below casts it.
	 */
	public static void initMainScreen() {

		if (userInfoDialog != null)
			return;

		// Posted rather than run now, so it runs only when uiHandler's thread gets to it. On that
		// same thread this is after the method returns, when adBar, topBar and the views bound
		// below exist.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {

				ChatScreen.initChatLayout();

				ChatScreen.clearPrivateRooms();

				ChatScreen.clearRoomButtons();

				consoleChat.clearMessages();

			}

		});

		SearchViewHelper.setupSpinners(context);
		// Creating the dialog here also marks setup as done for the guard above.
		userInfoDialog = new Dialog(context, R.style.mydialogstyle);

		loginIntent = new Intent(context, ChathuLoginActivity.class);
		informationsIntent = new Intent(context,
				ChathuInformationsActivity.class);
		optionsIntent = new Intent(context, ChathuOptionsAvtivity.class);

		rootLayout = (FrameLayout) ((Activity) context)
				.findViewById(R.id.FL_ALL);

		upperBar = (LinearLayout) ((Activity) context)
				.findViewById(R.id.LinearLayoutFelso);

		upperLeftPanel = (LinearLayout) ((Activity) context)
				.findViewById(R.id.LinearLayoutFelso1);
		upperLeftSidePanel = (LinearLayout) ((Activity) context)
				.findViewById(R.id.LinearLayoutFelso2);
		upperRightPanel = (LinearLayout) ((Activity) context)
				.findViewById(R.id.LinearLayoutFelso3);

		lowerLeftPanel = (LinearLayout) ((Activity) context)
				.findViewById(R.id.LinearLayoutAlso1);
		lowerRightPanel = (LinearLayout) ((Activity) context)
				.findViewById(R.id.LinearLayoutAlso2);

		bottomBar = (LinearLayout) ((Activity) context)
				.findViewById(R.id.LinearLayoutAlso);

		privateButtonsRow = (LinearLayout) ((Activity) context)
				.findViewById(R.id.LinearLayoutPrivik);
		privateScroll = (HorizontalScrollView) ((Activity) context)
				.findViewById(R.id.HorizontalScrollViewPrivik);

		menuLayer = (LinearLayout) ((Activity) context)
				.findViewById(R.id.myMenuLayer);

		loginButton = (MyButtonOptions) ((Activity) context)
				.findViewById(R.id.ButtonLogin);

		logToggleButton = (MyButtonPublicPrivate) ((Activity) context)
				.findViewById(R.id.ButtonLog);

		killButton = (MyButtonOptionsRed) ((Activity) context)
				.findViewById(R.id.ButtonKill);
		logButton = (MyButtonOptions) ((Activity) context)
				.findViewById(R.id.ButtonNaplozas);
		exitButton = (MyButtonOptions) ((Activity) context)
				.findViewById(R.id.ButtonExitProgram);
		sendButton = (MyButtonOptions) ((Activity) context)
				.findViewById(R.id.ButtonSendText);

		headText = (TextView) ((Activity) context)
				.findViewById(R.id.TextViewHead);

		inputField = (EditTextBackEvent) ((Activity) context)
				.findViewById(R.id.EditTextSend);

		// A one-time snapshot taken at setup. updateLayoutForScreen asks DeviceUtils again and
		// does not use these fields.
		screenWidth = DeviceUtils.getScreenWidth(context);
		screenHeight = DeviceUtils.getScreenHeight(context);

		tabletMode = CommonUtils.isTablet(context);

		mainLayout = (FrameLayout) ((Activity) context)
				.findViewById(R.id.myFLinearLayout);

		// Order matters: applyThemeColors, called further down, reads views from both the side
		// menu and the bottom drawer.
		initSideMenu();

		initBottomDrawer();

		// Counts taps on the side panel that come less than 800 ms apart and resets the count
		// after a longer gap. The first timer starts when the listener is built, and counting
		// stops once secretUnlocked is true.
		upperLeftSidePanel.setOnClickListener(new View.OnClickListener() {

			long lastClickTime = System.currentTimeMillis();
			int clickCount = 0;

			public void onClick(View v) {
				if (!secretUnlocked) {
					if (System.currentTimeMillis() - lastClickTime < 800) {
						clickCount++;
					} else {
						clickCount = 0;
					}

					lastClickTime = System.currentTimeMillis();
				}

			}
		});

		menuLayer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				CommonUtils.fadeOut(ChatScreen.context, menuLayer,
						R.anim.animalpha_out);

			}
		});

		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				ChathuStartActivity.exitApp();

			}
		});

		logButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Saving to the SD card needs a second confirmation, and only the accept button
				// calls saveLogToSdCard.
				final com.gc.materialdesign.widgets.Dialog confirmLog = new com.gc.materialdesign.widgets.Dialog(
						context, "Naplózás", "Valóban naplózni akarod a szoba tartalmát?");
				confirmLog.addCancelButton("nem");
				confirmLog.show();
				ButtonFlat acceptButton = confirmLog.getButtonAccept();
				acceptButton.setText("igen");
				acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						saveLogToSdCard(context);
						confirmLog.dismiss();
					}
				});
				ButtonFlat cancelButton = confirmLog.getButtonCancel();
				cancelButton.setText("nem");
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						confirmLog.dismiss();
					}

				});

			}

		});

		logToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				selectRoomButton(logToggleButton);

				showLogView();

			}
		});

		// The screen starts with the log button selected.
		selectRoomButton(logToggleButton);

		applyInputStyle();

		inputField.setHint("ide írd az üzeneted");

		inputField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				boolean rv = false;
				ChatConnection sc = ChathuService.connection;

				// Enter key; it comes down and up, and only the down sends
				if ((keyCode == KeyEvent.KEYCODE_ENTER)) {

					if (sc != null && ChatRoomManager.connected && event.getAction() == KeyEvent.ACTION_DOWN) {
						sendChatMessage(inputField.getText().toString());

					}

					// In landscape the keyboard is hidden and false lets the key event go on. In
					// portrait true consumes both the down and the up event, so Enter never
					// reaches the field as a key press.
					if (DeviceUtils.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
						CommonUtils.hideKeyboard(context, inputField);

					} else
						rv = true;

				}

				return rv;

			}

		});

		// Sends only while a connection exists and ChatRoomManager.connected is set, and, like the
		// Enter path, hides the keyboard only in landscape.
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (ChathuService.connection != null && ChatRoomManager.connected) {
					sendChatMessage(inputField.getText().toString());

				}
				if (DeviceUtils.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE)
					CommonUtils.hideKeyboard(context, inputField);

			}
		});

		// headText now points to a new detached TextView, which is added to upperLeftPanel near
		// the end of this method, and the view found by id above is no longer referenced.
		headText = new TextView(context);
		headText.setBackgroundColor(Color.rgb(23, 32, 62));

		applyThemeColors();

		killButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				unsubscribeCurrent();

			}
		});

		banButton = (MyButtonOptionsRed) ((Activity) context)
				.findViewById(R.id.ButtonBan);

		// Ends the private chat named in headText, in raw form when the profile is unknown, then
		// sends an addignore command with the profile id found by name, which is -1 when unknown.
		// headText must have at least three slash fields, or split throws inside this handler.
		banButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				ChatConnection sc = ChathuService.connection;

				String roombtnText = ChatScreen.headText.getText().toString();

				int subid = CommonUtils.toInt(roombtnText.split("/")[2]);

				String name = roombtnText.split("/")[0];
				int profileId = UserSearch.findProfileIdByName(name);
				if (profileId == -1)
					sc.sendRaw("unsub\u0154\u20ac0/" + subid);
				else
					sc.sendCommand("unsub private/" + subid);

				sc.sendCommand("m userinfo addignore " + UserSearch.findProfileIdByName(name));

			}
		});

		userInfoButton = (MyButtonOptions) ((Activity) context)
				.findViewById(R.id.ButtonUserInfo);

		userInfoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String roombtnText = ChatScreen.headText.getText().toString();

				// User info exists only for private chats (second field ".."). The progress dialog
				// is shown before UserInfoLoader starts on its own thread.
				if (roombtnText.indexOf("/") > 0 &&
						roombtnText.split("/")[1].equals("..")) {
					String name = roombtnText.split("/")[0];
					CommonUtils.showProgressDialog("", "", context);
					new Thread(new UserInfoLoader(name)).start();
				}
			}

		});

		searchList = (JazzyListView) ((Activity) context)
				.findViewById(R.id.listViewSearch);

		searchList.setCacheColorHint(0);
		searchList.setDivider(null);
		searchList.setDividerHeight(0);
		searchList.setTransitionEffect(new com.twotoasters.jazzylistview.a.c());


		
		roomsButton = (MyButtonOptions) ((Activity) context)
				.findViewById(R.id.ButtonRooms);
		

		roomsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				slidingMenu.showSecondaryMenu();
			}
		});

		// Hidden at start. selectChat shows it for public rooms, and showLogView shows it for the
		// console.
		roomsButton.setVisibility(View.GONE);

	
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				roomsAutoJoined = false;
				context.startActivity(loginIntent);

			}
		});

		// The log button gets a fixed width of 70 px.
		logToggleButton.setWidth(70);

		headText.setText("Üdv a mobil chat.hu-n!");
		headText.setVisibility(View.GONE);

		upperLeftPanel.addView(headText);

		consoleChat = new ChatListView(context, "RTBlogger", 500, "public");
		upperLeftPanel.addView(consoleChat.getContainer());

		// Clearing this lets the next menu slide rebuild the room list once more.
		roomsSent = false;

	}

	/**
	 * The input gets a rectangle with a 2 px corner radius and a 1 px black outline, filled with
	 * the theme colour brightened by 1.25, and its text and hint use the colour
	 * CommonUtils.getTextColorFor picks for the theme.
	 */
	public static void applyInputStyle() {

		int themeColor = CommonUtils.getThemeColor();

		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(2);
		shape.setStroke(1, Color.BLACK);

		shape.setColor(CommonUtils.adjustBrightness(themeColor, 1.25f));

		inputField.setBackgroundDrawable(shape);
		inputField.setTextColor(CommonUtils.getTextColorFor(themeColor));
		inputField.setHintTextColor(CommonUtils.getTextColorFor(themeColor));

	}

	/**
	 * Inflates the rooms-and-users side menu into the right drawer and binds its list, frames and
	 * title. rightDrawerContainer must already be set, so this must be called after initSideMenu
	 * has found the drawers.
	 */
	private static void initRoomsSideMenu() {

		ViewGroup root = (ViewGroup) ((Activity) context)
				.findViewById(android.R.id.content);
		roomsMenuView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.sidemenu_rooms, root, false);

		roomsListView = (JazzyListView) roomsMenuView
				.findViewById(R.id.ListViewRooms);
		roomsListView
				.setTransitionEffect(new com.twotoasters.jazzylistview.a.c());

		sideUsersContainer = (FrameLayout) roomsMenuView
				.findViewById(R.id.FLSideUsers);

		sideRoomsFrame = (FrameLayout) roomsMenuView
				.findViewById(R.id.FLSideRooms);

		sideUsersTitle = (TextView) roomsMenuView
				.findViewById(R.id.textviewSideMenuRightUsersTitle);

		rightDrawerContainer.removeAllViews();
		rightDrawerContainer.addView(roomsMenuView);

	}
	
	/**
	 * Builds a new adapter from three parallel arrays: conference rooms are orange and typed
	 * FRIEND, and the rest are white and typed NORMAL. isconfrooms and roomsid must be at least as
	 * long as rooms, or indexing throws.
	 */
	private static void loadRoomList(Bundle b) {
		String[] rooms = b.getStringArray("rooms");
		int[] roomsid = b.getIntArray("roomsid");
		boolean[] isconfroom = b.getBooleanArray("isconfrooms");

		ArrayList<ChatMessage> entries = new ArrayList<ChatMessage>();

		final SimpleUserAdapter adapter = new SimpleUserAdapter(context,
				R.layout.rtbs_list_adapter, entries);

		for (int i = 0; i < rooms.length; i++) {
			if (isconfroom[i]) {
				adapter.addRoom(rooms[i], Color.parseColor("#feae03"), roomsid[i]);

				// getCount() - 1 is the item just added. That holds only because sorting waits
				// until after the loop.
				adapter.getUserItem(adapter.getCount() - 1).setUserType(
						ChatMessage.MessageKind.USER_TYPE_FRIEND);
			} else {
				adapter.addRoom(rooms[i], Color.WHITE, roomsid[i]);

				adapter.getUserItem(adapter.getCount() - 1).setUserType(
						ChatMessage.MessageKind.USER_TYPE_NORMAL);
			}

		}
		
		adapter.sortAlphabetically();
		adapter.notifyDataSetChanged();

		roomsListView.setAdapter(adapter);

		roomsListView.setCacheColorHint(0);
		roomsListView.setDivider(null);
		roomsListView.setDividerHeight(0);
		roomsListView.setSelector(android.R.color.transparent);


		// Restores the position saved by the scroll listener below, so a rebuilt list opens where
		// the user left it.
		if(listScrollState != null)
			roomsListView.onRestoreInstanceState(listScrollState);
			
		
		roomsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				listScrollState = roomsListView.onSaveInstanceState();
			}
			
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				
				
			}
		});


		roomsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {

						// Positions index adapter.items after the alphabetical sort, which matches
						// the order shown on screen. The room id is passed on as a decimal string.
						String roomid = adapter.items.get(position).roomId + "";
						
						ChathuService.connection
								.subscribeRooms(roomid);
						slidingMenu.showContent();
					}
				});

	}

	/**
	 * Every user list that contains an item called chatName gets its unread count set, so one chat
	 * that appears in several lists updates in all of them.
	 */
	public static void updateChatUnread(String chatName, int unread) {
		ChatListView cl;
		for (int i = 0; i < ChatSocketClient.userListeners.size(); i++) {
			cl = ChatSocketClient.userListeners.get(i);
			if (cl != null) {
				if (cl.containsItem(chatName))
					cl.updateMessage(chatName, unread);

			}

		}

	}

	/**
	 * With select set, the console and every chat listener are hidden before lv is shown. This
	 * happens even when lv is null, which leaves nothing visible. With select cleared only lv is
	 * hidden. Public rooms take their title from the fourth field of the room name and private
	 * chats from the first.
	 */
	public static void selectChat(final ChatListView lv, final boolean select) {

		if (select) {

			consoleChat.hide();

			int siz = ChatSocketClient.chatListeners.size();
			if (siz > 0) {
				ChatListView list = null;
				for (int i = 0; i < siz; i++) {
					list = ChatSocketClient.chatListeners.get(i);
					if (list != null)
						list.hide();
				}

			}

		}

		if (lv != null) {
			if (select) {
				lv.show();
				if (lv.isPublicRoom()) {
					titleText.startAnimation(Animations.slideRightIn);
					menuIcon.startAnimation(Animations.topToBottom);
					titleText.setText(Html.fromHtml("<b><font color='#ffffff'>"
							+ lv.getRoomName().split("/")[3]
							+ "</font></b> szoba"));

					sideUsersTitle.setText(lv.getRoomName().split("/")[3]);
					titleText.setVisibility(View.VISIBLE);

					((LinearLayout.LayoutParams) subtitleText
							.getLayoutParams()).setMargins(-220, 0, 0, 0);
					((LinearLayout.LayoutParams) titleText.getLayoutParams())
							.setMargins(0, 0, 220, 0);

					// The room stats are read 600 ms later, after the slide-in animation started
					// above.
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							subtitleText.setText(Html.fromHtml(" <b>"
									+ ChathuService.connection.getRoomStats() + "</b> "));

						}
					}, 600);

				} else if (lv.isPrivateRoom()) {
					titleText.startAnimation(Animations.slideRightIn);
					menuIcon.startAnimation(Animations.topToBottom);
					titleText.setText(Html.fromHtml("<b><font color='#ffffff'>"
							+ lv.getRoomName().split("/")[0]
							+ "</font></b> privátja"));

					sideUsersTitle.setText(lv.getRoomName().split("/")[0]);

				}

				// The chat's button has its unread badge reset, and a chat with no matching button
				// is skipped.
				MyButtonPublicPrivate b = (MyButtonPublicPrivate) ChathuService.connection
						.findButton(lv.getRoomName());

				if (b != null)
					b.setPrivateCount(0);

				if (lv.getRoomName().toString().indexOf("/") > -1) {

					// Private chats (second field "..") show user info and ban but no login.
					// Public rooms show the rooms button and hide ban and kill.
					if (lv.getRoomName().toString().split("/")[1].equals("..")) {

						updateLayoutForScreen();

						userInfoButton.setVisibility(View.VISIBLE);
						killButton.setVisibility(View.GONE);
						banButton.setVisibility(View.VISIBLE);
						loginButton.setVisibility(View.GONE);
						logButton.setVisibility(View.VISIBLE);
						exitButton.setVisibility(View.GONE);

						CommonUtils.fadeInAll(context, new View[] { inputField,
								subtitleText, sendButton }, -1);
						CommonUtils.fadeOut(context, exitButton, -1);

					} else {

						updateLayoutForScreen();

						userInfoButton.setVisibility(View.GONE);
						loginButton.setVisibility(View.GONE);
						roomsButton.setVisibility(View.VISIBLE);
						logButton.setVisibility(View.VISIBLE);

						killButton.setVisibility(View.GONE);
						banButton.setVisibility(View.GONE);
						exitButton.setVisibility(View.VISIBLE);

						CommonUtils.fadeInAll(context, new View[] { inputField,
								subtitleText, sendButton }, -1);
						CommonUtils.fadeOut(context, exitButton, -1);

					}

				}

				lv.getAdapter().notifyDataSetChanged();

			} else {
				lv.hide();
			}

		}

	}

	/**
	 * Colours the screen from one theme colour: the title bar, options frame and right drawer use
	 * it brightened by 1.3, the drawer and its handle darkened to 0.7, and the status bar 0.9 when
	 * enabled. It reads views from initSideMenu, initBottomDrawer and initRoomsSideMenu, so all
	 * three must have run.
	 */
	public static void applyThemeColors() {
		int baseColor = CommonUtils.getThemeColor();

		((LinearLayout) ((Activity) context)
				.findViewById(R.id.myLinearLayout)).setBackgroundColor(baseColor);

		int lightColor = CommonUtils.adjustBrightness(baseColor, 1.3f);

		leftDrawerContainer
				.setBackgroundColor(ChatScreen.context.getResources().getColor(
						android.R.color.transparent));

		sideMenuOptionsFrame.setBackgroundColor(lightColor);

		drawerContent.setBackgroundColor(CommonUtils.adjustBrightness(
				baseColor, 0.7f));

		drawerHandle.setBackgroundColor(CommonUtils.adjustBrightness(
				baseColor, 0.7f));

		upperLeftPanel.setBackgroundColor(baseColor);
		lowerRightPanel.setBackgroundColor(baseColor);

		lowerLeftPanel.setBackgroundColor(baseColor);

		if (sideUsersContainer != null)
			sideUsersContainer.setBackgroundColor(lightColor);

		upperRightPanel.setBackgroundColor(baseColor);
		rightDrawerContainer.setBackgroundColor(lightColor);

		// This runs after the lightColor set above and replaces it with a 1.1 brightening. It also
		// needs sideUsersContainer, which initRoomsSideMenu binds.
		sideUsersContainer
				.setBackgroundColor(CommonUtils.adjustBrightness(baseColor, 1.1f));

		topBar.setBackgroundColor(lightColor);

		if (CommonUtils.useColoredStatusBar()) {
			int statusColor = CommonUtils.adjustBrightness(baseColor, 0.9f);
			CommonUtils.setStatusBarColor(context, statusColor);
		}

		if (ChathuService.connection != null)
			ChathuService.connection.colorEdgeGlows();

	}

	/**
	 * Returns false after handling a header with a slash, and true when not connected or logged
	 * in, or when headText has no slash at index above 0. A public room sends two unsubscribes, so
	 * "r/12/0/Lobby" gives "unsub rooms/12/chat" and "unsub rooms/12/users". A private chat ends
	 * its sub id, in raw form when the partner's profile is not found.
	 */
	public static boolean unsubscribeCurrent() {

		ChatConnection sc = ChathuService.connection;
		String roombtnText;

		if (sc != null && ChatRoomManager.loggedIn) {

			if (ChathuService.connection != null)
				ChathuService.connection.colorEdgeGlows();

			roombtnText = ChatScreen.headText.getText().toString();
			if (roombtnText.indexOf("/") > 0) {
				if (roombtnText.split("/")[2].equals("0")
						&& !roombtnText.equals("log")) {

					int roomId = CommonUtils.toInt(roombtnText.split("/")[1]);

					sc.sendCommand("unsub rooms/" + roomId + "/chat");
					sc.sendCommand("unsub rooms/" + roomId + "/users");

				} else if (!roombtnText.split("/")[2].equals("0")
						&& !roombtnText.equals("log")) {
					int subid = CommonUtils.toInt(roombtnText.split("/")[2]);

					int profileId = UserSearch.findProfileIdByName(roombtnText
							.split("/")[0]);
					if (profileId == -1)
						sc.sendRaw("unsub\u0154\u20ac0/" + subid);

					else
						sc.sendCommand("unsub private/" + subid);
				}

				if (roombtnText.equals("log")
						|| roombtnText.equals("Üdv a mobil chat.hu-n!")) {

					CommonUtils.showWarningToast(context,
							"Még nem vagy belépve!");
				}
				return false;

			}
		}
		return true;
	}

	/**
	 * Downloads one image off the UI thread while a progress dialog shows, then shows it in a
	 * full-screen overlay that flips from a grey card to a zoomable view. A tap fades the overlay,
	 * and a long press opens the link menu.
	 */
	static class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Kept so the long-press menu created in onPostExecute can pass on the original URL.
		 */
		String url = "";

		@Override
		protected void onPreExecute() {
			CommonUtils.showProgressDialog("", "Pillanat! Töltöm a képet!",
					ChatScreen.context);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			url = urls[0];
			// A task cancelled before it starts returns null without opening a connection.
			if (!isCancelled()) {
				InputStream inputStream;
				try {
					URLConnection connection = new URL(url).openConnection();
					connection.connect();
					inputStream = connection.getInputStream();
				} catch (IOException e) {
					Logger.logAll("DLBMP", "IOException " + url);
					return bitmap;
				}
				try {
					byte[] data = CommonUtils.readBytes(inputStream);
					// BitmapFactory returns null for bytes it cannot decode, so a non-image body
					// ends as if the download had failed.
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (MalformedURLException e) {
					Logger.logAll("DLBMP", "MalformedURLException " + url);
				} catch (IOException e) {
					Logger.logAll("DLBMP", "IOException " + url);
				} finally {
					// The stream is closed whatever the read did, and a failure while closing is
					// ignored.
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The dialog is dismissed before the null check, so a failed download just closes it
			// and shows nothing more.
			CommonUtils.dismissProgressDialog();
			if (bitmap != null) {
				imageOverlay = new FrameLayout(context);
				imageOverlay.setBackgroundColor(context.getResources().getColor(
						R.color.blacktransparent2));
				imageOverlay.setClickable(true);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;
				imageOverlay.setLayoutParams(params);
				rootLayout.addView(imageOverlay);

				// Width is the screen's short side minus 100 px, and the aspect ratio is kept. An
				// 800 x 600 image on a 1280 x 720 px screen becomes 620 x 465 px.
				int width = Math.min(DeviceUtils.getScreenWidth(context),
						DeviceUtils.getScreenHeight(context)) - 100;
				// Width over height. The view height below is width / ratio, which keeps the
				// image's proportions.
				float ratio = (float) bitmap.getWidth() / bitmap.getHeight();

				final ViewFlipper flipper = new ViewFlipper(context);
				FrameLayout.LayoutParams flipperParams = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				flipperParams.gravity = Gravity.CENTER;
				flipper.setLayoutParams(flipperParams);

				FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
						width, (int) (width / ratio));
				backParams.gravity = Gravity.CENTER;
				View backView = new View(context);
				// The light grey card has the same size as the image, so the flip turns between
				// two views of equal size.
				backView.setBackgroundColor(0xFFEFEFEF);
				backView.setLayoutParams(backParams);
				flipper.addView(backView);

				TouchImageView imageView = new TouchImageView(context);
				imageView.setImageBitmap(bitmap);
				FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
						width, (int) (width / ratio));
				imageParams.gravity = Gravity.CENTER;
				imageView.setLayoutParams(imageParams);
				imageView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						ChatOptionsMenu.showPhotoLinkMenu(context, url);
						return true;
					}
				});
				flipper.addView(imageView);

				flipper.setInAnimation(context, R.anim.slide_right_in);
				flipper.setOutAnimation(context, R.anim.slide_right_out);

				// flip from the placeholder to the image
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AnimationFactory.flipTransition(flipper,
								AnimationFactory.FlipDirection.LEFT_RIGHT, 300L);
					}
				}, 400);

				imageOverlay.addView(flipper);
				// Starts invisible so that fadeIn can animate it in from nothing.
				imageOverlay.setVisibility(View.INVISIBLE);
				CommonUtils.fadeIn(context, imageOverlay, R.anim.animalpha_in);
				imageOverlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Fades out the overlay but leaves it in rootLayout. Each download adds a
						// new overlay, and imageOverlay points only to the latest.
						CommonUtils.fadeOut(context, v, R.anim.animalpha_out);
					}
				});
			}
		}
	}
}
