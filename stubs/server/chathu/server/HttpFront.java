/*
 * Stand-in for the chat.hu server, for local runs and tests only (not part of the app).
 * This part answers the web pages the app reads at http://chat.hu/: the login chain with its
 * PHPSESSID, the one-time sid of /Client/java, profiles, albums, avatar and picture uploads, and the
 * pictures themselves. It is written on a plain ServerSocket because the JDK's HttpServer sends
 * header names as "Content-type", and the app looks for "Content-Type:[image" when it opens a picture.
 */
package chathu.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class HttpFront {

	/** A visitor known by its PHPSESSID: logged in once /belepes accepts it. */
	private static class WebSession {
		volatile ChatData.Account account;
		/** the "hash" of the upload forms and the secure_hash of the avatar delete link */
		final String hash;

		WebSession(String hash) {
			this.hash = hash;
		}
	}

	private static class Request {
		String method;
		String target;
		String path;
		final Map<String, String> query = new HashMap<String, String>();
		/** by lower-case name */
		final Map<String, String> headers = new HashMap<String, String>();
		byte[] body = new byte[0];
		WebSession session;
		String sessionId;

		/** "http://" + the host the client asked for, for absolute links */
		String base() {
			return "http://" + (headers.containsKey("host") ? headers.get("host") : "chat.hu");
		}
	}

	private static class Part {
		final String contentType;
		final byte[] bytes;

		Part(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	final List<String> requests = new CopyOnWriteArrayList<String>();
	private final ChatServer server;
	private final ChatData data;
	private final ServerSocket serverSocket;
	private final Map<String, WebSession> webSessions = new ConcurrentHashMap<String, WebSession>();
	private final SecureRandom random = new SecureRandom();

	HttpFront(ChatServer server, int port) throws IOException {
		this.server = server;
		this.data = server.data;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	int port() {
		return serverSocket.getLocalPort();
	}

	void start() {
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						Thread thread = new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}, "chat.hu http client");
						thread.setDaemon(true);
						thread.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "chat.hu http");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	void stop() {
		ChatServer.closeQuietly(serverSocket);
	}

	// ---------------------------------------------------------------- HTTP/1.1, one request per connection

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			Request request = read(in, out);
			if (request != null) {
				requests.add(request.method + " " + request.target);
				answer(request, out);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ChatServer.closeQuietly(socket);
		}
	}

	private Request read(InputStream in, OutputStream out) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) return null;
		Request request = new Request();
		String[] requestLine = line.split(" ");
		request.method = requestLine[0];
		String target = requestLine[1];
		request.target = target;
		int question = target.indexOf('?');
		request.path = question < 0 ? target : target.substring(0, question);
		if (question >= 0) parseForm(target.substring(question + 1), request.query);
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		if ("100-continue".equalsIgnoreCase(request.headers.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
		if (request.headers.containsKey("content-length")) {
			request.body = new byte[Integer.parseInt(request.headers.get("content-length"))];
			int done = 0;
			while (done < request.body.length) {
				int count = in.read(request.body, done, request.body.length - done);
				if (count < 0) throw new IOException("body cut short");
				done += count;
			}
		}
		String cookie = request.headers.containsKey("cookie") ? request.headers.get("cookie") : "";
		for (String pair : cookie.split(";")) {
			if (pair.trim().startsWith("PHPSESSID=")) request.sessionId = pair.trim().substring("PHPSESSID=".length());
		}
		if (request.sessionId != null) request.session = webSessions.get(request.sessionId);
		return request;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) return line.size() == 0 ? null : line.toString("UTF-8");
			if (b != '\r') line.write(b);
		}
		return line.toString("UTF-8");
	}

	private static void respond(OutputStream out, int status, String contentType, byte[] body, String extraHeaders) throws IOException {
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 403 ? " Forbidden" : " Not Found") + "\r\n"
				+ "Content-Type: " + contentType + "\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n"
				+ extraHeaders + "\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	private static void page(OutputStream out, String html) throws IOException {
		respond(out, 200, "text/html; charset=UTF-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8), "");
	}

	private static void json(OutputStream out, String json) throws IOException {
		respond(out, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8), "");
	}

	private static void fail(OutputStream out, int status) throws IOException {
		respond(out, status, "text/html; charset=UTF-8", new byte[0], "");
	}

	// ---------------------------------------------------------------- pages

	private void answer(Request r, OutputStream out) throws IOException {
		String path = r.path;
		ChatData.Account me = r.session == null ? null : r.session.account;
		if (path.equals("/")) {
			home(r, out);
		} else if (path.equals("/belepes") && r.method.equals("POST")) {
			login(r, out);
		} else if (path.equals("/client_start") || path.equals("/Client/init") || path.equals("/Client/frame")) {
			page(out, "chat.hu");
		} else if (path.equals("/Client/java")) {
			if (me == null) page(out, "Nem vagy bejelentkezve.");
			else page(out, "<applet code=\"Chat.class\"><param name=\"sid\" value=\"" + server.issueSid(me) + "\"></applet>");
		} else if (path.startsWith("/user/")) {
			profile(r, out, data.accountById(ChatServer.toInt(path.substring("/user/".length()))));
		} else if (path.equals("/Image/show")) {
			albumList(out, data.accountById(ChatServer.toInt(param(r, "user_id"))));
		} else if (path.equals("/Image/showPage")) {
			albumPage(r, out, data.accountById(ChatServer.toInt(param(r, "user_id"))));
		} else if (path.startsWith("/img/")) {
			picture(out, path);
		} else if (me == null) {
			fail(out, 403);
		} else if (path.equals("/Profile/images")) {
			StringBuilder html = new StringBuilder("<h1>Képeim</h1>");
			for (ChatData.Album album : me.albums) {
				html.append("<a href='javascript:selectAlbum(").append(album.id).append(");'>").append(album.name).append("</a><br>");
			}
			page(out, html.toString());
		} else if (path.equals("/Image/changeAvatar")) {
			changeAvatar(r, out, me);
		} else if (path.equals("/Image/upload") && r.method.equals("POST")) {
			upload(r, out, me);
		} else if (path.equals("/Image/newalbum")) {
			ChatData.Album album = data.addAlbum(me, param(r, "album_name"));
			json(out, "{\"album_id\":\"" + album.id + "\",\"album_name\":\"" + album.name + "\"}");
		} else if (path.equals("/Image/upload_form")) {
			uploadForm(r, out, me, "album");
		} else if (path.equals("/Image/deleteAlbum")) {
			me.albums.remove(me.album(ChatServer.toInt(param(r, "album_id"))));
			page(out, "Album törölve.");
		} else if (path.equals("/Image/changeAlbum")) {
			ChatData.Album album = me.album(ChatServer.toInt(param(r, "album_id")));
			if (album == null) {
				fail(out, 404);
				return;
			}
			if (r.query.containsKey("name")) album.name = param(r, "name");
			if (r.query.containsKey("visible")) album.visible = !param(r, "visible").equals("0");
			page(out, "Album módosítva.");
		} else {
			fail(out, 404);
		}
	}

	/** The first visit gets a PHPSESSID; a logged-in visitor's home page links to its profile. */
	private void home(Request r, OutputStream out) throws IOException {
		if (r.session == null) {
			String sessionId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			webSessions.put(sessionId, new WebSession(Long.toHexString(random.nextLong() & Long.MAX_VALUE)));
			respond(out, 200, "text/html; charset=UTF-8", "<html><body>chat.hu</body></html>".getBytes(StandardCharsets.UTF_8),
					"Set-Cookie: PHPSESSID=" + sessionId + "; path=/\r\n");
		} else if (r.session.account == null) {
			page(out, "chat.hu");
		} else {
			ChatData.Account me = r.session.account;
			page(out, "<div class=\"slot_infobox\"><div class=\"slot_infobox_username\"><a href=\"/user/" + me.profileId + "\">"
					+ me.nick + "</a></div></div>");
		}
	}

	/** POST username=..&remember=1&password=<md5> for an account, username=..&sex=0&age=20 for a guest. */
	private void login(Request r, OutputStream out) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		parseForm(new String(r.body, StandardCharsets.UTF_8), form);
		String nick = form.containsKey("username") ? form.get("username").trim() : "";
		if (r.session == null) {
			// a PHPSESSID this server did not give out
			page(out, "Hibás felhasználónév vagy jelszó!");
			return;
		}
		ChatData.Account account = nick.isEmpty() ? null : data.account(nick);
		if (form.containsKey("password")) {
			if (account == null || !account.isRegistered() || !md5(account.password).equalsIgnoreCase(form.get("password"))) {
				page(out, "Hibás felhasználónév vagy jelszó!");
				return;
			}
		} else {
			if (nick.isEmpty() || nick.matches(".*[\\s/].*")) {
				page(out, "Hibás felhasználónév!");
				return;
			}
			if (account != null && (account.isRegistered() || server.isOnline(account))) {
				page(out, "Ez a név foglalt!");
				return;
			}
			if (account == null) account = data.addGuest(nick, form.containsKey("age") ? ChatServer.toInt(form.get("age")) : 20);
		}
		r.session.account = account;
		page(out, "A belépés rendben.");
	}

	private void profile(Request r, OutputStream out, ChatData.Account user) throws IOException {
		if (user == null) {
			fail(out, 404);
			return;
		}
		String avatar = user.avatar != null ? r.base() + user.avatar.path()
				: user.sex.equals("f") ? "/images/avatars/avatar-female.jpg" : "/images/avatars/avatar-male.jpg";
		String sex = user.sex.equals("f") ? "nő" : user.sex.equals("m") ? "férfi" : "titkos";
		page(out, "<h1>" + user.nick + "</h1>"
				+ "<a href=\"javascript:chatTools.showImageWindow('" + avatar + "')\">Profilkép</a>"
				+ "<form>Nem: " + sex + "<br>Kor: " + user.age + "<br></form>"
				+ "<div class=\"box\"><div class=\"box_title\">Bemutatkozás</div>" + user.intro + "</div>");
	}

	/** Another user's albums as they show them: the visible ones. */
	private void albumList(OutputStream out, ChatData.Account user) throws IOException {
		StringBuilder html = new StringBuilder("<h1>Albumok</h1>");
		if (user != null) {
			for (ChatData.Album album : user.albums) {
				if (album.visible) html.append("<a href=\"javascript:selectAlbum(").append(album.id).append(")\">").append(album.name).append("</a><br>");
			}
		}
		page(out, html.toString());
	}

	/** The pictures of one album, newest first, as JSON with escaped slashes. */
	private void albumPage(Request r, OutputStream out, ChatData.Account user) throws IOException {
		ChatData.Album album = user == null ? null : user.album(ChatServer.toInt(param(r, "album_id")));
		StringBuilder json = new StringBuilder("{\"images\":[");
		if (album != null) {
			for (ChatData.Picture picture : album.pictures) {
				if (json.charAt(json.length() - 1) == '}') json.append(',');
				json.append("{\"url\":\"").append((r.base() + picture.path()).replace("/", "\\/")).append("\"}");
			}
		}
		json(out, json.append("]}").toString());
	}

	private void picture(OutputStream out, String path) throws IOException {
		String file = path.substring(path.lastIndexOf('/') + 1);
		ChatData.Picture picture = data.pictures.get(ChatServer.toInt(file.contains(".") ? file.substring(0, file.indexOf('.')) : file));
		if (picture == null || !picture.path().equals(path)) {
			fail(out, 404);
			return;
		}
		respond(out, 200, picture.contentType, picture.bytes, "");
	}

	/** The upload form, or with delete=1 the delete link, or with its secure_hash the deletion itself. */
	private void changeAvatar(Request r, OutputStream out, ChatData.Account me) throws IOException {
		if (!param(r, "delete").equals("1")) {
			uploadForm(r, out, me, "avatar");
		} else if (!r.query.containsKey("secure_hash")) {
			page(out, "<a href=\"/Image/changeAvatar?delete=1&secure_hash=" + r.session.hash + "\">Profilkép törlése</a>");
		} else if (param(r, "secure_hash").equals(r.session.hash)) {
			me.avatar = null;
			page(out, "Profilkép törölve.");
		} else {
			fail(out, 403);
		}
	}

	private void uploadForm(Request r, OutputStream out, ChatData.Account me, String imageType) throws IOException {
		page(out, "<form id=\"uploadform\" action=\"" + r.base() + "/Image/upload\" method=\"post\" enctype=\"multipart/form-data\">"
				+ hidden("imgtype", imageType) + hidden("langid", "1") + hidden("redir", "") + hidden("who", String.valueOf(me.profileId))
				+ hidden("uid", String.valueOf(me.profileId)) + hidden("MAX_FILE_SIZE", "8000000") + hidden("get_data", "")
				+ hidden("get_data_subtype", "") + hidden("hash", r.session.hash)
				+ "<input type=\"file\" name=\"filedata\"><input type=\"submit\" id=\"uploadbutton\" value=\"Feltöltés\"></form>");
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
	}

	/** The multipart POST of the upload form: an avatar, or a picture into the album named in extras (album_id%3D<id>). */
	private void upload(Request r, OutputStream out, ChatData.Account me) throws IOException {
		String contentType = r.headers.containsKey("content-type") ? r.headers.get("content-type") + ";" : "";
		String boundary = between(contentType, "boundary=", ";").replace("\"", "").trim();
		Map<String, Part> parts = boundary.isEmpty() ? new HashMap<String, Part>() : multipart(r.body, boundary);
		Part file = parts.get("filedata");
		if (file == null || !text(parts, "hash").equals(r.session.hash)) {
			fail(out, 403);
			return;
		}
		if (text(parts, "imgtype").equals("avatar")) {
			me.avatar = data.addPicture(me, file.contentType, file.bytes);
		} else {
			Map<String, String> extras = new HashMap<String, String>();
			parseForm(URLDecoder.decode(text(parts, "extras"), "UTF-8"), extras);
			ChatData.Album album = me.album(ChatServer.toInt(extras.containsKey("album_id") ? extras.get("album_id") : ""));
			if (album == null) {
				fail(out, 404);
				return;
			}
			album.pictures.add(0, data.addPicture(me, file.contentType, file.bytes));
		}
		page(out, "Sikeres feltöltés.");
	}

	private static Map<String, Part> multipart(byte[] body, String boundary) {
		Map<String, Part> parts = new HashMap<String, Part>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			int headersEnd = indexOf(body, blankLine, headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) break;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			String name = between(headers, "name=\"", "\"");
			String type = between(headers.toLowerCase(), "content-type:", "\r\n").trim();
			parts.put(name, new Part(type.isEmpty() ? "image/jpeg" : type, Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
			start = next;
		}
		return parts;
	}

	// ---------------------------------------------------------------- helpers

	private static String text(Map<String, Part> parts, String name) {
		return parts.containsKey(name) ? new String(parts.get(name).bytes, StandardCharsets.UTF_8) : "";
	}

	private static String param(Request r, String name) {
		return r.query.containsKey(name) ? r.query.get(name) : "";
	}

	private static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) into.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
	}

	/** The text between the first start marker and the end marker after it (to the end if there is none), or "". */
	private static String between(String text, String start, String end) {
		int from = text.indexOf(start);
		if (from < 0) return "";
		from += start.length();
		int to = text.indexOf(end, from);
		return text.substring(from, to < 0 ? text.length() : to);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
