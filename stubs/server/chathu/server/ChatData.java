/*
 * Stand-in for the chat.hu server, for local runs and tests only (not part of the app).
 * This part holds its data: the accounts and rooms read from data.txt beside this file, the guests
 * who log in while it runs, and the albums and pictures uploaded to it (kept in memory only).
 */
package chathu.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatData {

	public static class Account {
		public final String nick;
		/** null for a guest */
		public final String password;
		public final int profileId;
		/** "m", "f" or "s" (secret) */
		public final String sex;
		public final int age;
		public volatile String colour;
		public final String intro;
		/** profile ids of friends and of muted users */
		public final List<Integer> contacts = new CopyOnWriteArrayList<Integer>();
		public final List<Integer> ignores = new CopyOnWriteArrayList<Integer>();
		/** null while the default picture is shown */
		public volatile Picture avatar;
		public final List<Album> albums = new CopyOnWriteArrayList<Album>();

		Account(String nick, String password, int profileId, String sex, int age, String colour, String intro) {
			this.nick = nick;
			this.password = password;
			this.profileId = profileId;
			this.sex = sex;
			this.age = age;
			this.colour = colour;
			this.intro = intro;
		}

		public boolean isRegistered() {
			return password != null;
		}

		/** The flags byte of the user record: bits 3..2 are the sex (11 female, 01 male), bit 5 registered. */
		int flags() {
			int flags = sex.equals("f") ? 12 : sex.equals("m") ? 4 : 0;
			return isRegistered() ? flags + 32 : flags;
		}

		/** The group (the bar colour in user lists) and the badge level: 1 for registered users, 0 for guests. */
		int level() {
			return isRegistered() ? 1 : 0;
		}

		public Album album(int id) {
			for (Album album : albums) {
				if (album.id == id) return album;
			}
			return null;
		}
	}

	public static class Room {
		public final int id;
		public final String name;
		public final int level;
		public final String title;
		/** a conference room, open only to the accounts that accepted an invitation to it */
		public final boolean conference;
		public final List<Account> invited = new CopyOnWriteArrayList<Account>();
		public final List<ChatServer.Session> members = new CopyOnWriteArrayList<ChatServer.Session>();

		Room(int id, String name, int level, String title, boolean conference) {
			this.id = id;
			this.name = name;
			this.level = level;
			this.title = title;
			this.conference = conference;
		}
	}

	public static class Album {
		public final int id;
		public volatile String name;
		public volatile boolean visible = true;
		/** newest first */
		public final List<Picture> pictures = new CopyOnWriteArrayList<Picture>();

		Album(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class Picture {
		public final int id;
		public final int ownerId;
		public final String contentType;
		public final byte[] bytes;

		Picture(int id, int ownerId, String contentType, byte[] bytes) {
			this.id = id;
			this.ownerId = ownerId;
			this.contentType = contentType;
			this.bytes = bytes;
		}

		public String path() {
			return "/img/" + ownerId + "/" + id + (contentType.equals("image/png") ? ".png" : ".jpg");
		}
	}

	/** by lower-case nick; guests are added when they log in */
	final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	final Map<Integer, Room> rooms = new ConcurrentHashMap<Integer, Room>();
	final Map<Integer, Picture> pictures = new ConcurrentHashMap<Integer, Picture>();
	private int nextGuestId = 900001;
	private int nextAlbumId = 1;
	private int nextPictureId = 1;

	/**
	 * Reads lines of the form
	 * "account <nick> <password> <profile id> <m|f|s> <age> <colour rrggbb> [introduction...]" and
	 * "room <id> <internal name> <level> <title...>"; blank lines and lines starting with # are skipped.
	 */
	static ChatData load(File file) throws IOException {
		ChatData data = new ChatData();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s+", line.startsWith("room") ? 5 : 8);
			if (f[0].equals("account")) {
				Account account = new Account(f[1], f[2], Integer.parseInt(f[3]), f[4], Integer.parseInt(f[5]),
						f[6].toLowerCase(), f.length > 7 ? f[7] : "");
				data.accounts.put(account.nick.toLowerCase(), account);
			} else if (f[0].equals("room")) {
				Room room = new Room(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), f[4], false);
				data.rooms.put(room.id, room);
			} else {
				throw new IOException("bad line in " + file + ": " + line);
			}
		}
		return data;
	}

	public Account account(String nick) {
		return accounts.get(nick.toLowerCase());
	}

	public Account accountById(int profileId) {
		for (Account account : accounts.values()) {
			if (account.profileId == profileId) return account;
		}
		return null;
	}

	synchronized Account addGuest(String nick, int age) {
		Account guest = new Account(nick, null, nextGuestId++, "s", age, "9b9b9b", "");
		accounts.put(nick.toLowerCase(), guest);
		return guest;
	}

	synchronized Album addAlbum(Account owner, String name) {
		Album album = new Album(nextAlbumId++, name);
		owner.albums.add(album);
		return album;
	}

	synchronized Picture addPicture(Account owner, String contentType, byte[] bytes) {
		Picture picture = new Picture(nextPictureId++, owner.profileId, contentType, bytes);
		pictures.put(picture.id, picture);
		return picture;
	}
}
