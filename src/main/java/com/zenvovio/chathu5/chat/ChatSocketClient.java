/*
 * Frames, encrypts and writes chat protocol commands to a socket, and passes local status lines to
 * the chat views through a Handler. Every command takes the same path: the text is split on
 * spaces, each word is encoded as UTF-8, the words are joined by a fixed two-byte separator, and a
 * two-byte big-endian length goes in front. The whole packet then goes through cipher.process and
 * is written to the shared static writer. Chat packets differ only in keeping the message body as
 * one field with its spaces intact. When a direct write throws, the already encrypted bytes are
 * handed to AsyncWriter for a background retry.
 */
package com.zenvovio.chathu5.chat;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;

import com.zenvovio.chathu5.chat.crypto.Rc4Cipher;
import com.zenvovio.chathu5.chat.model.UserStatus;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings({ "unused", "static-access" })
public class ChatSocketClient extends UserSearch {
	
	// Created when the class is initialised, so it posts to the Looper of the thread that first
	// loads this class. All of the broadcast and notify methods below update views only through
	// it.
	final static Handler handler = new Handler();
	// These lists are static, so every instance shares them. Because each one wraps a
	// copy-on-write list, the index loops in the broadcast methods can read while other threads
	// add or remove entries.
	public static List<String> mutedNicks = Collections.synchronizedList(new CopyOnWriteArrayList<String>());
	public static List<String> friendNicks = Collections.synchronizedList(new CopyOnWriteArrayList<String>());
	// Every view in this list gets each broadcast line, after ChatScreen.consoleChat has received
	// it.
	public static List<ChatListView> chatListeners = Collections.synchronizedList(new CopyOnWriteArrayList<ChatListView>());
	public static List<ChatListView> userListeners = Collections.synchronizedList(new CopyOnWriteArrayList<ChatListView>());

	protected Socket socket;
	// Static, so every instance and AsyncWriter write to the same stream. Null means there is no
	// open connection, and the guarded writes skip it.
	protected static PrintStream writer;
	protected InputStream reader;
	// cipher must be set before any send method runs, because each of them calls cipher.process
	// with no null check.
	protected Rc4Cipher cipher, readCipher;
	// buildStatusToken changes this shared object before every userinfo status request.
	public static UserStatus userStatus = new UserStatus();
    

		// Unsubscribes from each channel and sends the terminating command. It then closes the
		// connection in every case, because closeConnection sits after the try/catch rather than
		// inside it.
		public void logout() {
			
	        try {
	        	
	        	sendCommand("unsub private");
	        	sendCommand("unsub rooms");
	        	sendCommand("unsub users");
	        	sendCommand("unsub userinfo");
	        	sendCommand("unsub messages");
	        	sendCommand("unsub userinfo");
	            sendCommand("OUTPUTTHREADDEATH");
	            
	            Logger.logAll("chathu", "logout");

	        } catch (Exception e) {
	        	Logger.logAll("sendExit e", e.toString());
	            e.printStackTrace();
	        }
			closeConnection();
		}

		public void subscribeRooms(String roomNumber) {
			sendCommand("sub rooms/" + roomNumber + "/users");
		}

		public void openPrivateChat(String nick) {
			// The nick is turned into an id with UserSearch.findIdByName before it goes into the
			// command text.
			sendCommand("m private -1 " + UserSearch.findIdByName(nick));
		}

		public void requestUserStats(int disturb) {
			// The token follows the literal A. For example, disturb 2 first sets userStatus.value
			// to "2", and the token is userStatus's string form after that change.
			sendCommand("m userinfo statall A" + buildStatusToken(disturb));
		}

		public void requestUserStatsFor(String colorHex, int disturb) {
			sendCommand("m userinfo statall " + colorHex + " A" + buildStatusToken(disturb));
		}

		public String buildStatusToken(int disturb) {
			userStatus.value = String.valueOf(disturb);
			return userStatus.toString();
		}

		protected void sendGetTime() {
			sendArgs(new String[] { "gettime" });
		}

		protected void sendPing() {
			sendArgs(new String[] { "ping" });
		}

		// Every command routed here ends up in sendArgs, so each space in command becomes a field
		// separator.
		public void sendCommand(String command) {
			sendRaw(command);
		}

		public void sendPrivateChat(String message, int destination) {
			writePrivateChatPacket(message, destination);
		}

		// Unlike writeRoomChatPacket, this goes through sendRaw. Each word of the message
		// therefore becomes a separate field, instead of one body field that keeps its spaces.
		public void sendRoomChat(String message, int roomId) {
			sendRaw("m rooms/" + roomId + "/chat " + message);
		}

		// The packet is two length bytes, then the header words joined by the separator, one more
		// separator, and the message as a single UTF-8 field. Example for room 5 and "hi there":
		// split drops the trailing empty piece, so the header is "m", separator, "rooms/5/chat"
		// (1+2+12 = 15 bytes). Adding 2 separator bytes and 8 body bytes gives a total of 25, so
		// the length bytes are {0, 25}.
		public synchronized void writeRoomChatPacket(String message, int roomId, boolean trackCounter) {
			byte[] header = encodeSpaced(("m rooms/" + roomId + "/chat ").split(" "));
			byte[] separator = {-64, -128};
			byte[] body = joinWithSpaces(message.split(" ", -1));

			int total = header.length + separator.length + body.length;
			// Big-endian length of everything after these two bytes; for example, a total of 300
			// becomes {1, 44}.
			byte[] lengthBytes = {(byte) (total / 256), (byte) (total % 256)};
			byte[] packet = new byte[total + 2];

			System.arraycopy(lengthBytes, 0, packet, 0, 2);
			System.arraycopy(header, 0, packet, 2, header.length);
			System.arraycopy(separator, 0, packet, 2 + header.length, separator.length);
			System.arraycopy(body, 0, packet, 2 + header.length + separator.length, body.length);

			// The packet is encrypted only after it is fully assembled. synchronized stops the
			// build, encrypt and write of one packet on this instance from interleaving with
			// another send.
			byte[] encrypted = cipher.process(packet);
			try {
				if (writer != null) {
					writer.write(encrypted);
				}
			} catch (Exception e) {
				// The fallback gets the already encrypted bytes, so cipher.process does not run a
				// second time for this packet.
				new AsyncWriter().execute(encrypted);
			}
		}

		// Joins the UTF-8 bytes of the words with the two-byte separator and adds no trailing
		// separator. The size is the sum of the word lengths plus 2 per word, minus the 2 that the
		// last word does not need. For example, {"ab","c"} gives 2+2+1 = 5 bytes.
		private byte[] encodeSpaced(String[] words) {
			byte[] separator = {-64, -128};

			int total = 0;
			for (int i = 0; i < words.length; i++) {
				try {
					total = total + words[i].getBytes("UTF-8").length;
				} catch (Exception e) {
				}
				total = total + separator.length;
			}
			total -= 2;

			byte[] buffer = new byte[total];

			try {
				int pos = 0;
				System.arraycopy(words[0].getBytes("UTF-8"), 0, buffer, pos, words[0].getBytes("UTF-8").length);
				pos += words[0].getBytes("UTF-8").length;
				for (int i = 1; i < words.length; i++) {
					System.arraycopy(separator, 0, buffer, pos, separator.length);
					pos += separator.length;
					System.arraycopy(words[i].getBytes("UTF-8"), 0, buffer, pos, words[i].getBytes("UTF-8").length);
					pos += words[i].getBytes("UTF-8").length;
				}
			} catch (Exception e) {
			}

			byte[] result = new byte[buffer.length];
			System.arraycopy(buffer, 0, result, 0, buffer.length);
			return result;
		}
		
		// Encrypts and writes a packet that the caller has already framed. Unlike the other
		// writers, it falls back to AsyncWriter only on an IOException.
		public synchronized void writeEncrypted(byte[] raw) {
			byte[] encrypted = cipher.process(raw);
			try {
				if (writer != null) {
					writer.write(encrypted);
				}
			} catch (IOException e) {
				new AsyncWriter().execute(encrypted);
			}
		}

		// split drops trailing empty strings, so "a b " yields two fields. Inner double spaces are
		// kept as empty fields, so "a  b" yields three.
		public void sendRaw(String message) {
			sendArgs(message.split(" "));
		}

		// Frames args with buildFramedPacket, encrypts the result and writes it. Every failure is
		// logged and swallowed, so callers never see an exception. For example, sendPing is framed
		// as {0, 4, 'p','i','n','g'} before encryption.
		public synchronized void sendArgs(String[] args) {
			try {
				byte[] packet = buildFramedPacket(args);
				byte[] encrypted = cipher.process(packet);
				try {
					if (writer != null) {
						writer.write(encrypted);
					}
				} catch (Exception e) {
					new AsyncWriter().execute(encrypted);
				}
			} catch (Exception ex) {
				Logger.logAll("sendArgs err", ex.toString());
			}
		}

		// Closes the writer, then the reader, then the socket. The fields are nulled only after
		// all three closes succeed; an exception jumps straight to the log. Once writer is null,
		// later sends write nothing.
		public void closeConnection() {
			try {
				if (writer != null) {
					writer.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (socket != null) {
					socket.close();
				}
				writer = null;
				reader = null;
			} catch (Exception ex) {
	    	    Logger.logAll("closeSocket()", ex.toString());
				ex.printStackTrace();
			}
		}

		// Same layout as writeRoomChatPacket, with the header words "m" and "private/" followed by
		// peerId.
		public synchronized void writePrivateChatPacket(String message, int peerId) {
			byte[] header = encodeSpaced(("m private/" + peerId + " ").split(" "));
			byte[] separator = {-64, -128};
			byte[] body = joinWithSpaces(message.split(" ", -1));

			int total = header.length + separator.length + body.length;
			byte[] lengthBytes = {(byte) (total / 256), (byte) (total % 256)};
			byte[] packet = new byte[total + 2];

			System.arraycopy(lengthBytes, 0, packet, 0, 2);
			System.arraycopy(header, 0, packet, 2, header.length);
			System.arraycopy(separator, 0, packet, 2 + header.length, separator.length);
			System.arraycopy(body, 0, packet, 2 + header.length + separator.length, body.length);

			byte[] encrypted = cipher.process(packet);
			try {
				writer.write(encrypted);
			} catch (Exception e) {
				new AsyncWriter().execute(encrypted);
			}
		}

		// Builds the word fields joined by the separator, prefixed with the two-byte length of the
		// joined bytes. For example, "sub rooms/7/users" has fields of 3 and 13 bytes, so 3+2+13 =
		// 18 and the packet is 20 bytes starting with {0, 18}.
		private byte[] buildFramedPacket(String[] args) {
			byte[] separator = {-64, -128};

			int total = 0;
			for (int i = 0; i < args.length; i++) {
				try {
					total = total + args[i].getBytes("UTF-8").length;
				} catch (Exception e) {
				}
				total = total + separator.length;
			}
			// Removes the separator counted after the last word, which is never written.
			total -= 2;

			byte[] buffer = new byte[total];

			try {
				int pos = 0;
				System.arraycopy(args[0].getBytes("UTF-8"), 0, buffer, pos, args[0].getBytes("UTF-8").length);
				pos += args[0].getBytes("UTF-8").length;
				for (int i = 1; i < args.length; i++) {
					System.arraycopy(separator, 0, buffer, pos, separator.length);
					pos += separator.length;
					System.arraycopy(args[i].getBytes("UTF-8"), 0, buffer, pos, args[i].getBytes("UTF-8").length);
					pos += args[i].getBytes("UTF-8").length;
				}
			} catch (Exception e) {
			}

			byte[] lengthBytes = {(byte) (buffer.length / 256), (byte) (buffer.length % 256)};
			byte[] packet = new byte[buffer.length + 2];
			System.arraycopy(lengthBytes, 0, packet, 0, 2);
			System.arraycopy(buffer, 0, packet, 2, buffer.length);
			return packet;
		}

		// Rebuilds the message as UTF-8 bytes with single spaces between the pieces. Callers split
		// with limit -1, so empty pieces from repeated or trailing spaces survive: "hi  " (pieces
		// "hi", "", "") comes back as the same 4 bytes.
		private byte[] joinWithSpaces(String[] pieces) {
			byte[] space = {' '};

			int total = 0;
			for (int i = 0; i < pieces.length; i++) {
				try {
					total = total + pieces[i].getBytes("UTF-8").length;
				} catch (Exception e) {
				}
				total = total + space.length;
			}
			total -= 1;

			byte[] buffer = new byte[total];

			try {
				int pos = 0;
				System.arraycopy(pieces[0].getBytes("UTF-8"), 0, buffer, pos, pieces[0].getBytes("UTF-8").length);
				pos += pieces[0].getBytes("UTF-8").length;
				for (int i = 1; i < pieces.length; i++) {
					System.arraycopy(space, 0, buffer, pos, space.length);
					pos += space.length;
					System.arraycopy(pieces[i].getBytes("UTF-8"), 0, buffer, pos, pieces[i].getBytes("UTF-8").length);
					pos += pieces[i].getBytes("UTF-8").length;
				}
			} catch (Exception e) {
			}

			byte[] result = new byte[buffer.length];
			System.arraycopy(buffer, 0, result, 0, buffer.length);
			return result;
		}

		// Loops because one read may return fewer bytes than asked for. It returns the buffer only
		// when exactly length bytes have arrived. It returns null if a read returns 0 or less, or
		// if reading throws.
		protected byte[] readFully(int length) {
			byte[] result = null;
			byte[] buffer = new byte[length];

			try {
				int offset = 0;
				do {
					int read = reader.read(buffer, offset, length - offset);
					if (read <= 0) {
						return result;
					}
					offset += read;
				} while (offset < length);
				result = buffer;
			} catch (Exception e) {
			}
			return result;
		}
		
	    // Background retry for a failed direct write. It writes params[0] to the static writer if
	    // the writer is still non-null and only logs further errors. The result is always 0, and
	    // onWriteDone does nothing with it.
	    private static class AsyncWriter extends AsyncTask<byte[], Void, Integer> {

	        @Override
	        protected Integer doInBackground(byte[]... params) {
	        	return writeAsync(params);
	        }

	        @Override
	        protected void onPostExecute(Integer result) {
	        	onWriteDone(result);
	        }

	  	    protected Integer writeAsync(byte[]... params) {
		    	
		    	byte[] data = params[0];
		    	try {
		    		if (writer != null) {
		    			writer.write(data);
		    		}
		    	} catch (Exception ex) {
		    		Logger.logAll("asyncWrite err", "" + ex);
		    		ex.printStackTrace();
		    	}
		        return 0;
		    }
	        
	        protected void onWriteDone(Integer integer) {
	        }

	    }
	    
	    
		// Posted to the handler so the view updates run on its Looper thread. The text gets the
		// time of day and a space in front of it. It goes to the console chat first and then to
		// every non-null chat listener; color 0 means red.
		public static void broadcastMessage(final String text, final int color) {
			
			handler.post(new Runnable() {

				@Override
				public void run() {	
					String msg = CommonUtils.getTimeOfDay() + " " + text;
					ChatScreen.consoleChat.addMessage(msg, (color == 0 ? Color.RED : color));
				    for (int i=0; i<chatListeners.size(); i++) {
				    	ChatListView listener = chatListeners.get(i);
				    	if (listener != null) listener.addMessage(msg, (color == 0 ? Color.RED : color));
				    }						
					
				}				
			});
		}

		// Same as broadcastMessage, with a background color; a backColor of 0 falls back to white.
		public static void broadcastColoredMessage(final String text, final int color, final int backColor) {
			
			handler.post(new Runnable() {

				@Override
				public void run() {	
					String msg = CommonUtils.getTimeOfDay() + " " + text;
					ChatScreen.consoleChat.addMessage(msg, (color == 0 ? Color.RED : color), (backColor == 0 ? Color.WHITE : backColor));
				    for (int i=0; i<chatListeners.size(); i++) {
				    	ChatListView listener = chatListeners.get(i);
				    	if (listener != null) listener.addMessage(msg, (color == 0 ? Color.RED : color), (backColor == 0 ? Color.WHITE : backColor));
				    }
				}				
			});
		}
		
		// Sends one timestamped line to a single listener. Here color 0 defaults to cyan rather
		// than red, and a null listener is ignored when the post runs.
		public static void notifyListenerMessage(final String text, final int color, final ChatListView listener) {
			
			handler.post(new Runnable() {

				@Override
				public void run() {	
					String msg = CommonUtils.getTimeOfDay() + " " + text;
				    if (listener != null) listener.addMessage(msg, (color == 0 ? Color.CYAN : color));
				}				
			});
		}

		// Single-listener form with a background color; the 0 defaults are cyan text and a white
		// background.
		public static void notifyListenerColoredMessage(final String text, final int color, final int backColor, final ChatListView listener) {
			
			handler.post(new Runnable() {

				@Override
				public void run() {	
					String msg = CommonUtils.getTimeOfDay() + " " + text;
				    if (listener != null) listener.addMessage(msg, (color == 0 ? Color.CYAN : color), (backColor == 0 ? Color.WHITE : backColor));
				}				
			});
		}		
}
