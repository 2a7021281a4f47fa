/*
 * Turns raw text bytes into strings with Hungarian letters corrected, and prepares strings for
 * search comparison. splitLines cuts a byte array into parts and hands each part to decodeBytes,
 * which decodes it as UTF-8 and passes the text through normalizeHungarian. normalizeHungarian and
 * normalizeForSearch can also be called on their own. The letter patterns are compiled once into
 * static fields.
 */
package com.zenvovio.chathu5.util;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class TextNormalizer {
	
	private static final String lowerOTilde;
	private static final String upperOTilde;
	private static final String lowerUTilde;
	private static final String lowerUCircumflex;
	
	static {
		lowerOTilde = Character.toString('\u00F5');
		upperOTilde = Character.toString('\u00D5');
		lowerUTilde = Character.toString('\u0169');
		lowerUCircumflex = Character.toString('\u00FB');
	}
	
	/**
	 * These must stay below the static block: static initializers run in source order, and the
	 * strings are still null before the block runs.
	 */
	private static final Pattern lowerOTildePattern = Pattern.compile(lowerOTilde);
	private static final Pattern upperOTildePattern = Pattern.compile(upperOTilde);
	private static final Pattern lowerUTildePattern = Pattern.compile(lowerUTilde);
	private static final Pattern lowerUCircumflexPattern = Pattern.compile(lowerUCircumflex);
	
	private static final Pattern doubleAmpersandPattern = Pattern.compile("&&");
	
	// Splits the bytes at every 0xC0 0x80 pair and decodes each part
	public static String[] splitLines(byte[] text) {
		ArrayList<Byte> tmp = new ArrayList<Byte>();
		ArrayList<String> lines = new ArrayList<String>();
		byte[] separator = {(byte) 0xc0, (byte) 0x80};
		boolean afterC0 = false;
		for (byte t : text) {
			// 0xC0 bytes are never kept; after one, the next 0x80 ends the part even if other
			// bytes came between, while a 0x80 with no 0xC0 before it is kept as data.
			if (t == separator[0]) afterC0 = true;
			else if (t == separator[1] && afterC0) {
				try {
					byte[] arr = new byte[tmp.size()];
					{int i = 0; for (Byte b : tmp) arr[i++] = b;}
					lines.add(TextNormalizer.decodeBytes(arr));
					tmp.clear();
					afterC0 = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else tmp.add(t);
		}
		// The last part is not added yet...
		try {
			// A final part is always added, so empty input gives one empty string and input ending
			// in the separator gives a trailing empty one; the bytes 'a', 0xC0, 0x80, 'b' give "a"
			// and "b".
			byte[] arr = new byte[tmp.size()];
			{int i = 0; for (Byte b : tmp) arr[i++] = b;}
			lines.add(TextNormalizer.decodeBytes(arr));
			tmp.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		{
			String[] arr = new String[lines.size()];
			{int i = 0; for (String l : lines) arr[i++] = l;}
			return arr;
		}
	}
	
	public static String decodeBytes(byte[] bytes) {
		String normalized = "";
		// Let's try UTF8
		try {
			// Malformed UTF-8 becomes replacement characters rather than an exception, so the
			// other charsets are tried only when UTF-8 is reported unsupported, and their output
			// skips normalizeHungarian.
			normalized = TextNormalizer.normalizeHungarian(new String(bytes, "UTF-8"));
		} catch (UnsupportedEncodingException ueee) {
        	try {
        		normalized = new String(bytes, "ISO-8859-2");
        	} catch (UnsupportedEncodingException ueee2) {
        		try {
        			normalized = new String(bytes, "Windows-1250");
        		} catch (UnsupportedEncodingException ueee3) {}
        	}
		} finally {
			// An empty result, empty input included, is decoded again with the platform default
			// charset.
			if (normalized.equals(""))
				normalized = new String(bytes);
		}
		return normalized;
	}
	
	// Replaces look-alike accented letters with the Hungarian double acute ones
	// and collapses "&&" to "&"
	public static String normalizeHungarian(String text) {
		// Each contains check skips the regex when the letter is absent; tilde u and circumflex u
		// both map to the same double acute u.
		if (text.contains(lowerOTilde))
			text = lowerOTildePattern.matcher(text).replaceAll("\u0151");
		if (text.contains(upperOTilde))
			text = upperOTildePattern.matcher(text).replaceAll("\u0150");
		if (text.contains(lowerUTilde))
			text = lowerUTildePattern.matcher(text).replaceAll("\u0171");
		if (text.contains(lowerUCircumflex))
			text = lowerUCircumflexPattern.matcher(text).replaceAll("\u0171");
		// replaceAll makes one left-to-right pass over pairs that do not overlap, so "&&&" becomes
		// "&&".
		if (text.contains("&&"))
			text = doubleAmpersandPattern.matcher(text).replaceAll("&");
		return text;
	}
	
	/**
	 * NFD splits an accented letter into base letter plus combining mark, so "ő" becomes "o"
	 * followed by a combining double acute, and uppercasing gives "O" with the same mark;
	 * toUpperCase uses the default locale.
	 */
	public static String normalizeForSearch(String text) {
		// Separate accent from letter
		text = Normalizer.normalize(text, Normalizer.Form.NFD);
		// Make it uppercase too
		return text.toUpperCase();
	}
}
