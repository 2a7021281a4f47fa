/*
 * Makes blocking HTTP requests and returns the response as text. Each public request method first
 * relaxes the StrictMode thread policy so network access is allowed on the calling thread,
 * including the main thread. get returns only the status and headers, and getWithHeaders adds an
 * optional Referer and Cookie and appends the body. post sends a form or custom-typed body and
 * returns status, headers and body run together. readHeaders formats headers in the "Name:[value]"
 * shape that TextParser.getLocation searches for.
 */
package com.zenvovio.chathu5.net;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class HttpFetcher {

	// Send a http GET request and return response headers
	public static String get(String uri) {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
		StringBuilder sb = new StringBuilder();

		URL url = toUrl(uri);
		int code;

		// Disables redirect following for every HttpURLConnection in the process, so a redirect
		// response comes back as is with its Location header readable.
		HttpURLConnection.setFollowRedirects(false);
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();

			con.setRequestMethod("GET");
			code = con.getResponseCode();
			sb.append("HTTP " + Integer.toString(code) + "\n"
					+ readHeaders(con));

		} catch (Exception ex) {
		}
		if (con != null) con.disconnect();
		// Holds only the status line and headers, never the body; empty when the URI did not parse
		// or the request failed.
		return sb.toString();
	}
	
	// HTTP GET method with Referer and Cookie fields; returns "" on failure
	public static String getWithHeaders(String uri, String referer, String cookie) {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
		StringBuilder sb = new StringBuilder();

		URL url = toUrl(uri);
		HttpURLConnection.setFollowRedirects(false);
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();

			con.setRequestMethod("GET");
			// A null referer or cookie just omits that header.
			if (referer!=null)
			con.setRequestProperty("Referer", referer);
			if (cookie!=null)
			con.setRequestProperty("Cookie", cookie);

			con.connect();

			String line = "";
			// getInputStream throws for error statuses such as 404 or 500; that path disconnects
			// and falls through to the empty-string return.
			try {
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						con.getInputStream()));
				sb.append("HTTP " + Integer.toString(con.getResponseCode())
						+ "\n" + readHeaders(con));

				while ((line = rd.readLine()) != null) {
					// Each body line is rejoined with CRLF, so a body without a final newline
					// gains one.
					sb.append(line + "\r\n");
				}
				rd.close();
				return sb.toString();
			} catch (Exception ex) {
				con.disconnect();
			}

		} catch (Exception ex) {
		}
		return "";
	}

	public static String post(String uri, String postData, String contentType, String referer, String cookie) {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
		StringBuilder sb = new StringBuilder();
		URLConnection con = null;
		try {
			URL url = new URL(uri);

			con = url.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.8.1.4) Gecko/20070515 Firefox/2.0.0.4");
			// The length comes from the default-charset bytes of postData, which matches how the
			// OutputStreamWriter below encodes it; a null postData throws here and yields
			// "err...".
			con.setRequestProperty("Content-Length",
					"" + Integer.toString(postData.getBytes().length));
			if (contentType!=null)
			con.setRequestProperty("Content-Type", contentType);
			else
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			if (referer!=null)
			con.setRequestProperty("Referer", referer);
			if (cookie!=null)
			con.setRequestProperty("Cookie", cookie);

			OutputStreamWriter wr = new OutputStreamWriter(
					con.getOutputStream());
			wr.write(postData);
			wr.close();

			// Get response data.
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					con.getInputStream()));

			// The cast needs an HTTP or HTTPS URL; any other scheme throws and yields "err...".
			// Body lines are appended with no separator.
			sb.append("HTTP " + Integer.toString(((HttpURLConnection) con).getResponseCode())
					+ "\n" + readHeaders(con));
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
		} catch (Exception e) {
			if (con instanceof HttpURLConnection) ((HttpURLConnection) con).disconnect();
			return "err...";
		}

		return sb.toString();
	}

	// ====================HELPER====================

	public static URL toUrl(String uri) {
		URL url = null;
		try {
			// Returns null when the string is not a valid URI or has no URL handler; callers then
			// fail when opening the connection.
			url = new URI(uri).toURL();

		} catch (URISyntaxException | MalformedURLException ex) {
		}
		return url;
	}

	// Read response header
	public static String readHeaders(URLConnection con) {

		String result = "";
		Map<String, List<String>> map = con.getHeaderFields();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			// Each header becomes one line such as "Content-Type:[text/html]", since the value
			// list prints in brackets with commas between values.
			result += entry.getKey() + ":" + entry.getValue()
					+ "\n";
		}
		return result;
	}
}
