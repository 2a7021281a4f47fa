package com.zenvovio.chathu5.items;

import static org.junit.Assert.assertEquals;

import com.zenvovio.chathu5.items.ChatMessage.MessageKind;
import com.zenvovio.chathu5.items.ChatMessage.SortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ChatMessageTest {

	private static ChatMessage user(String nick, MessageKind kind, long loginTime) {
		return new ChatMessage(nick, 0, 0, 30, "f", false, kind, loginTime);
	}

	private static List<String> sorted(SortOrder order, ChatMessage... users) {
		List<ChatMessage> list = new ArrayList<ChatMessage>(Arrays.asList(users));
		for (ChatMessage m : list) m.sortMode = order;
		Collections.sort(list);
		List<String> names = new ArrayList<String>();
		for (ChatMessage m : list) names.add(m.getLabel());
		return names;
	}

	@Test
	public void alphabeticalWithinTypeFriendsFirstBannedLast() {
		assertEquals(Arrays.asList("bea", "Zoli", "\u00c1d\u00e1m", "cili", "anna"),
				sorted(SortOrder.SORT_ABC, user("cili", MessageKind.USER_TYPE_NORMAL, 1),
						user("anna", MessageKind.USER_TYPE_BANNED, 2), user("Zoli", MessageKind.USER_TYPE_FRIEND, 3),
						user("\u00c1d\u00e1m", MessageKind.USER_TYPE_NORMAL, 4), user("bea", MessageKind.USER_TYPE_FRIEND, 5)));
	}

	@Test
	public void loginOrderForNormalUsersOnly() {
		assertEquals(Arrays.asList("zeta", "alfa", "beta", "gamma"),
				sorted(SortOrder.SORT_LOGINTIME, user("beta", MessageKind.USER_TYPE_NORMAL, 20),
						user("alfa", MessageKind.USER_TYPE_NORMAL, 10), user("zeta", MessageKind.USER_TYPE_FRIEND, 30),
						user("gamma", MessageKind.USER_TYPE_NORMAL, Long.MAX_VALUE)));
	}
}
