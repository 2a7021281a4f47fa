package com.zenvovio.chathu5.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextNormalizerTest {

	@Test
	public void splitsPacketsAtEveryC080Pair() {
		byte[] packet = {'a', (byte) 0xc0, (byte) 0x80, 'b', (byte) 0xc0, (byte) 0x80};
		assertArrayEquals(new String[] {"a", "b", ""}, TextNormalizer.splitLines(packet));
	}

	@Test
	public void lonePrefixByteIsDropped() {
		byte[] packet = {'a', (byte) 0xc0, 'b', (byte) 0x80, 'c'};
		assertArrayEquals(new String[] {"ab", "c"}, TextNormalizer.splitLines(packet));
	}

	@Test
	public void lookAlikeLettersBecomeHungarianAndCaseStays() throws Exception {
		String in = "\u00F5\u00D5\u0169\u00FB a&&b";
		assertEquals("\u0151\u0150\u0171\u0171 a&b", TextNormalizer.decodeBytes(in.getBytes("UTF-8")));
	}

	@Test
	public void searchFormIgnoresAccentsAndCase() {
		assertEquals("A\u0301RVI\u0301Z", TextNormalizer.normalizeForSearch("\u00e1rv\u00edz"));
	}
}
