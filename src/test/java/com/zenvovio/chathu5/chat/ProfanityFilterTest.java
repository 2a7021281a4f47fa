package com.zenvovio.chathu5.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenvovio.chathu5.chat.filter.ProfanityFilter;

import org.junit.Test;

public class ProfanityFilterTest {

	@Test
	public void masksEachBadWordAndKeepsTheRest() {
		String out = ProfanityFilter.getInstance().censor("te kurva geci, szia");
		assertEquals("te kurva geci, szia".length(), out.length());
		assertFalse(out.contains("kurva"));
		assertFalse(out.contains("geci"));
		assertEquals(", szia", out.substring(out.length() - 6));
	}
}
