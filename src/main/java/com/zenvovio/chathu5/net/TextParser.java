package com.zenvovio.chathu5.net;

public class TextParser {

	// =============== COLLECTION OF HELPER FUNCTIONS ==============

	// Return the PHPSESSID value from the response header.
	public String getSessionId(String s) {

		String tmp = "PHPSESSID=";
		// When the key is absent, indexOf gives -1, so a equals length-1 (9 here) and "" is
		// returned.
		int a = s.indexOf(tmp) + tmp.length();
		int b = s.indexOf(";", a);

		return a == tmp.length() - 1 ? "" : s.substring(a, b);

	}

	public String getLocation(String s) {
		// Lower-casing lets "Location:[" from readHeaders match whatever the key's case.
		return extractBetween(s.replace("Location", "location"), "location:[",
				"]", 0);
	}

	public String extractBetween(String s, String k1, String k2, int start) {
		// start - start index of s
		int a = s.indexOf(k1, start) + k1.length();
		int b = s.indexOf(k2, a);

		return a == k1.length() - 1 ? "" : s.substring(a, b);

	}

	// Extract every piece of text found between the keys and return them as
	// an array.
	public String[] extractAllBetween(String s, String k1, String k2, int start) {
		String tmp = "";
		int a;
		do {
			a = s.indexOf(k1, start) + k1.length();
			start = s.indexOf(k2, a);
			if (a != k1.length() - 1 && start != -1)
				tmp += s.substring(a, start) + "\n";
		} while (a != k1.length() - 1 && start > 0);
		// With no match, the result is a one-element array holding "".
		return tmp.split("\n");
	}
}
