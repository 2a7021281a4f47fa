/*
 * Stand-in for the chat.hu server, for local runs and tests only (not part of the app).
 * This part starts and stops it, runs the chat socket (64-byte key in clear, then RC4 with one
 * keystream per direction, frames of a 2-byte length and tokens separated by C0 80) and keeps the
 * chat state: who is online, rooms, private channels, friends and muted users, conference rooms.
 *
 * Start: java -cp <test classes>:<app classes> chathu.server.ChatServer [socketPort [httpPort [dataFile]]]
 * (defaults 4000, 80, stubs/server/chathu/server/data.txt). In tests: ChatServer.start(httpPort, socketPort).
 */
package chathu.server;

import com.zenvovio.chathu5.chat.crypto.Rc4Cipher;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {

	public static final String DATA_FILE = "stubs/server/chathu/server/data.txt";
	private static final byte[] MAGIC = { 0x12, 0x34, 0x56, 0x78 };
	private static final byte[] SEPARATOR = { (byte) 0xC0, (byte) 0x80 };
	private static final Pattern RAW_PRIVATE_CLOSE = Pattern.compile("0/(-?\\d+)$");

	final ChatData data;
	private final ServerSocket socketServer;
	private final HttpFront http;
	private final SecureRandom random = new SecureRandom();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	/** one-time sids handed out by /Client/java, waiting for auth_sid */
	private final Map<String, ChatData.Account> pendingSids = new HashMap<String, ChatData.Account>();
	private final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	private final Map<Integer, Invitation> invitations = new HashMap<Integer, Invitation>();
	private final List<String> commands = new CopyOnWriteArrayList<String>();
	private int nextSessionId = 100;
	private int nextChannelId = 5000;
	private int nextConferenceId = 9000;
	private int nextInvitationId = 1;

	/** A private chat between two users; members are those of them who have not closed it. */
	private static class Channel {
		final int id;
		final Session first, second;
		final List<Session> members = new ArrayList<Session>();

		Channel(int id, Session first, Session second) {
			this.id = id;
			this.first = first;
			this.second = second;
		}
	}

	private static class Invitation {
		final Session invitee;
		final ChatData.Room room;

		Invitation(Session invitee, ChatData.Room room) {
			this.invitee = invitee;
			this.room = room;
		}
	}

	/** A logged-in user: over a socket, or (from tests) without one, keeping what it is sent. */
	public class Session {
		private final Socket socket;
		private final OutputStream out;
		private final Rc4Cipher cipher;
		private final List<String[]> received = new CopyOnWriteArrayList<String[]>();
		ChatData.Account account;
		int id;
		/** 0 ne zavarj, 1 bárki, 2 csak barát, 3 csak regisztrált */
		int disturb = 1;

		Session(Socket socket, OutputStream out, Rc4Cipher cipher) {
			this.socket = socket;
			this.out = out;
			this.cipher = cipher;
		}

		public String nick() {
			return account == null ? "-" : account.nick;
		}

		public int id() {
			return id;
		}

		/** Frames sent to a session without a socket. */
		public List<String[]> received() {
			return received;
		}

		/** Runs a command as if this user's client sent it; tokens are split at single spaces. */
		public void command(String line) {
			handle(this, line.split(" "));
		}

		public void close() {
			leaveChat(this);
		}

		synchronized void send(String... tokens) {
			if (socket == null) {
				received.add(tokens);
				return;
			}
			try {
				out.write(cipher.process(frame(tokens)));
				out.flush();
			} catch (IOException e) {
				// the client has gone; its reader still takes the commands it sent before (then ends the session)
			}
		}

		void send(List<String> tokens) {
			send(tokens.toArray(new String[tokens.size()]));
		}
	}

	private ChatServer(ChatData data, int httpPort, int socketPort) throws IOException {
		this.data = data;
		socketServer = new ServerSocket(socketPort, 50, InetAddress.getLoopbackAddress());
		http = new HttpFront(this, httpPort);
	}

	public static void main(String[] args) throws Exception {
		int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 4000;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		ChatServer server = start(httpPort, socketPort, new File(args.length > 2 ? args[2] : DATA_FILE));
		System.out.println("chat.hu stand-in: HTTP on 127.0.0.1:" + server.httpPort() + ", chat socket on 127.0.0.1:"
				+ server.socketPort());
		// the server threads are daemons: keep the JVM alive until it is killed
		Thread.currentThread().join();
	}

	public static ChatServer start(int httpPort, int socketPort) throws IOException {
		return start(httpPort, socketPort, new File(DATA_FILE));
	}

	/** Port 0 picks a free port; see httpPort() and socketPort(). */
	public static ChatServer start(int httpPort, int socketPort, File dataFile) throws IOException {
		final ChatServer server = new ChatServer(ChatData.load(dataFile), httpPort, socketPort);
		server.http.start();
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				server.acceptSockets();
			}
		}, "chat.hu socket");
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	public void stop() {
		closeQuietly(socketServer);
		http.stop();
		for (Session session : sessions) {
			leaveChat(session);
		}
	}

	public int httpPort() {
		return http.port();
	}

	public int socketPort() {
		return socketServer.getLocalPort();
	}

	/** Accounts by lower-case nick, guests included. */
	public Map<String, ChatData.Account> accounts() {
		return data.accounts;
	}

	/** Makes an album for the account, as its owner would on the web site. */
	public ChatData.Album addAlbum(String nick, String name) {
		return data.addAlbum(data.account(nick), name);
	}

	/** Puts a picture of the account on the site (outside any album) and gives its path, e.g. /img/1002/1.jpg. */
	public String addPicture(String nick, String contentType, byte[] bytes) {
		return data.addPicture(data.account(nick), contentType, bytes).path();
	}

	/** Every command received on the chat sockets, as "nick: token token ...". */
	public List<String> commands() {
		return commands;
	}

	/** Every HTTP request, as "METHOD /path?query". */
	public List<String> requests() {
		return http.requests;
	}

	public synchronized List<String> online() {
		List<String> nicks = new ArrayList<String>();
		for (Session session : sessions) {
			nicks.add(session.nick());
		}
		return nicks;
	}

	public synchronized List<String> roomMembers(int roomId) {
		List<String> nicks = new ArrayList<String>();
		for (Session member : data.rooms.get(roomId).members) {
			nicks.add(member.nick());
		}
		return nicks;
	}

	/** Logs a user in without a socket (a registered account's nick, or else a guest). */
	public synchronized Session connect(String nick) {
		ChatData.Account account = data.account(nick);
		Session session = new Session(null, null, null);
		authenticate(session, account != null ? account : data.addGuest(nick, 20));
		return session;
	}

	/** Sends one frame to an online user, e.g. send("Teszt", "m", "control", "-1", "Apassivity", "passivity"). */
	public synchronized void send(String nick, String... tokens) {
		sessionOf(data.account(nick)).send(tokens);
	}

	/** Invites an online user to a conference room (made if there is none with that name). */
	public synchronized void invite(String toNick, String fromNick, String roomName) {
		Session invitee = sessionOf(data.account(toNick));
		ChatData.Room room = null;
		for (ChatData.Room each : data.rooms.values()) {
			if (each.conference && each.title.equals(roomName)) room = each;
		}
		if (room == null) {
			room = new ChatData.Room(nextConferenceId++, roomName, 0, roomName, true);
			data.rooms.put(room.id, room);
		}
		int invitationId = nextInvitationId++;
		invitations.put(invitationId, new Invitation(invitee, room));
		invitee.send("m", "messages", "-1", "0", "2", String.valueOf(invitationId), "0",
				"confroominfo.invite|" + fromNick + "|" + roomName);
	}

	/** Puts a picture into a user's album (made if there is none with that name), as their upload would; returns its path. */
	public synchronized String addPicture(String nick, String albumName, String contentType, byte[] bytes) {
		ChatData.Account account = data.account(nick);
		ChatData.Album album = null;
		for (ChatData.Album each : account.albums) {
			if (each.name.equals(albumName)) album = each;
		}
		if (album == null) album = data.addAlbum(account, albumName);
		ChatData.Picture picture = data.addPicture(account, contentType, bytes);
		album.pictures.add(0, picture);
		return picture.path();
	}

	/** Cuts an online user's socket, as a failing network does; the server then ends the session. */
	public synchronized void drop(String nick) {
		closeQuietly(sessionOf(data.account(nick)).socket);
	}

	/** Called by /Client/java for a logged-in web session. */
	synchronized String issueSid(ChatData.Account account) {
		String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		pendingSids.put(sid, account);
		return sid;
	}

	synchronized boolean isOnline(ChatData.Account account) {
		return sessionOf(account) != null;
	}

	private Session sessionOf(ChatData.Account account) {
		for (Session session : sessions) {
			if (session.account == account) return session;
		}
		return null;
	}

	private Session sessionById(int id) {
		for (Session session : sessions) {
			if (session.id == id) return session;
		}
		return null;
	}

	// ---------------------------------------------------------------- socket

	private void acceptSockets() {
		while (!socketServer.isClosed()) {
			try {
				final Socket socket = socketServer.accept();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "chat.hu client");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket socket) {
		Session session = null;
		try {
			byte[] key = new byte[64];
			random.nextBytes(key);
			OutputStream out = socket.getOutputStream();
			out.write(key);
			out.flush();
			session = new Session(socket, out, new Rc4Cipher(key));
			FrameReader reader = new FrameReader(socket.getInputStream(), key);
			while (!socket.isClosed()) {
				handle(session, reader.next());
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			if (session != null) leaveChat(session);
			closeQuietly(socket);
		}
	}

	/** Reads the client's frames: the magic 12 34 56 78 (in clear or through RC4) first, then frames. */
	private static class FrameReader {
		private final DataInputStream in;
		private final Rc4Cipher cipher;
		/** decrypted bytes read ahead */
		private byte[] pending = new byte[0];

		FrameReader(InputStream in, byte[] key) throws IOException {
			this.in = new DataInputStream(in);
			cipher = new Rc4Cipher(key);
			byte[] first = new byte[4];
			this.in.readFully(first);
			if (!Arrays.equals(first, MAGIC)) {
				byte[] decrypted = cipher.process(first);
				// with no magic at all, these were the first bytes of the first frame
				if (!Arrays.equals(decrypted, MAGIC)) pending = decrypted;
			}
		}

		String[] next() throws IOException {
			byte[] length = read(2);
			return split(read(((length[0] & 0xFF) << 8) | (length[1] & 0xFF)));
		}

		private byte[] read(int count) throws IOException {
			byte[] result = new byte[count];
			int ahead = Math.min(count, pending.length);
			System.arraycopy(pending, 0, result, 0, ahead);
			pending = Arrays.copyOfRange(pending, ahead, pending.length);
			if (ahead < count) {
				byte[] raw = new byte[count - ahead];
				in.readFully(raw);
				System.arraycopy(cipher.process(raw), 0, result, ahead, raw.length);
			}
			return result;
		}
	}

	static byte[] frame(String[] tokens) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (int i = 0; i < tokens.length; i++) {
			if (i > 0) payload.write(SEPARATOR, 0, 2);
			byte[] bytes = tokens[i].getBytes(StandardCharsets.UTF_8);
			payload.write(bytes, 0, bytes.length);
		}
		int length = payload.size();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(length >> 8);
		frame.write(length & 0xFF);
		frame.write(payload.toByteArray(), 0, length);
		return frame.toByteArray();
	}

	static String[] split(byte[] payload) {
		List<String> tokens = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i + 1 < payload.length; i++) {
			if (payload[i] == SEPARATOR[0] && payload[i + 1] == SEPARATOR[1]) {
				tokens.add(new String(payload, start, i - start, StandardCharsets.UTF_8));
				start = i + 2;
				i++;
			}
		}
		tokens.add(new String(payload, start, payload.length - start, StandardCharsets.UTF_8));
		return tokens.toArray(new String[tokens.size()]);
	}

	// ---------------------------------------------------------------- commands

	synchronized void handle(Session s, String[] t) {
		commands.add(s.nick() + ": " + join(t, 0, " "));
		String command = t[0];
		String path = t.length > 1 ? t[1] : "";
		if (s.account == null) {
			// before auth_sid only ver (and the magic) come
			if (command.equals("auth_sid")) {
				ChatData.Account account = t.length > 1 ? pendingSids.remove(t[1]) : null;
				if (account != null) {
					authenticate(s, account);
				} else {
					s.send("auth_fail", path);
					closeQuietly(s.socket);
				}
			}
			return;
		}
		if (command.equals("gettime")) {
			s.send("time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		} else if (command.equals("sub")) {
			subscribe(s, path);
		} else if (command.equals("unsub")) {
			unsubscribe(s, path, t);
		} else if (command.startsWith("unsub")) {
			closeRawPrivate(s, t);
		} else if (command.equals("m") && path.equals("userinfo")) {
			userinfo(s, t);
		} else if (command.equals("m") && path.equals("messages") && t.length > 3) {
			answerInvitation(s, t[2], toInt(t[3]));
		} else if (command.equals("m") && path.equals("private") && t.length > 3) {
			openPrivate(s, sessionById(toInt(t[3])));
		} else if (command.equals("m") && path.startsWith("private/")) {
			privateMessage(s, toInt(path.substring("private/".length())), join(t, 2, " "));
		} else if (command.equals("m") && path.startsWith("rooms/")) {
			roomMessage(s, toInt(path.split("/")[1]), join(t, 2, " "));
		} else if (command.equals("OUTPUTTHREADDEATH")) {
			leaveChat(s);
		}
		// ver, ping, gettreestate, roomrights, autosubrooms, initend: nothing to answer
	}

	private void authenticate(Session s, ChatData.Account account) {
		Session old = sessionOf(account);
		if (old != null) leaveChat(old);
		s.account = account;
		s.id = nextSessionId++;
		sessions.add(s);
		s.send("auth_ok", account.nick);
		List<String> added = new ArrayList<String>(Arrays.asList("iadd", "users"));
		added.addAll(userRecord(s));
		for (Session other : sessions) {
			if (other != s) other.send(added);
		}
	}

	private void subscribe(Session s, String path) {
		if (path.equals("userinfo")) {
			s.send(profileList("contacts", s.account.contacts));
			s.send(profileList("ignores", s.account.ignores));
		} else if (path.equals("rooms")) {
			List<String> list = new ArrayList<String>(Arrays.asList("items", "rooms", ""));
			int count = 0;
			for (ChatData.Room room : data.rooms.values()) {
				if (room.conference) continue;
				list.addAll(Arrays.asList(String.valueOf(room.id), "10", "a", "x", "b", "x", "u", room.members.size() + ":" + room.level,
						"e", "x", "f", "x", "n", room.name, "g", "x", "t", room.title, "h", "x", "i", "x"));
				count++;
			}
			list.set(2, String.valueOf(count));
			s.send(list);
		} else if (path.equals("confrooms")) {
			List<String> list = new ArrayList<String>(Arrays.asList("items", "confrooms", ""));
			int count = 0;
			for (ChatData.Room room : data.rooms.values()) {
				if (!room.conference || !room.invited.contains(s.account)) continue;
				list.addAll(Arrays.asList(String.valueOf(room.id), String.valueOf(room.members.size()), "a", "x", "n", room.title,
						"b", "x", "c", "x"));
				count++;
			}
			list.set(2, String.valueOf(count));
			s.send(list);
		} else if (path.equals("users")) {
			sendUserList(s);
			s.send("sub", "users");
		} else if (path.startsWith("rooms/")) {
			joinRoom(s, toInt(path.split("/")[1]));
		}
		// private, messages: nothing to send now
	}

	/** "items users" with every online user, continued in "iadds users" frames if one would be too long. */
	private void sendUserList(Session s) {
		List<String> list = null;
		int size = 0;
		for (Session user : sessions) {
			if (list == null || size > 60000) {
				if (list != null) s.send(list);
				list = new ArrayList<String>(Arrays.asList(list == null ? "items" : "iadds", "users", String.valueOf(sessions.size())));
				size = 0;
			}
			for (String token : userRecord(user)) {
				size += token.getBytes(StandardCharsets.UTF_8).length + 2;
				list.add(token);
			}
		}
		s.send(list);
	}

	/** The 18 tokens of a user: id, field count, then key/value pairs (group, profile id, flags, level, -, colour, age, nick). */
	private static List<String> userRecord(Session user) {
		ChatData.Account a = user.account;
		String level = String.valueOf(a.level());
		return Arrays.asList(String.valueOf(user.id), "8", "d", level, "p", String.valueOf(a.profileId), "f", String.valueOf(a.flags()),
				"b", level, "x", "0", "c", a.colour, "a", String.valueOf(a.age), "n", a.nick);
	}

	private List<String> profileList(String what, List<Integer> profileIds) {
		List<String> list = new ArrayList<String>(Arrays.asList("m", "userinfo", "-1", what));
		for (int profileId : profileIds) {
			ChatData.Account account = data.accountById(profileId);
			if (account == null) continue;
			list.add(String.valueOf(profileId));
			list.add(account.nick);
		}
		return list;
	}

	private void unsubscribe(Session s, String path, String[] t) {
		if (path.startsWith("rooms/")) {
			leaveRoom(s, data.rooms.get(toInt(path.split("/")[1])));
		} else if (path.startsWith("private/")) {
			leavePrivate(s, toInt(path.substring("private/".length())));
		} else if (path.equals("rooms")) {
			for (ChatData.Room room : data.rooms.values()) {
				leaveRoom(s, room);
			}
		} else if (path.equals("private")) {
			for (Channel channel : new ArrayList<Channel>(channels.values())) {
				if (channel.members.contains(s)) leavePrivate(s, channel.id);
			}
		} else {
			closeRawPrivate(s, t);
		}
		// users, userinfo, messages: the session ends with OUTPUTTHREADDEATH
	}

	/** "unsub" C0 80 "0/<id>" as the client builds it for a private whose partner left: like unsub private/<id>. */
	private void closeRawPrivate(Session s, String[] t) {
		Matcher matcher = RAW_PRIVATE_CLOSE.matcher(join(t, 0, ""));
		if (matcher.find()) leavePrivate(s, toInt(matcher.group(1)));
	}

	private void joinRoom(Session s, int roomId) {
		ChatData.Room room = data.rooms.get(roomId);
		String users = "rooms/" + roomId + "/users";
		if (room == null || (room.conference && !room.invited.contains(s.account))) {
			s.send("sdeny", users, "noright");
			return;
		}
		if (!room.members.contains(s)) {
			for (Session member : room.members) {
				member.send("iadd", users, String.valueOf(s.id));
			}
			room.members.add(s);
			sendRoomCount(room);
		}
		s.send("sub", users);
		List<String> list = new ArrayList<String>(Arrays.asList("items", users, String.valueOf(room.members.size())));
		for (Session member : room.members) {
			list.addAll(Arrays.asList(String.valueOf(member.id), "1", "s", "0"));
		}
		s.send(list);
	}

	private void leaveRoom(Session s, ChatData.Room room) {
		if (room == null || !room.members.remove(s)) return;
		s.send("unsub", "rooms/" + room.id + "/chat");
		for (Session member : room.members) {
			member.send("irem", "rooms/" + room.id + "/users", String.valueOf(s.id));
		}
		sendRoomCount(room);
	}

	private void sendRoomCount(ChatData.Room room) {
		for (Session session : sessions) {
			session.send("ichg", "rooms", String.valueOf(room.id), "u", room.members.size() + ":" + room.level);
		}
	}

	private void roomMessage(Session s, int roomId, String text) {
		ChatData.Room room = data.rooms.get(roomId);
		if (room == null || !room.members.contains(s)) return;
		for (Session member : room.members) {
			member.send("m", "rooms/" + roomId + "/chat", String.valueOf(s.id), escape(text));
		}
	}

	private void openPrivate(Session s, Session partner) {
		if (partner == null || partner == s) return;
		Channel channel = null;
		for (Channel each : channels.values()) {
			if ((each.first == s && each.second == partner) || (each.first == partner && each.second == s)) channel = each;
		}
		if (channel == null) {
			channel = new Channel(nextChannelId++, s, partner);
			channels.put(channel.id, channel);
		}
		String path = "private/" + channel.id;
		if (!channel.members.contains(s)) channel.members.add(s);
		s.send("iadd", "private", String.valueOf(channel.id), "2", "u", String.valueOf(partner.id), "p", path);
		if (refusesPrivate(partner, s)) {
			s.send("m", path, "-1", "donotdisturb");
			return;
		}
		if (!channel.members.contains(partner)) channel.members.add(partner);
		partner.send("iadd", "private", String.valueOf(channel.id), "2", "u", String.valueOf(s.id), "p", path);
	}

	private static boolean refusesPrivate(Session partner, Session requester) {
		switch (partner.disturb) {
		case 0:
			return true;
		case 2:
			return !partner.account.contacts.contains(requester.account.profileId);
		case 3:
			return !requester.account.isRegistered();
		default:
			return false;
		}
	}

	private void privateMessage(Session s, int channelId, String text) {
		Channel channel = channels.get(channelId);
		if (channel == null || !channel.members.contains(s)) return;
		for (Session member : channel.members) {
			member.send("m", "private/" + channelId, String.valueOf(s.id), escape(text));
		}
	}

	private void leavePrivate(Session s, int channelId) {
		s.send("unsub", "private/" + channelId);
		Channel channel = channels.get(channelId);
		if (channel == null || !channel.members.remove(s)) return;
		for (Session member : channel.members) {
			member.send("m", "private/" + channelId, "-1", "bye");
		}
		if (channel.members.isEmpty()) channels.remove(channelId);
	}

	private void userinfo(Session s, String[] t) {
		String what = t.length > 2 ? t[2] : "";
		String argument = t.length > 3 ? t[3] : "";
		ChatData.Account other = data.accountById(toInt(argument));
		if (what.equals("disturb")) {
			s.disturb = toInt(argument);
		} else if (what.equals("statall")) {
			// "statall [rrggbb] A<status> ...": only the colour is kept
			if (argument.matches("[0-9a-fA-F]{6}")) {
				s.account.colour = argument.toLowerCase();
				for (Session session : sessions) {
					session.send("ichg", "users", String.valueOf(s.id), "c", s.account.colour);
				}
			}
		} else if (what.equals("userinfo")) {
			List<String> titles = new ArrayList<String>();
			Session session = sessionOf(other);
			for (ChatData.Room room : data.rooms.values()) {
				if (session != null && room.members.contains(session)) titles.add(room.title);
			}
			s.send("m", "userinfo", "-1", "userinfo", argument, "Jelenleg a következő szobákban tartózkodik: " + join(titles.toArray(new String[0]), 0, ", "));
		} else if (other == null || other == s.account) {
			if (what.equals("addcon")) s.send("m", "control", "-1", "Aacfailed", "x", argument);
		} else if (what.equals("addignore")) {
			if (!s.account.ignores.contains(other.profileId)) s.account.ignores.add(other.profileId);
			s.send("m", "userinfo", "-1", "ignoreadd", argument);
		} else if (what.equals("delignore")) {
			s.account.ignores.remove(Integer.valueOf(other.profileId));
			s.send("m", "userinfo", "-1", "ignoredel", argument);
		} else if (what.equals("addcon")) {
			if (!s.account.contacts.contains(other.profileId)) s.account.contacts.add(other.profileId);
			s.send("m", "userinfo", "-1", "contadd", argument);
			s.send("m", "control", "-1", "Aacsuccess", "x", other.nick);
		} else if (what.equals("delcon")) {
			s.account.contacts.remove(Integer.valueOf(other.profileId));
			s.send("m", "userinfo", "-1", "contdel", argument);
		}
	}

	/** "m messages 3 <id> 0 1" accepts an invitation, "4" refuses it. */
	private void answerInvitation(Session s, String answer, int invitationId) {
		Invitation invitation = invitations.get(invitationId);
		if (invitation == null || invitation.invitee != s) return;
		invitations.remove(invitationId);
		if (!answer.equals("3")) return;
		ChatData.Room room = invitation.room;
		if (!room.invited.contains(s.account)) room.invited.add(s.account);
		s.send("iadd", "confrooms", String.valueOf(room.id), "2", "a", "x", "n", room.title);
	}

	/** Ends a session: it leaves its rooms and privates, the others are told, the socket is closed. */
	synchronized void leaveChat(Session s) {
		if (!sessions.remove(s)) {
			closeQuietly(s.socket);
			return;
		}
		for (ChatData.Room room : data.rooms.values()) {
			leaveRoom(s, room);
		}
		for (Channel channel : new ArrayList<Channel>(channels.values())) {
			if (channel.members.contains(s)) leavePrivate(s, channel.id);
		}
		for (Session other : sessions) {
			other.send("irem", "users", String.valueOf(s.id));
		}
		closeQuietly(s.socket);
	}

	// ---------------------------------------------------------------- helpers

	/** The client turns "&&" into "&", and a single "&" starts a formatting code. */
	private static String escape(String text) {
		return text.replace("&", "&&");
	}

	static String join(String[] tokens, int from, String separator) {
		StringBuilder joined = new StringBuilder();
		for (int i = from; i < tokens.length; i++) {
			if (i > from) joined.append(separator);
			joined.append(tokens[i]);
		}
		return joined.toString();
	}

	static int toInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
