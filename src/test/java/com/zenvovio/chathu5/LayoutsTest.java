/*
 * Inflates every layout the app uses into a parent of the kind its code gives, and sets the user
 * info dialog's content. It then checks a custom button's caption read from attributes and draws a
 * MyButtonOptions built from an empty attribute set. A broken layout or attribute fails here
 * instead of on a screen.
 */
package com.zenvovio.chathu5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zenvovio.chathu5.mybuttons.MyButtonOptions;
import com.zenvovio.chathu5.mybuttons.MyButtonPublicPrivate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutTheCodeUsesInflates() {
		Context context = RuntimeEnvironment.getApplication();
		LayoutInflater inflater = LayoutInflater.from(context);
		// Each layout with the kind of parent the code inflates it into (null where it passes none).
		FrameLayout content = new FrameLayout(context);
		// Each pair is a layout id and its parent, cast back to Integer and ViewGroup in the loop.
		Object[][] layouts = {
				{R.layout.activity_main, content}, {R.layout.drawer_left, content},
				{R.layout.drawer_right, content}, {R.layout.sidemenu_options, content},
				{R.layout.sidemenu_rooms, content}, {R.layout.layout_youtube, new LinearLayout(context)},
				{R.layout.rtbs_list_adapter, null}, {R.layout.activity_login, content},
				{R.layout.activity_options, content}, {R.layout.activity_help, content},
				{R.layout.activity_userpictures, content}, {R.layout.layout_fullscreen_image, new ViewPager(context)},
				{R.layout.gridview_item, new GridView(context)}, {R.layout.activity_camera, content},
				{R.layout.mytoast, content}, {R.layout.mytoastgreen, null}, {R.layout.mytoastred, null}};
		for (Object[] layout : layouts) {
			// With attachToRoot false the parent only supplies layout params; a null parent
			// inflates without them.
			assertNotNull(inflater.inflate((Integer) layout[0], (ViewGroup) layout[1], false));
		}
		Dialog dialog = new Dialog(context, R.style.mydialogstyle);
		dialog.setContentView(R.layout.userinfo_dialog);
		// The dialog layout counts as inflated when one of its view ids is found.
		assertNotNull(dialog.findViewById(R.id.LLsmallPix));

		// The caption is read as styleable index 0, and the log tab turns pink only under this caption.
		View main = inflater.inflate(R.layout.activity_main, content, false);
		// activity_main is inflated again to read the caption that MyButtonPublicPrivate takes
		// from its attributes.
		assertEquals("Napl\u00f3", ((MyButtonPublicPrivate) main.findViewById(R.id.ButtonLog)).getCaptionText());
		// a MyButtonOptions declared with neither caption nor icon draws (on the login screen, whose preferences give the colour)
		new MyButtonOptions(ChatTestSupport.openLogin(), Robolectric.buildAttributeSet().build()).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
	}
}
