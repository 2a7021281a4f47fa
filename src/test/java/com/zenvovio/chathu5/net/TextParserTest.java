package com.zenvovio.chathu5.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextParserTest {

	private final TextParser parser = new TextParser();

	@Test
	public void sessionIdFromCookieHeader() {
		assertEquals("abc123", parser.getSessionId("Set-Cookie:[PHPSESSID=abc123; path=/]"));
		assertEquals("", parser.getSessionId("Set-Cookie:[other=1; path=/]"));
	}

	@Test
	public void locationWhateverItsCase() {
		assertEquals("/login.php", parser.getLocation("Location:[/login.php]"));
		assertEquals("/x", parser.getLocation("location:[/x]"));
	}

	@Test
	public void extractsBetweenKeys() {
		assertEquals("b", parser.extractBetween("a<b>c<d>", "<", ">", 0));
		assertEquals("d", parser.extractBetween("a<b>c<d>", "<", ">", 3));
		assertEquals("", parser.extractBetween("abc", "<", ">", 0));
		assertArrayEquals(new String[] {"b", "d"}, parser.extractAllBetween("a<b>c<d>e", "<", ">", 0));
		assertArrayEquals(new String[] {""}, parser.extractAllBetween("abc", "<", ">", 0));
		assertArrayEquals(new String[] {"b"}, parser.extractAllBetween("a<b>c<d", "<", ">", 0));
	}
}
