/*
 * Static helpers shared across the app: theme colours, toasts and dialogs, view fades, string and
 * number helpers, device queries, and reading bytes or pictures. The toast helpers post to one
 * main-thread Handler, so they can be called from any thread. The dialog and fade helpers touch
 * views directly and must be called on the UI thread. The only mutable state is the single
 * progress dialog reference and the shared Random, and several methods are aliases that forward to
 * another helper.
 */
package com.zenvovio.chathu5.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.chat.ChatConfig;
import com.zenvovio.chathu5.items.customviews.AnimatedToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class CommonUtils {

	/**
	 * Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final Random random = new Random();
	/**
	 * Holds at most one dialog: each show replaces it and dismissProgressDialog clears it.
	 */
	private static ProgressDialog progressDialog;

	/* THEME AND COLOURS */

	/**
	 * The theme colour saved by the options screen; 0 (none chosen) gives the first dark palette
	 * colour.
	 */
	public static int getThemeColor() {
		int color = Prefs.getInt2("ThemeColor", 0);
		// The palette value is parsed with "#" prepended, so the entry must be a bare hex colour.
		return color != 0 ? color : Color.parseColor("#" + ChatConfig.darkPalette[0]);
	}

	/**
	 * Scales the brightness (HSV value) by factor: below 1 darker, above 1 lighter. Alpha is kept.
	 */
	public static int darkenColor(int color, float factor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// The value is capped at 1, so lightening can't go past full brightness: 0.8 times 1.5
		// gives 1, not 1.2.
		hsv[2] = Math.min(1f, hsv[2] * factor);
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	public static int adjustBrightness(int color, float factor) {
		return darkenColor(color, factor);
	}

	/**
	 * Black or white, whichever reads better on the background colour.
	 */
	public static int getContrastColor(int background) {
		// A weighted sum of the three 0 to 255 channels divided by 1000. Pure red gives 76, below
		// 128, so the text is white.
		int brightness = (Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114) / 1000;
		return brightness >= 128 ? Color.BLACK : Color.WHITE;
	}

	public static int getTextColorFor(int background) {
		return getContrastColor(background);
	}

	public static boolean isAtLeastLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean useColoredStatusBar() {
		return isAtLeastLollipop();
	}

	/**
	 * Tints the status bar of the Activity; does nothing before Lollipop.
	 */
	public static void setStatusBarColor(Context context, int color) {
		// The context must be an Activity. The flag is added first because the window paints a
		// status bar colour only when it draws the system bar backgrounds.
		if (!isAtLeastLollipop())
			return;
		((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		((Activity) context).getWindow().setStatusBarColor(color);
	}

	/**
	 * A top to bottom gradient from color to color darkened by percent per cent.
	 */
	public static void setViewBackground(View view, int color, int percent) {
		// percent 20 gives a factor of 0.8 for the bottom colour.
		view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { color, darkenColor(color, 1f - percent / 100f) }));
	}

	/**
	 * A vertical gradient from startColor at the top to endColor at height px, for a text paint.
	 */
	public static Shader createGradient(int startColor, int endColor, int height) {
		return new LinearGradient(0, 0, 0, height, startColor, endColor, Shader.TileMode.CLAMP);
	}

	/**
	 * Colours the over-scroll glow of the list; only Lollipop and later can tint it.
	 */
	public static void setEdgeGlowColor(Context context, AbsListView listView, int color) {
		// From Q the public setter is used. Before that, on Lollipop and later, the two private
		// glow fields are set by reflection, and any failure is only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			listView.setEdgeEffectColor(color);
		} else if (isAtLeastLollipop()) {
			try {
				for (String name : new String[] { "mEdgeGlowTop", "mEdgeGlowBottom" }) {
					Field field = AbsListView.class.getDeclaredField(name);
					field.setAccessible(true);
					((EdgeEffect) field.get(listView)).setColor(color);
				}
			} catch (Exception ex) {
				Logger.logAll("setEdgeGlowColor", ex.toString());
			}
		}
	}

	/* TOASTS AND DIALOGS (toasts may be asked for from any thread; they are shown on the main one) */

	/**
	 * A message bar at the bottom of the Activity that pulses in and slides out.
	 */
	public static void showWarningToast(final Context context, final String text) {
		// The toast is built inside the posted Runnable, so the context and views are used on the
		// main thread.
		mainHandler.post(new Runnable() {
			public void run() {
				new AnimatedToast(context, 0, context.getResources().getColor(R.color.blacktransparent2),
						Color.WHITE, R.drawable.warning).showMessage(text);
			}
		});
	}

	/**
	 * A toast whose view is the layout (R.layout.mytoastgreen or mytoastred) holding the text.
	 */
	public static void showLayoutToast(final Context context, final String text, final int layoutRes) {
		mainHandler.post(new Runnable() {
			public void run() {
				makeLayoutToast(context, text, layoutRes).show();
			}
		});
	}

	public static void showLayoutToast(Context context, String text) {
		showLayoutToast(context, text, R.layout.mytoastred);
	}

	public static void showDelayedToast(Context context, String text, int layoutRes) {
		showLayoutToast(context, text, layoutRes);
	}

	/**
	 * A layout toast that plays inAnim when it appears and outAnim before it goes. It is a system
	 * toast, so it stays on screen when the Activity finishes right after the call.
	 */
	public static void showOffsetToast(final Context context, final String text, final int layoutRes, final int inAnim, final int outAnim) {
		mainHandler.post(new Runnable() {
			public void run() {
				Toast toast = makeLayoutToast(context, text, layoutRes);
				final View view = toast.getView();
				view.startAnimation(AnimationUtils.loadAnimation(context, inAnim));
				final Animation hide = AnimationUtils.loadAnimation(context, outAnim);
				// Fill-after keeps the view at the animation's end state until the toast goes. A
				// 500 ms out animation starts 1500 ms after posting and so ends when the short
				// toast hides; one longer than 2000 ms gets a negative delay and starts right
				// away.
				hide.setFillAfter(true);
				// A short toast stays 2 s; the out animation ends with it.
				mainHandler.postDelayed(new Runnable() {
					public void run() {
						view.startAnimation(hide);
					}
				}, 2000 - hide.getDuration());
				toast.show();
			}
		});
	}

	private static Toast makeLayoutToast(Context context, String text, int layoutRes) {
		// Inflated without a parent; the layout must contain a TextView with the id toasttext.
		View view = LayoutInflater.from(context).inflate(layoutRes, null);
		((TextView) view.findViewById(R.id.toasttext)).setText(text);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		return toast;
	}

	/**
	 * Shows the one progress dialog of the app, closing the one before.
	 */
	public static void showProgressDialog(String title, String message, Context context) {
		showProgressDialog(title, message, context, true);
	}

	public static void showProgressDialog(String title, String message, Context context, boolean cancelable) {
		dismissProgressDialog();
		// The dialog is indeterminate; cancelable decides whether the back key closes it.
		progressDialog = ProgressDialog.show(context, title, message, true, cancelable);
	}

	public static void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// Cleared even when the dialog was no longer showing, so the next dismiss does nothing.
		progressDialog = null;
	}

	public static void showAlertDialog(String title, String message, Context context) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	public static void showMessageDialog(String title, String message, Context context) {
		showAlertDialog(title, message, context);
	}

	/* ANIMATIONS (-1 as animation: the plain alpha fade) */

	public static void fadeIn(Context context, View view, int animRes) {
		view.setVisibility(View.VISIBLE);
		// Made visible before the animation starts, since a GONE view would not show the
		// animation.
		view.startAnimation(AnimationUtils.loadAnimation(context, animRes == -1 ? R.anim.animalpha_in : animRes));
	}

	/**
	 * Plays the animation only on a shown view, as a hidden one with an animation would be drawn.
	 */
	public static void fadeOut(Context context, View view, int animRes) {
		if (view.getVisibility() == View.VISIBLE)
			view.startAnimation(AnimationUtils.loadAnimation(context, animRes == -1 ? R.anim.animalpha_out : animRes));
		view.setVisibility(View.GONE);
	}

	public static void fadeInAll(Context context, View[] views, int animRes) {
		for (View view : views)
			fadeIn(context, view, animRes);
	}

	public static void fadeOutAll(Context context, View[] views, int animRes) {
		for (View view : views)
			fadeOut(context, view, animRes);
	}

	/* STRINGS, NUMBERS AND DATES */

	/**
	 * The number in the text, spaces around it allowed; -1 when it is not a number.
	 */
	public static int toInt(String text) {
		try {
			// Trimming first lets " 42 " parse as 42. Null, empty or overflowing text ends in the
			// catch and gives -1, which can't be told apart from a real -1.
			return Integer.parseInt(text.trim());
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * The 8 bits of the byte, zero-padded, e.g. "00110100".
	 */
	public static String toBinaryString(byte value) {
		// Masking with 0xFF turns a negative byte into 0 to 255, so -1 gives "11111111" instead of
		// 32 ones.
		return String.format("%8s", Integer.toBinaryString(value & 0xFF)).replace(' ', '0');
	}

	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// Hashes the UTF-8 bytes and writes each digest byte as two lower-case hex digits, 32
			// characters in all.
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		} catch (Exception ex) {
			// Checked exceptions from the digest lookup and the encoding are rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The current time as "HH:mm", the prefix of every chat line.
	 */
	public static String getTimeOfDay() {
		// A new formatter is created on each call, so no instance is shared between threads; it
		// uses the default time zone.
		return new SimpleDateFormat("HH:mm").format(new Date());
	}

	/**
	 * Date and time for file names, e.g. "20150412_183005".
	 */
	public static String getDateStamp() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}

	public static String getFileTimestamp() {
		return getDateStamp();
	}

	/**
	 * Line breaks become <br>; "" when the text holds nothing besides tags and spaces.
	 */
	public static String formatHtml(String html) {
		// Tags are stripped only for the emptiness test: "<b> </b>" gives "", while "<b>hi</b>\n"
		// gives "<b>hi</b><br>".
		if (html == null || html.replaceAll("<[^>]*>", "").trim().length() == 0)
			return "";
		return html.replace("\n", "<br>");
	}

	public static String randomElement(String[] array) {
		// An empty array makes nextInt throw.
		return array[random.nextInt(array.length)];
	}

	/**
	 * A random number of exactly digits digits.
	 */
	public static int randomDigits(int digits) {
		int lowest = (int) Math.pow(10, digits - 1);
		// For 3 digits, lowest is 100 and the result is 100 plus 0 to 899, so 100 to 999. digits
		// must be 1 to 9 for the int arithmetic to hold.
		return lowest + random.nextInt(9 * lowest);
	}

	/* DEVICE AND SYSTEM */

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A null info means there is no active network.
		return info != null && info.isConnected();
	}

	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares class names against every running service reported; on newer platforms this
		// list may hold only the caller's own services.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	public static boolean isTablet(Context context) {
		// True for the large and larger size classes, whose values come at or after large within
		// the mask.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void hideKeyboard(Context context, View view) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void copyToClipboard(String text, Context context) {
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("chathu", text));
	}

	public static void vibrate(long milliseconds, Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}

	/**
	 * True when an ad blocker runs: an ad server is mapped in the system hosts file. The login is
	 * refused then.
	 */
	public static boolean hasAdBlocker() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/etc/hosts"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim().toLowerCase();
					// Comment lines are skipped; any other line that mentions either name counts,
					// whatever address it maps to.
					if (!line.startsWith("#") && (line.contains("admob") || line.contains("doubleclick.net")))
						return true;
				}
			} finally {
				// Closes the file both on the early return and at end of file.
				reader.close();
			}
		} catch (IOException ex) {
			// A missing or unreadable file is logged and treated as no blocker.
			Logger.logAll("hasAdBlocker", ex.toString());
		}
		return false;
	}

	/* NETWORK AND BYTES */

	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Reads 8 KB chunks until end of stream; the stream stays open for the caller to close.
		byte[] chunk = new byte[8192];
		int read;
		while ((read = inputStream.read(chunk)) != -1)
			buffer.write(chunk, 0, read);
		return buffer.toByteArray();
	}

	public static byte[] readAllBytes(InputStream inputStream) throws IOException {
		return readBytes(inputStream);
	}

	/**
	 * Downloads and decodes a picture; a link without host is taken from http://chat.hu. Null on
	 * any failure.
	 */
	public static Bitmap downloadBitmap(String link) {
		try {
			// Resolving against a base URL lets relative links work, while an absolute link keeps
			// its own host.
			URLConnection connection = new URL(new URL("http://chat.hu/"), link).openConnection();
			connection.connect();
			InputStream inputStream = connection.getInputStream();
			byte[] data = readBytes(inputStream);
			inputStream.close();
			// decodeByteArray returns null for data that is not a picture, so an answer that is no
			// image also gives null.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException ex) {
			// MalformedURLException is an IOException, so a malformed link also ends here and
			// gives null.
			Logger.logAll("DLBMP", "IOException " + link);
			return null;
		}
	}
}
