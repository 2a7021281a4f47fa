package com.zenvovio.chathu5.net;

public class TextParser {

	// =============== COLLECTION OF HELPER FUNCTIONS ==============

	// Return the PHPSESSID value from the response header.
	public String getSessionId(String s) {

		String key = "PHPSESSID=";
		// When the key is absent, indexOf gives -1, so from equals length-1 (9 here) and "" is
		// returned.
		int from = s.indexOf(key) + key.length();
		int to = s.indexOf(";", from);

		return from == key.length() - 1 ? "" : s.substring(from, to);

	}

	public String getLocation(String s) {
		// Lower-casing lets "Location:[" from readHeaders match whatever the key's case.
		return extractBetween(s.replace("Location", "location"), "location:[",
				"]", 0);
	}

	public String extractBetween(String s, String startKey, String endKey, int start) {
		// start - start index of s
		int from = s.indexOf(startKey, start) + startKey.length();
		int to = s.indexOf(endKey, from);

		return from == startKey.length() - 1 ? "" : s.substring(from, to);

	}

	// Extract every piece of text found between the keys and return them as
	// an array.
	public String[] extractAllBetween(String s, String startKey, String endKey, int start) {
		String joined = "";
		int from;
		do {
			from = s.indexOf(startKey, start) + startKey.length();
			start = s.indexOf(endKey, from);
			if (from != startKey.length() - 1 && start != -1)
				joined += s.substring(from, start) + "\n";
		} while (from != startKey.length() - 1 && start > 0);
		// With no match, the result is a one-element array holding "".
		return joined.split("\n");
	}
}
