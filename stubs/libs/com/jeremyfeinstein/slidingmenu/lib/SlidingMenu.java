// Stand-in for the SlidingMenu library's SlidingMenu: a FrameLayout holding the content and the
// left (behind) and right (secondary) menus, each menu shown over its side of the content by
// visibility. Shadow, fade and touch settings are accepted and have no effect.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/** Called once a menu has been shown. */
	public interface OnOpenedListener {
		public void onOpened();
	}

	/** Called when a showing menu starts to close. */
	public interface OnCloseListener {
		public void onClose();
	}

	/** Called once no menu shows any more. */
	public interface OnClosedListener {
		public void onClosed();
	}

	/**
	 * Slide listener: offset is the part of the screen width a menu covers, from 0 (closed) to
	 * behind width / screen width (fully shown). The int arguments are always 0.
	 */
	public interface f {
		public void a(int first, float offset, int last);
	}

	private View content;
	private View menu;
	private View secondaryMenu;
	private int behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	private OnOpenedListener openedListener;
	private OnCloseListener closeListener;
	private OnClosedListener closedListener;
	private f slideListener;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View view) {
		if (content != null) removeView(content);
		content = view;
		addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		if (menu != null) removeView(menu);
		menu = inflateMenu(layoutResId, Gravity.LEFT);
	}

	public void setSecondaryMenu(int layoutResId) {
		if (secondaryMenu != null) removeView(secondaryMenu);
		secondaryMenu = inflateMenu(layoutResId, Gravity.RIGHT);
	}

	private View inflateMenu(int layoutResId, int gravity) {
		View view = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		view.setLayoutParams(new FrameLayout.LayoutParams(behindWidth, ViewGroup.LayoutParams.MATCH_PARENT, gravity));
		view.setVisibility(View.GONE);
		addView(view);
		return view;
	}

	public View getMenu() {
		return menu;
	}

	public View getSecondaryMenu() {
		return secondaryMenu;
	}

	/** The menus are never wider than the screen. */
	public void setBehindWidth(int width) {
		behindWidth = Math.min(width, getResources().getDisplayMetrics().widthPixels);
		if (menu != null) menu.getLayoutParams().width = behindWidth;
		if (secondaryMenu != null) secondaryMenu.getLayoutParams().width = behindWidth;
		requestLayout();
	}

	/**
	 * Ignored: the real SlidingMenu uses the mode to pick which sides have a menu; here any menu
	 * that is set can show.
	 */
	public void setMode(int mode) {
	}

	/**
	 * No swipe opens a menu here, unlike the real one in this mode.
	 */
	public void setTouchModeAbove(int touchMode) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSecondaryShadowDrawable(int resId) {
	}

	public void setShadowWidth(int width) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setFadeEnabled(boolean enabled) {
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public void setOnSlideListener(f listener) {
		slideListener = listener;
	}

	/** Toggles the left menu: closes a showing menu, otherwise shows the left one. */
	public void toggle() {
		if (isMenuShowing()) showContent();
		else show(menu, secondaryMenu);
	}

	/** Shows the right (secondary) menu. */
	public void showSecondaryMenu() {
		show(secondaryMenu, menu);
	}

	/** Shows the content: hides a showing menu. */
	public void showContent() {
		// Closes at once, calling onClose and onClosed back to back; the real one calls onClosed
		// when its slide ends.
		if (!isMenuShowing()) return;
		if (closeListener != null) closeListener.onClose();
		if (menu != null) menu.setVisibility(View.GONE);
		if (secondaryMenu != null) secondaryMenu.setVisibility(View.GONE);
		if (slideListener != null) slideListener.a(0, 0f, 0);
		if (closedListener != null) closedListener.onClosed();
	}

	/** Whether a menu shows. */
	public boolean isMenuShowing() {
		return (menu != null && menu.getVisibility() == View.VISIBLE)
				|| (secondaryMenu != null && secondaryMenu.getVisibility() == View.VISIBLE);
	}

	public boolean isOpen() {
		return isMenuShowing();
	}

	public void close() {
		showContent();
	}

	/**
	 * Opens at once, with one slide callback and onOpened before returning; the real one animates
	 * and reports onOpened at the end.
	 */
	private void show(View shown, View other) {
		if (shown == null || shown.getVisibility() == View.VISIBLE) return;
		if (other != null) other.setVisibility(View.GONE);
		shown.setVisibility(View.VISIBLE);
		shown.bringToFront();
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int width = behindWidth > 0 ? behindWidth : screenWidth;
		if (slideListener != null) slideListener.a(0, (float) width / screenWidth, 0);
		if (openedListener != null) openedListener.onOpened();
	}
}
