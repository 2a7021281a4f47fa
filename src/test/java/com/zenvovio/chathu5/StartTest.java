package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.pressLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zenvovio.chathu5.chat.ChatScreen;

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
		ChathuStartActivity start = pressLogin(login, "Teszt", "titok").get();
		assertTrue(login.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ChatScreen.consoleChat);
		assertEquals(View.VISIBLE, ChatScreen.consoleChat.getContainer().getVisibility());
		assertNotNull(start.findViewById(R.id.EditTextSend));
		assertNotNull(start.findViewById(R.id.left_drawer));
		assertNotNull(start.findViewById(R.id.right_drawer));
		assertFalse(start.findViewById(R.id.left_drawer).isShown());
		ChatScreen.slidingMenu.toggle();
		assertTrue(start.findViewById(R.id.left_drawer).isShown());
	}
}
