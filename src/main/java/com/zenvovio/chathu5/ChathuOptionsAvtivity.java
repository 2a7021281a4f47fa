/*
 * Shows the options screen: it loads each stored setting from Prefs into spinners, toggles, text
 * fields and two color swatches, and lets the user pick a user color and a theme color through
 * ColorPickerDialog. The color and themeColor fields hold the pending picks, so a chosen color
 * reaches Prefs only when OK is pressed. OK writes every value back, re-sorts the chat user list,
 * reapplies theme and input styles, and pushes color, disturb mode, in/out and greeting to the
 * connection when one exists and the room list is loaded, then closes the screen. An interstitial
 * ad is requested on creation and shown as soon as it loads.
 */
package com.zenvovio.chathu5;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zenvovio.chathu5.chat.ChatConfig;
import com.zenvovio.chathu5.chat.ChatConnection;
import com.zenvovio.chathu5.chat.ChatRoomManager;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.items.ChatMessage;
import com.zenvovio.chathu5.items.dialogs.ColorPickerDialog;
import com.zenvovio.chathu5.mybuttons.MyButtonOptionsRed;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.Prefs;

public class ChathuOptionsAvtivity extends Activity {

	
	private MyButtonOptionsRed okButton;
	private MyButtonOptionsRed colorButton;
	private MyButtonOptionsRed themeColorButton;
	private Spinner sortSpinner;
	private ToggleButton passToggle;
	private ToggleButton timeToggle;
	private ToggleButton inOutToggle;
	private ToggleButton reconnectToggle;
	private Spinner showInListSpinner;
	private Spinner disturbSpinner;
	private Spinner alwaysOnSpinner;
	/**
	 * Pending user color: it starts as the stored value, is replaced by each picker selection, and
	 * is saved only by the OK handler.
	 */
	private int color;
	/**
	 * Pending theme color, with the same 0 meaning as the stored value: no theme color chosen yet.
	 */
	private int themeColor;
	private EditText firstTextEdit;
	private EditText roomsEdit;
	private LinearLayout mainLayout;
	
	/**
	 * Color picker dialog for choosing the new user color.
	 */
	protected ColorPickerDialog colorDialog;
	
	/**
	 * Color picker dialog for choosing the new theme color.
	 */
	protected ColorPickerDialog themeDialog;
	
	/**
	 * Kept so the OK listener can pass an activity context to the toast, since inside the
	 * anonymous listener this refers to the listener.
	 */
	private Context context;
	final Handler handler = new Handler();
	
	/**
	 * Applies the stored theme color to the options screen.
	 */
	private void applyThemeLayout() {
		int accentColor = CommonUtils.getThemeColor(); // Current theme
																	// color

		mainLayout = (LinearLayout) findViewById(R.id.LinearLayoutMain);

		// Lines up with the theme swatch below: both derive from the one stored theme color.
		CommonUtils.setViewBackground(mainLayout, accentColor, 25);

		// Status bar coloring exists only from Lollipop on, so older devices keep their default
		// bar; the bar gets the accent darkened by the 0.9 factor.
		if (CommonUtils.isAtLeastLollipop()) // if lollipop
			CommonUtils.setStatusBarColor(this, CommonUtils.darkenColor(accentColor, 0.9f)); //set status bar color
	}
	
	/**
	 * Three equal stops in a linear gradient give a solid fill, so the drawable is a flat rounded
	 * box whatever the orientation; both color swatches use it.
	 */
	private Drawable makeRoundedBackground(int color){
		
        int[] colors = new int[3];
        colors[0] = color;
        colors[1] = color;
        colors[2] = color;

        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);

        shape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        shape.setCornerRadius(80);
        shape.setStroke(2, Color.WHITE);
        
        //return rounded box with a white border
		return shape;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_options);
		
		// Loading starts at once, and the listener shows the ad when loading completes, not at a
		// point the screen chooses.
		final InterstitialAd interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		
		interstitial.setAdListener(new AdListener() {
		    @Override
			public void onAdLoaded() {
		        // Show the ad as soon as it is loaded
		    	interstitial.show();
		    }
		});
		
		/* OBTAIN COMPONENTS */
		mainLayout = (LinearLayout) findViewById(R.id.LinearLayoutMain);
		firstTextEdit = (EditText) findViewById(R.id.EditTextFirst);
		showInListSpinner = (Spinner) findViewById(R.id.SpinnerShowInList);
		sortSpinner = (Spinner) findViewById(R.id.SpinnerSort);
		alwaysOnSpinner = (Spinner) findViewById(R.id.SpinnerAlwaysOn);
		passToggle = (ToggleButton) findViewById(R.id.TogglePass);
		timeToggle = (ToggleButton) findViewById(R.id.ToggleTime);
		reconnectToggle = (ToggleButton) findViewById(R.id.ToggleReconnect);
		disturbSpinner = (Spinner) findViewById(R.id.SpinnerDisturb);
		inOutToggle = (ToggleButton) findViewById(R.id.ToggleInOut);
		roomsEdit = (EditText) findViewById(R.id.EditTextRooms);

		/*** APPLY THEME STYLE ***/
		applyThemeLayout();

		/* RELOAD SETTINGS */
		int sort = Prefs.getInt2("sort", 0);
		// The default is the first entry of ChatConnection.palette. It must stay in sync with
		// the defaults used in the picker and in the OK handler.
		int _color = Prefs.getInt2("color",
				Color.parseColor("#" + ChatConnection.palette[0]));
		// For the 0/1 flags read here, 1 means on; these defaults match the ones used when sending
		// to the server in the OK handler.
		int savePass = Prefs.getInt2("save_pass", 1);
		int time = Prefs.getInt2("time", 1);
		int disturb = Prefs.getInt2("disturb", 0);
		int inOut = Prefs.getInt2("inout", 1);
		int reconnect = Prefs.getInt2("reconnect", 0);
		int showInList = Prefs.getInt2("showinlist", 0);
		// A stored 0 means no theme color has been chosen. The preview then falls back to
		// darkPalette[0].
		int _themeColor = Prefs.getInt2("ThemeColor", 0);
		int alwaysOn = Prefs.getInt2("alwayson", 0);

		/* INIT GLOBAL COLORS */
		color = _color;
		themeColor = _themeColor;
		
		/* FILL UP FIELDS & SET LISTENERS */
		String firstText = Prefs.getString2("firstText", "szia");
		String rooms = Prefs.getString2("rooms", "budap, elősz");
		roomsEdit.setText(rooms);
		// Returning false lets Enter reach the field's normal handling; the keyboard is hidden
		// only on ACTION_DOWN so one key press hides it once, not again on release.
		roomsEdit.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					hideKeyboard(roomsEdit);
				}
				return false;
			}
		});
				
		firstTextEdit.setText(firstText);
		firstTextEdit.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					hideKeyboard(firstTextEdit);
				}
				return false;
			}
		});

		/* ALWAYS ON SPINNER OPTIONS */
		ArrayAdapter<String> itemsAlwaysOn = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ChatConfig.notifyModes);
		alwaysOnSpinner.setAdapter(itemsAlwaysOn);
		// The stored value is a position in ChatConfig.notifyModes, so it must stay within that
		// array's range.
		alwaysOnSpinner.setSelection(alwaysOn);
		itemsAlwaysOn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alwaysOnSpinner.setPadding(20, 0, 0, 0);
		
		/* SHOW IN LIST SPINNER OPTIONS */
		ArrayAdapter<String> itemsShowInList = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ChatConfig.accessLevelsBasic);
		showInListSpinner.setAdapter(itemsShowInList);
		showInListSpinner.setSelection(showInList);
		itemsShowInList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		showInListSpinner.setPadding(20, 0, 0, 0);
		
		/* DO NOT DISTURB OPTIONS */
		ArrayAdapter<String> itemsDisturb = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ChatConfig.dndModes);
		disturbSpinner.setAdapter(itemsDisturb);
		disturbSpinner.setSelection(disturb);
		itemsDisturb.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		disturbSpinner.setPadding(20, 0, 0, 0);

		/* INOUT TOGGLE */
		inOutToggle.setTextOn("Igen");
		inOutToggle.setTextOff("Nem");
		// Only a stored 1 checks the toggle; any other value leaves it unchecked.
		inOutToggle.setChecked((inOut == 1));
		
		/* TIME TOGGLE */
		timeToggle.setTextOn("Igen");
		timeToggle.setTextOff("Nem");
		timeToggle.setChecked((time == 1));
		
		/* RECONNECT TOGGLE */
		reconnectToggle.setTextOn("Igen");
		reconnectToggle.setTextOff("Nem");
		reconnectToggle.setChecked((reconnect == 1));

		/* SORT SPINNER OPTIONS */
		ArrayAdapter<String> itemsSort = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		// Items are added after the adapter is attached; position 0 is login order and 1 is
		// alphabetical, matching the branch in the OK handler.
		sortSpinner.setAdapter(itemsSort);
		String[] sortItems = { "Belépés szerint", "ABC szerint" };
		fillAdapter(itemsSort, sortItems);
		itemsSort
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		/* SAVE PASS OPTIONS */
		passToggle.setTextOn("Igen");
		passToggle.setTextOff("Nem");
		passToggle.setChecked((savePass == 1));

		// Selection is set only after fillAdapter has run, so a stored 1 points at an existing
		// entry.
		sortSpinner.setSelection(sort);
		sortSpinner.setPadding(20, 0, 0, 0);
		
		/*NEW COLOR SELECTION BUTTON*/
		colorButton = (MyButtonOptionsRed) findViewById(R.id.ButtonColor);
		final ImageView colorView = (ImageView) findViewById(R.id.imageViewColor);
		if(_color != 0)
		{
			// Dropping the first two hex digits removes the alpha byte: 0xFF3366CC becomes
			// "ff3366cc", then "3366cc".
			String hexCode = Integer.toHexString(_color).substring(2);
			
			/*IMMEDIATE NICK COLOR UPDATE*/
			if(ChathuService.connection != null){
				if(ChatRoomManager.loggedIn){
					// Sent when the screen opens, not only on OK, so the stored color goes to the
					// server whenever the user is logged in.
					ChathuService.connection.sendRaw("m userinfo statall " + hexCode + " A300110111011 -");
				}
			}
			
			colorView.setBackgroundDrawable(makeRoundedBackground(Color.parseColor("#" + hexCode)));
		}
		// The swatch image is the click target; the old button stays hidden.
		colorButton.setVisibility(View.GONE);	
		
		colorView.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) {
				// The picker opens on the stored color, not the pending one, so an unsaved pick
				// from an earlier opening is not preselected.
				colorDialog = new ColorPickerDialog(ChathuOptionsAvtivity.this,
						new ColorPickerDialog.OnColorSelectedListener() {
							@Override
							public void onColorSelected(int color) {
								
								// Updates only the pending field and the preview; Prefs is
								// unchanged until OK.
								ChathuOptionsAvtivity.this.color = color;
								colorView.setBackgroundDrawable(makeRoundedBackground(ChathuOptionsAvtivity.this.color));
								colorDialog.dismiss();
								}
						}, Prefs.getInt2("color",
								Color.parseColor("#" + ChatConnection.palette[0])),
						ChatConnection.palette, 6, Color.BLACK, "Válassz");
				colorDialog.setCancelable(true);
				colorDialog.show();
				// setLayout follows show() so the dialog window is squared to the dialog's size.
				colorDialog.getWindow().setLayout(colorDialog.size,
						colorDialog.size);
			}
		});
		
		/*NEW THEME COLOR SELECTION BUTTON*/
		themeColorButton = (MyButtonOptionsRed) findViewById(R.id.ButtonThemeColor);
		final ImageView themeColorView = (ImageView) findViewById(R.id.imageViewThemeColor);
		if(_themeColor != 0)
		{
			String hexCode = Integer.toHexString(_themeColor).substring(2);
			themeColorView.setBackgroundDrawable(makeRoundedBackground(Color.parseColor("#" + hexCode)));
		}
		else
			themeColorView.setBackgroundDrawable(makeRoundedBackground(Color.parseColor("#" + ChatConnection.darkPalette[0])));
		
		themeColorButton.setVisibility(View.GONE);
		
		/*ADD LISTENER FOR THE NEW THEME COLOR SELECTION BUTTON*/
		themeColorView.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				themeDialog = new ColorPickerDialog(ChathuOptionsAvtivity.this,
						new ColorPickerDialog.OnColorSelectedListener() {
							@Override
							public void onColorSelected(int color) {
								// Theme colors are reapplied at once for a preview, though
								// ThemeColor is written to Prefs only on OK.
								ChathuOptionsAvtivity.this.themeColor = color;
								themeColorView.setBackgroundDrawable(makeRoundedBackground(ChathuOptionsAvtivity.this.themeColor));
								ChatScreen.applyThemeColors();
								themeDialog.dismiss();
								}
						}, Prefs.getInt2("ThemeColor", 0),
						ChatConnection.darkPalette, 11, Color.WHITE, "Válassz");
						
				themeDialog.setCancelable(true);
				themeDialog.show();
				themeDialog.getWindow().setLayout(themeDialog.size,
						themeDialog.size);
				
			}
		});
		/* OK BUTTON */
		okButton = (MyButtonOptionsRed) findViewById(R.id.ButtonOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Prefs.putInt("alwayson", alwaysOnSpinner.getSelectedItemPosition());
				Prefs.putInt("sort", sortSpinner.getSelectedItemPosition());
				Prefs.putInt("color", color);
				Prefs.putInt("ThemeColor", themeColor);
				// A toggle shows its on label exactly when checked, so comparing the text with
				// "Igen" yields 1 for checked and 0 otherwise, the same encoding read at load.
				Prefs.putInt("save_pass", passToggle.getText().toString()
						.equals("Igen") ? 1 : 0);

				Prefs.putInt("reconnect", reconnectToggle.getText().toString()
						.equals("Igen") ? 1 : 0);
				
				Prefs.putInt("time", timeToggle.getText().toString()
						.equals("Igen") ? 1 : 0);
				Prefs.putInt("disturb", disturbSpinner.getSelectedItemPosition());
				Prefs.putInt("showinlist", showInListSpinner.getSelectedItemPosition());
				Prefs.putInt("inout", inOutToggle.getText().toString().equals("Igen") ? 1 : 0);
				Prefs.putString("firstText", firstTextEdit.getText().toString());
				Prefs.putString("rooms", roomsEdit.getText().toString());
				// Both fields give up the keyboard before the screen finishes.
				hideKeyboard(roomsEdit);
				hideKeyboard(firstTextEdit);
				
				/*Sorting the users by logintime or ABC*/
				if(sortSpinner.getSelectedItemPosition() == 1)
					ChatScreen.sortSideUsers(ChatMessage.SortOrder.SORT_ABC);
				else
					ChatScreen.sortSideUsers(ChatMessage.SortOrder.SORT_LOGINTIME);
				
				CommonUtils.showWarningToast(context, "Beállítások elmentve!");
								
				/*Update possible changes to theme colors*/
				ChatScreen.applyThemeColors();
				ChatScreen.applyInputStyle();
				
				//send color, disturb mode, in/out and first text to the server
				if(ChathuService.connection != null && ChatRoomManager.roomListLoaded)
				{
					// The values are read back from Prefs right after being written, so they equal
					// what was just saved.
					int color = Prefs.getInt2("color", Color.parseColor("#"+ ChatConnection.palette[0])), disturbMode = Prefs.getInt2("disturb", 0);
					String hexCode;
					// A 0 color sends no stats request, since it has no alpha byte to strip before
					// hex conversion.
					if(color != 0)
					{
						hexCode = Integer.toHexString(color).substring(2);
						ChathuService.connection.requestUserStatsFor(hexCode, disturbMode);
					}
					// The disturb mode is also sent as a raw command, even when color is 0 and
					// requestUserStatsFor is skipped.
					ChathuService.connection.sendRaw("m userinfo disturb " + Prefs.getInt2("disturb", 0));
					// Reads inout with the same default of 1, so an unset value counts as showing
					// in/out.
					ChathuService.connection.setShowInOut(Prefs.getInt2("inout", 1) == 1);
					ChathuService.connection.setGreeting(Prefs.getString2("firstText", "szia"));
				}
				
				/*Close options activity after applied changes*/
				finish();
			}
		});

		
		/* BEÁLLÍTÁSOK FRISSÍTÉSE GOMB */
		Button frissitButton = (Button) findViewById(R.id.ButtonFrissit);
		// The refresh button from the layout is hidden and given no listener.
		frissitButton.setVisibility(View.GONE);
	}
		
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Open picker dialogs are dismissed so none outlives the activity's window.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.colorDialog != null)
			this.colorDialog.dismiss();
		if (this.themeDialog != null)
			this.themeDialog.dismiss();
	}
	
	/**
	 * Hides the keyboard.
	 * 
	 * @param view The view which is focused.
	 */
	private void hideKeyboard(EditText view) {
		// HIDE_NOT_ALWAYS hides the keyboard only if it was not opened explicitly by the user; the
		// token ties the request to the field's window.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	
	/* Adds every item of the array to the adapter */
	private void fillAdapter(ArrayAdapter<String> adapter, String[] arr) {
		// Items are appended in array order, so each adapter position equals its array index; an
		// empty array adds nothing.
		for (String s : arr)
			adapter.add(s);
	}


}
