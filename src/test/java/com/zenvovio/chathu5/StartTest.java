package com.zenvovio.chathu5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zenvovio.chathu5.chat.ChatScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensLoginAndTheLoginButtonOpensTheChatScreenWithItsSideMenus() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(ChathuLoginActivity.class.getName(), launch.getComponent().getClassName());

		ChathuLoginActivity login = Robolectric.buildActivity(ChathuLoginActivity.class, launch).setup().get();
		((EditText) login.findViewById(R.id.EditTextUser)).setText("Teszt");
		((EditText) login.findViewById(R.id.EditTextPass)).setText("titok");
		login.findViewById(R.id.ButtonLogin).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ChathuStartActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());

		ChathuStartActivity start = Robolectric.buildActivity(ChathuStartActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ChatScreen.consoleChat);
		assertEquals(View.VISIBLE, ChatScreen.consoleChat.getContainer().getVisibility());
		assertNotNull(start.findViewById(R.id.EditTextSend));
		assertNotNull(start.findViewById(R.id.left_drawer));
		assertNotNull(start.findViewById(R.id.right_drawer));
		assertFalse(start.findViewById(R.id.left_drawer).isShown());
		ChatScreen.slidingMenu.a();
		assertTrue(start.findViewById(R.id.left_drawer).isShown());
	}
}
