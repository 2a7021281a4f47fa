// Stand-in for MaterialDesignLibrary's com.gc.materialdesign.widgets.Dialog: a Dialog showing a
// title, a message and a row of buttons; addCancelButton(String) adds the cancel button with that
// label, getButtonAccept() returns the accept button and getButtonCancel() the cancel button.
package com.gc.materialdesign.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;

public class Dialog extends android.app.Dialog {
	private final ButtonFlat acceptButton;
	private final ButtonFlat cancelButton;

	public Dialog(Context context, String title, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(20);
		layout.addView(titleView);

		TextView messageView = new TextView(context);
		messageView.setText(message);
		messageView.setPadding(0, padding, 0, padding);
		layout.addView(messageView);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.RIGHT);
		cancelButton = new ButtonFlat(context);
		cancelButton.setVisibility(View.GONE);
		buttons.addView(cancelButton);
		acceptButton = new ButtonFlat(context);
		acceptButton.setText("OK");
		buttons.addView(acceptButton);
		layout.addView(buttons);

		setContentView(layout);
	}

	public void addCancelButton(String cancelText) {
		cancelButton.setText(cancelText);
		cancelButton.setVisibility(View.VISIBLE);
	}

	public ButtonFlat getButtonAccept() {
		return acceptButton;
	}

	public ButtonFlat getButtonCancel() {
		return cancelButton;
	}
}
