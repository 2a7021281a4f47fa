/*
 * Builds a small vertical panel in code (title, then photo, then a row of two buttons) and places
 * it in ChatScreen.drawerPlaceholder, a static container shared with the chat screen. The
 * constructor replaces whatever the placeholder held. showPhoto and addButtons append in call
 * order, so they are called in that order before show slides the placeholder in. hide and
 * hideInstantly make it invisible and, 600 ms later, detach and recycle the photo, so showPhoto
 * must have run first.
 */
package com.zenvovio.chathu5.items.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.camera.PhotoUploader;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.anim.Animations;

public class PhotoShareDialog {
	/***
	 * Shows a title, a photo and two buttons in the chat screen's drawer
	 * placeholder.
	 */

	private Context context;
	private LinearLayout rootLayout;
	private LinearLayout buttonRow;
	private ImageView photoView;
	private Button rightButton;
	private Button leftButton;
	private Bitmap photoBitmap;

	public PhotoShareDialog(Context context, String title) {
		super();
		this.context = context;
		rootLayout = new LinearLayout(context);
		LayoutParams rootLayoutParams = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(rootLayoutParams);
		rootLayout.setTag("LLPhotoShareOnPublicDialog");
		TextView dialogTitle = new TextView(context);
		dialogTitle.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialogTitle.setGravity(Gravity.LEFT);
		dialogTitle.setPadding(20, 10, 20, 10);
		// Html.fromHtml renders any markup in the title as styled text.
		dialogTitle.setText(Html.fromHtml(title));
		dialogTitle.setTextSize(20);
		dialogTitle.setTextColor(Color.parseColor("#ffffffff"));
		dialogTitle.setBackgroundColor(CommonUtils
				.darkenColor(CommonUtils.getThemeColor(), 0.8f));
		rootLayout.addView(dialogTitle);
		// A clickable placeholder consumes taps that land on it instead of letting them reach
		// views underneath.
		ChatScreen.drawerPlaceholder.setClickable(true);
		// Only one panel lives in the placeholder at a time; earlier content is dropped.
		ChatScreen.drawerPlaceholder.removeAllViews();
		ChatScreen.drawerPlaceholder.addView(rootLayout);
	}

	public void showPhoto(String filePath) {
		photoView = new ImageView(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		photoView.setLayoutParams(params);
		// The bitmap is kept in a field so hide can recycle it later.
		photoBitmap = PhotoUploader.resizeImage(filePath);
		photoView.setImageBitmap(photoBitmap);
		rootLayout.addView(photoView);
	}

	/***
	 * 
	 * Buttons at the bottom.
	 * 
	 */
	public void addButtons(String leftBtnText, String rightBtnText,
			OnClickListener leftBtnListener, OnClickListener rightBtnListener) {
		buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams paramsRow = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsRow.gravity = Gravity.TOP;
		paramsRow.topMargin = 1;
		// Weight sum 2 with two zero-width, weight-1 buttons gives each exactly half the row.
		buttonRow.setWeightSum(2);
		buttonRow.setLayoutParams(paramsRow);
		leftButton = new Button(context);
		rightButton = new Button(context);
		LayoutParams leftParams = new LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT);
		leftParams.weight = 1;
		// The 1 px right margin here and the row's 1 px top margin let the root background show
		// through as divider lines.
		leftParams.setMargins(0, 0, 1, 0);
		LayoutParams rightParams = new LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT);
		rightParams.weight = 1;
		leftButton.setLayoutParams(leftParams);
		rightButton.setLayoutParams(rightParams);
		leftButton.setText(leftBtnText.toUpperCase());
		rightButton.setText(rightBtnText.toUpperCase());
		leftButton.setBackgroundResource(R.drawable.buttondialog);
		rightButton.setBackgroundResource(R.drawable.buttondialog);
		leftButton.setTextColor(context.getResources().getColorStateList(
				R.drawable.buttondialog_text));
		rightButton.setTextColor(context.getResources().getColorStateList(
				R.drawable.buttondialog_text));
		buttonRow.addView(leftButton);
		buttonRow.addView(rightButton);
		rootLayout.setBackgroundColor(CommonUtils.darkenColor(
				CommonUtils.getThemeColor(), 1.1f));
		// The 2 px padding lets the same background form a border around the whole panel.
		rootLayout.setPadding(2, 2, 2, 2);
		rootLayout.addView(buttonRow);
		leftButton.setOnClickListener(leftBtnListener);
		rightButton.setOnClickListener(rightBtnListener);

	}

	public void show() {
		ChatScreen.drawerPlaceholder.setVisibility(View.VISIBLE);
		ChatScreen.drawerPlaceholder
				.startAnimation(Animations.bottomToTopDialog);
	}

	public void hide() {
		ChatScreen.drawerPlaceholder
				.startAnimation(Animations.topToBottomRoomBtn);
		// getAnimation returns the animation just started, so a listener attached after
		// startAnimation still fires at its end and hides the placeholder.
		ChatScreen.drawerPlaceholder.getAnimation().setAnimationListener(
				new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						ChatScreen.drawerPlaceholder
								.setVisibility(View.INVISIBLE);
					}
				});
		// The image is detached from the view before recycle so the view never draws a recycled
		// bitmap; the delay keeps the bitmap alive while the placeholder may still be drawn.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				photoView.setImageBitmap(null);
				photoBitmap.recycle();
			}
		}, 600);

	}

	public void hideInstantly() {
		ChatScreen.drawerPlaceholder
				.setVisibility(View.INVISIBLE);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				photoView.setImageBitmap(null);
				photoBitmap.recycle();
			}
		}, 600);
	}
}
