/*
 * Performs profile image operations against the chat site's web pages on short-lived background
 * threads: deleting or uploading the avatar, finding or deleting the photo album named
 * AndroidGallery, and uploading a photo into a freshly created album of that name, then posting
 * its link into the current chat. Each worker loads a page with HttpFetcher and the session cookie
 * from ChatConnection, pulls form fields or ids out of it with the shared TextParser, and then
 * issues follow-up requests. Progress dialogs and result toasts are posted to the main looper
 * through mainHandler. The static albumReady flag is the state the album methods share, and each
 * lookup, delete or create sets it.
 */
package com.zenvovio.chathu5.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zenvovio.chathu5.ChathuService;
import com.zenvovio.chathu5.ChathuStartActivity;
import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.chat.ChatConnection;
import com.zenvovio.chathu5.chat.ChatRoomManager;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.net.HttpFetcher;
import com.zenvovio.chathu5.net.TextParser;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.ImageUtils;
import com.zenvovio.chathu5.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class PhotoUploader {

	public static boolean busy;
	/**
	 * Set to true only when selectGalleryAlbum finds the album or uploadToNewAlbum creates it. The
	 * delete paths and a failed lookup clear it. It is written from worker threads.
	 */
	public static boolean albumReady; // true, ha az "AndroidGallery" album letezik
	static int jpegQuality = 88; 
	/**
	 * Bound to the main looper, so runnables posted from worker threads run on the UI thread,
	 * where dialogs and toasts are handled.
	 */
	static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One parser instance, shared by every worker thread started in this class.
	 */
	private static TextParser htmlParser = new TextParser();
	private static String[] defaultSeparators = { ". ", ", ", ". " };
	/**
	 * uploadToNewAlbum picks one of these at random and puts it, plus a space, in front of the
	 * image link it posts.
	 */
	private static String[] separators = { ". ", ", ", ". " };
	
	
	// kisebb meretre korlatozza a kepet
	public static Bitmap resizeImage(String filePath) {
		// Decodes the photo at half resolution, then scales it so its longer side is exactly 1100
		// pixels and the aspect ratio is kept. A square image takes the else branch and becomes
		// 1100x1100, and a smaller image is scaled up.
		Bitmap image, scaledImage;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// An inSampleSize of 2 halves both dimensions during decoding, so a 4000x3000 file is read
		// as 2000x1500 and needs a quarter of the memory before scaling.
		bounds.inSampleSize = 2;
		image = BitmapFactory.decodeFile(filePath, bounds);

		int width = image.getWidth();
		int height = image.getHeight();
		float aspect = (float) width / height;

		// Example: 2000x1500 gives aspect 1.333, so the result is 1100 by (int)(1100/1.333), that
		// is 1100x825. A 1500x2000 portrait gives aspect 0.75 and becomes 825x1100.
		if (width > height)
			scaledImage = Bitmap.createScaledBitmap(image, 1100,
					(int) (1100 / aspect), false);
		else
			scaledImage = Bitmap.createScaledBitmap(image,
					(int) (1100 * aspect), 1100, false);

		// The orientation is read from the original file's EXIF data and applied to the scaled
		// copy.
		return ImageUtils.rotateByExif(filePath, scaledImage);
	}

	// avatar torlese
	public static void deleteAvatar() {

		// uj szalon
		new Thread(new Runnable() {
			// Holds the latest page body; each request overwrites it.
			private String response;

			@Override
			public void run() {
				// Shows the wait dialog on the UI thread before the blocking requests start.
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						CommonUtils.showProgressDialog("",
								"Egy pillanat!", ChathuStartActivity.context);
					}
				});

				// The first request only loads the delete page so that a secure_hash token can be
				// read from it. The second request repeats the delete with that token and sends
				// the first URL as referer.
				response = HttpFetcher.getWithHeaders(
						"http://chat.hu/Image/changeAvatar?delete=1",
						"http://chat.hu/", ChatConnection.cookieHeader);
				// extractBetween returns the text after the first secure_hash= up to the next
				// double quote.
				response = HttpFetcher.getWithHeaders(
						"http://chat.hu/Image/changeAvatar?delete=1&secure_hash="
								+ htmlParser.extractBetween(response,
										"secure_hash=", "\"", 0),
						"http://chat.hu/Image/changeAvatar?delete=1",
						ChatConnection.cookieHeader);

				// Neither response is inspected, so this always closes the dialog, reloads the
				// avatar through ChatConnection and shows the success toast.
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						CommonUtils.dismissProgressDialog();
						ChatConnection.loadAvatar();
						CommonUtils.showDelayedToast(
								ChathuStartActivity.context,
								"Sikeres törlés!", R.layout.mytoastgreen);
					}
				});

			}
		}).start();

	}

	// avatar feltoltese
	public static void uploadAvatar(final String filePath) {

		// uj szalon
		new Thread(new Runnable() {

			private String response;
			// Set when the POST throws. The final UI runnable reads it to suppress the success
			// toast.
			private boolean failed;

			@Override
			public void run() {

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						CommonUtils.showProgressDialog("",
								"Egy pillanat!", ChathuStartActivity.context);
					}
				});

				// Loads the avatar page that holds the upload form; the hidden field values and
				// the action URL below come from it.
				response = HttpFetcher.getWithHeaders(
						"http://chat.hu/Image/changeAvatar",
						"http://chat.hu/", ChatConnection.cookieHeader);

				// Picture uploading
				response = htmlParser.extractBetween(response, "uploadform",
						"uploadbutton", 0);

				// Parsing is limited to the text between uploadform and uploadbutton, so each
				// field is searched only inside the form. Each value is the text after name"
				// value=" up to the next quote.
				String imgtype = htmlParser.extractBetween(response,
						"imgtype\" value=\"", "\"", 0);
				String langid = htmlParser.extractBetween(response,
						"langid\" value=\"", "\"", 0);
				String redir = htmlParser.extractBetween(response,
						"redir\" value=\"", "\"", 0);
				String who = htmlParser.extractBetween(response,
						"who\" value=\"", "\"", 0);
				String uid = htmlParser.extractBetween(response,
						"uid\" value=\"", "\"", 0);
				String max_filesize = htmlParser.extractBetween(response,
						"MAX_FILE_SIZE\" value=\"", "\"", 0);
				String get_data = htmlParser.extractBetween(response,
						"get_data\" value=\"", "\"", 0);
				String get_data_subtype = htmlParser.extractBetween(response,
						"get_data_subtype\" value=\"", "\"", 0);
				String hash = htmlParser.extractBetween(response,
						"hash\" value=\"", "\"", 0);

				// The form's action attribute becomes the POST target, so the upload goes wherever
				// the page points.
				String url = htmlParser
						.extractBetween(response, "action=\"", "\"", 0);

				// upload img
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION,
						HttpVersion.HTTP_1_1);
				// The store starts empty and belongs to this client only, so no cookies from
				// earlier requests are sent automatically.
				CookieStore cookieStore = new BasicCookieStore();
				httpClient
						.getParams()
						.setParameter(
								CoreProtocolPNames.USER_AGENT,
								"Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.8.1.4) Gecko/20070515 Firefox/2.0.0.4");
				httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
						CookiePolicy.RFC_2109);
				((AbstractHttpClient) httpClient)
						.setCookieStore(cookieStore);

				HttpPost httppost = new HttpPost(url);
				httppost.setHeader(
						"User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.8.1.4) Gecko/20070515 Firefox/2.0.0.4");
				// The session therefore travels only in this header, copied from
				// ChatConnection.cookieHeader.
				httppost.setHeader("Cookie", ChatConnection.cookieHeader);

				File file = new File(filePath);
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				// The part's content type is image/png when the path ends in png, and image/jpeg
				// for every other file.
				FileBody fileBody = new FileBody(file, filePath.endsWith("png") ? "image/png" : "image/jpeg");

				// Each hidden field is sent back as its own text part. If a StringBody cannot be
				// built, the exception is printed, that field is left out and the rest continue.
				try {
					reqEntity.addPart("imgtype", new StringBody(imgtype));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("langid", new StringBody(langid));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("redir", new StringBody(redir));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("who", new StringBody(who));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("uid", new StringBody(uid));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("MAX_FILE_SIZE", new StringBody(
							max_filesize));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("get_data", new StringBody(get_data));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("get_data_subtype", new StringBody(
							get_data_subtype));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("hash", new StringBody(hash));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					// extras is sent already percent-encoded, the same shape uploadToNewAlbum uses
					// for its album id.
					reqEntity.addPart("extras", new StringBody("upload%3D1"));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				// The file part goes last, under the field name filedata.
				reqEntity.addPart("filedata", fileBody);

				ByteArrayOutputStream out = new ByteArrayOutputStream(
						(int) reqEntity.getContentLength());
				try {
					reqEntity.writeTo(out);
				} catch (IOException e) {
					e.printStackTrace();
				}

				httppost.setEntity(reqEntity);

				HttpResponse resp;
				try {
					// The response body is consumed only to release the connection. Its content is
					// not checked, so any request that completes counts as success.
					resp = httpClient.execute(httppost);
					HttpEntity respEntity = resp.getEntity();
					if (respEntity != null) {
						respEntity.consumeContent();
					}
				} catch (Exception e) {
					// Any exception here sets failed and shows the error toast from this worker
					// thread. The method then goes on to shut down the client and post the final
					// UI update.
					failed = true;
					CommonUtils.showDelayedToast(ChathuStartActivity.context,
							"Hiba a feltöltésnél!", R.layout.mytoastred);
					Logger.logAll("err", e.toString());
					e.printStackTrace();
				}

				// Closes the connections of this one-off client, which is not reused.
				httpClient.getConnectionManager().shutdown();

				// The avatar is reloaded even after a failure; the success toast appears only
				// while failed is still false.
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						CommonUtils.dismissProgressDialog();
						ChatConnection.loadAvatar();
						if (!failed) CommonUtils.showDelayedToast(
								ChathuStartActivity.context,
								"Sikeres feltöltés!", R.layout.mytoastgreen);
					}
				});
			}
		}).start();
	}

	// album kivalasztas
	public static void selectGalleryAlbum() {

		// uj szalon
		new Thread(new Runnable() {

			private String response;
			// Both stay empty unless a matching album is found; an empty id is what marks "not
			// found" at the end.
			private String albumID = "", albumName = "";

			@Override
			public void run() {

				// Fetches the profile images page, whose album links carry each album's id and
				// name.
				response = HttpFetcher.getWithHeaders(
						"http://chat.hu/Profile/images", "http://chat.hu/",
						ChatConnection.cookieHeader);

				// Each match is the text after selectAlbum( up to the closing anchor tag: the id,
				// a closing parenthesis, then the link text.
				String[] albums = htmlParser.extractAllBetween(response,
						"<a href='javascript:selectAlbum(", "</a>", 0);

				if (albums.length >= 1) {

					for (int i = 0; i < albums.length; i++) {
						try {
							// Splitting on the closing parenthesis puts the id in the first piece
							// and the name in the second, with album and the ;'> tail stripped. A
							// fragment like 12);'>AndroidGallery yields id 12 and name
							// AndroidGallery.
							String activeAlbumID = albums[i].split("\\)")[0]
									.replace("album", "").trim();
							String activeAlbumName = albums[i].split("\\)")[1]
									.replace(";'>", "").replace("album", "")
									.trim();

							// Only an exact, case-sensitive name match counts, and the first such
							// album ends the search.
							if (activeAlbumName.equals("AndroidGallery")) {
								albumID = activeAlbumID;
								albumName = activeAlbumName;
								Logger.logAll(" ", "kijelolt album___ ",
										albumID, albumName);
								break;
							}

						} catch (Exception e) {
							// A fragment without a closing parenthesis throws during the split and
							// is skipped; the loop goes on with the next album.
							e.printStackTrace();
						}
					}
				}

				// albumReady reflects only this latest lookup: true when an AndroidGallery album
				// was found, false otherwise.
				if (!albumID.equals(""))
					albumReady = true;
				else
					albumReady = false;

			}
		}).start();
	}
	
	
	// album torlese
	public static void deleteGalleryAlbum() {

		// uj szalon
		new Thread(new Runnable() {

			private String response;
			private String albumID = "", albumName = "";

			@Override
			public void run() {
				
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						CommonUtils.showProgressDialog("",
								"Egy pillanat!", ChathuStartActivity.context);	
					}
				});

				// Same album lookup as selectGalleryAlbum, but run behind a progress dialog.
				response = HttpFetcher.getWithHeaders(
						"http://chat.hu/Profile/images", "http://chat.hu/",
						ChatConnection.cookieHeader);

				String[] albums = htmlParser.extractAllBetween(response,
						"<a href='javascript:selectAlbum(", "</a>", 0);

				if (albums.length >= 1) {

					for (int i = 0; i < albums.length; i++) {
						try {
							String activeAlbumID = albums[i].split("\\)")[0]
									.replace("album", "").trim();
							String activeAlbumName = albums[i].split("\\)")[1]
									.replace(";'>", "").replace("album", "")
									.trim();

							if (activeAlbumName.equals("AndroidGallery")) {
								albumID = activeAlbumID;
								albumName = activeAlbumName;
								Logger.logAll(" ", "kijelolt album ",
										albumID, albumName);
								break;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				// torles
				if (!albumID.equals("")) {
					Logger.logAll(" ", "album torlese ",
							albumID, albumName);
					// The album is deleted by id. The response is not checked, so the success
					// toast follows whenever the album was found.
					response = HttpFetcher.getWithHeaders(
							"http://chat.hu/Image/deleteAlbum?album_id=" + albumID,
							"http://chat.hu/", ChatConnection.cookieHeader);
					albumReady = false;
					
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							CommonUtils.dismissProgressDialog();
							CommonUtils.showDelayedToast(
									ChathuStartActivity.context,
									"Sikeres album törlés!", R.layout.mytoastgreen);
							}
					});

				} else {
				// albumReady is cleared on both branches, so after this method it is always false.
				albumReady = false;	
				
				// Closes the dialog with the not-found message, which still uses the green toast
				// layout.
				mainHandler.post(new Runnable() {
					
						@Override
						public void run() {
							CommonUtils.dismissProgressDialog();
							CommonUtils.showDelayedToast(
									ChathuStartActivity.context,
									"Nincs ilyen album!", R.layout.mytoastgreen);
							}
					});
				}	
			}
		}).start();
	}


	//  feltolt "AndroidGallery" albumba (a regit torli, ujat hoz letre, feltoltes utan elrejti)
	public static void uploadToNewAlbum(final String filePath) {

		// Runs the whole sequence on one thread in a fixed order: find and delete any existing
		// AndroidGallery album, create a new one, fetch its upload form, post the file, read back
		// the image link and send it to the chat, then hide the album. Each step needs the album
		// id from the step before.
		new Thread(new Runnable() {

			private String response;
			private String albumID = "", albumName = "";
			// Set only by an exception in the upload and link-posting block; the later hide
			// request runs either way.
			private boolean failed;

			@Override
			public void run() {
				
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						CommonUtils.showProgressDialog("",
								"Egy pillanat!", ChathuStartActivity.context);	
					}
				});

				// albumok azonositoja, neve
				response = HttpFetcher.getWithHeaders(
						"http://chat.hu/Profile/images", "http://chat.hu/",
						ChatConnection.cookieHeader);

				// album megkeresese, torlese

				String[] albums = htmlParser.extractAllBetween(response,
						"<a href='javascript:selectAlbum(", "</a>", 0);

				// Same lookup as selectGalleryAlbum. An existing album is deleted first, so the
				// one created below is the only AndroidGallery album.
				if (albums.length >= 1) {

					for (int i = 0; i < albums.length; i++) {
						try {
							String activeAlbumID = albums[i].split("\\)")[0]
									.replace("album", "").trim();
							String activeAlbumName = albums[i].split("\\)")[1]
									.replace(";'>", "").replace("album", "")
									.trim();

							if (activeAlbumName.equals("AndroidGallery")) {
								albumID = activeAlbumID;
								albumName = activeAlbumName;
								Logger.logAll(" ", "kijelolt album ",
										albumID, albumName);
								break;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// torles
				if (!albumID.equals("")) {

					Logger.logAll(" ", "album torlese ",
							albumID, albumName);
					// The old album is deleted before the new one is created; this response is not
					// checked.
					response = HttpFetcher.getWithHeaders(
							"http://chat.hu/Image/deleteAlbum?album_id=" + albumID,
							"http://chat.hu/", ChatConnection.cookieHeader);
					albumReady = false;
				}

				// letrehozzuk
				response = HttpFetcher.getWithHeaders(
						"http://chat.hu/Image/newalbum?album_name=AndroidGallery", "http://chat.hu/",
						ChatConnection.cookieHeader);

				// albumReady is set before the reply is parsed, so it is true even if the reply
				// holds no album_id.
				albumReady = true;
				// The create reply is read as JSON-like text: the id is the quoted value after
				// "album_id":, and the name is the quoted value after "album_name":.
				albumID = htmlParser.extractBetween(response, "album_id\":\"",
						"\"", 0);
				albumName = htmlParser.extractBetween(response,
						"album_name\":\"", "\"", 0);
				Logger.logAll(" ", "album letrehozva---", albumID,
						albumName);

				// parameterek kinyerese
				response = HttpFetcher.getWithHeaders(
						"http://chat.hu/Image/upload_form?album_id=" + albumID,
						"http://chat.hu/", ChatConnection.cookieHeader);

				// Picture uploading
				response = htmlParser.extractBetween(response, "uploadform",
						"uploadbutton", 0);

				// Same form parsing as in uploadAvatar, but from the new album's upload form.
				String imgtype = htmlParser.extractBetween(response,
						"imgtype\" value=\"", "\"", 0);
				String langid = htmlParser.extractBetween(response,
						"langid\" value=\"", "\"", 0);
				String redir = htmlParser.extractBetween(response,
						"redir\" value=\"", "\"", 0);
				String who = htmlParser.extractBetween(response,
						"who\" value=\"", "\"", 0);
				String uid = htmlParser.extractBetween(response,
						"uid\" value=\"", "\"", 0);
				String max_filesize = htmlParser.extractBetween(response,
						"MAX_FILE_SIZE\" value=\"", "\"", 0);
				String get_data = htmlParser.extractBetween(response,
						"get_data\" value=\"", "\"", 0);
				String get_data_subtype = htmlParser.extractBetween(response,
						"get_data_subtype\" value=\"", "\"", 0);
				String hash = htmlParser.extractBetween(response,
						"hash\" value=\"", "\"", 0);
				// The album id is passed percent-encoded, so album 12 gives album_id%3D12.
				String extras = "album_id%3D" + albumID;

				String url = htmlParser
						.extractBetween(response, "action=\"", "\"", 0);

				// upload img
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION,
						HttpVersion.HTTP_1_1);
				CookieStore cookieStore = new BasicCookieStore();
				httpClient
						.getParams()
						.setParameter(
								CoreProtocolPNames.USER_AGENT,
								"Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.8.1.4) Gecko/20070515 Firefox/2.0.0.4");
				httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
						CookiePolicy.RFC_2109);
				((AbstractHttpClient) httpClient)
						.setCookieStore(cookieStore);

				HttpPost httppost = new HttpPost(url);
				httppost.setHeader(
						"User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.8.1.4) Gecko/20070515 Firefox/2.0.0.4");
				httppost.setHeader("Cookie", ChatConnection.cookieHeader);

				File file = new File(filePath);
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				FileBody fileBody = new FileBody(file, filePath.endsWith("png") ? "image/png" : "image/jpeg");

				// As in uploadAvatar, a StringBody that cannot be built drops only its own field.
				try {
					reqEntity.addPart("imgtype", new StringBody(imgtype));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("langid", new StringBody(langid));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("redir", new StringBody(redir));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("who", new StringBody(who));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("uid", new StringBody(uid));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("MAX_FILE_SIZE", new StringBody(
							max_filesize));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("get_data", new StringBody(get_data));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("get_data_subtype", new StringBody(
							get_data_subtype));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("hash", new StringBody(hash));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				try {
					reqEntity.addPart("extras", new StringBody(extras));
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				reqEntity.addPart("filedata", fileBody);

				ByteArrayOutputStream out = new ByteArrayOutputStream(
						(int) reqEntity.getContentLength());
				try {
					reqEntity.writeTo(out);
				} catch (IOException e) {
					e.printStackTrace();
				}

				httppost.setEntity(reqEntity);

				HttpResponse resp;
				try {
					// Everything from the POST to the chat message sits in one try. A failure at
					// any point, including an unexpected heading format, sets failed and skips the
					// rest of the block.
					resp = httpClient.execute(httppost);
					HttpEntity respEntity = resp.getEntity();
					if (respEntity != null) {
						respEntity.consumeContent();
					}

					// link kepzese
					response = HttpFetcher.getWithHeaders(
							"http://chat.hu/Image/showPage?user_id="
									+ ChatConnection.profileId + "&album_id="
									+ albumID, "http://chat.hu/", ChatConnection.cookieHeader);
					// The album was just created, so the first "url" value on its page is taken as
					// the uploaded image's link.
					String imageLink = htmlParser.extractBetween(response,
							"\"url\":\"", "\"", 0);
					// Turns the escaped slashes of the JSON text back into plain ones. The regex
					// matches a backslash followed by a slash and the replacement yields a lone
					// slash, so a\/b.jpg becomes a/b.jpg.
					imageLink = imageLink.replaceAll("\\\\/", "\\/");
					Logger.log(imageLink);
					
					// The link is posted only while logged in. Otherwise nothing is sent, but the
					// upload still counts as successful.
					if (ChatRoomManager.loggedIn) {
				        String saying = CommonUtils.randomElement(separators) + " " + imageLink;
				        int id;
				        
				        // The heading text is either log or parts separated by slashes. When the
				        // third part is 0 the chat is a public room whose id is the second part,
				        // so x/15/0 sends to room 15.
				        if (!ChatScreen.headText.getText().toString().equals("log") &&
								ChatScreen.headText.getText().toString().split("/")[2].equals("0")) {//nyilvanos
				            id = CommonUtils.toInt(ChatScreen.headText.getText().toString().split("/")[1]);
				            ChathuService.connection.sendRoomChat(saying,id);
				        } else if (!ChatScreen.headText.getText().toString().equals("log")
				        		&& !ChatScreen.headText.getText().toString().split("/")[2].equals("0")) {
				            // Otherwise the third part is the id of the private partner, so
				            // x/15/42 sends a private message to 42. When the heading is log
				            // nothing is sent, yet the linking toast below still shows.
				            id = CommonUtils.toInt(ChatScreen.headText.getText().toString().split("/")[2]);
				            ChathuService.connection.sendPrivateChat(saying,id);
				        } 
				        
				        CommonUtils.showDelayedToast(ChathuStartActivity.context,
								"Sikeres linkelés!", R.layout.mytoastgreen);
					}
					

				} catch (Exception e) {
					failed = true;
					CommonUtils.showDelayedToast(ChathuStartActivity.context,
							"Hiba a feltöltésnél!", R.layout.mytoastred);
					Logger.logAll("err", e.toString());
					e.printStackTrace();
				}

				// The client is shut down on both the success and failure paths. The next request
				// then hides the album with visible=0 whether or not the upload worked.
				httpClient.getConnectionManager().shutdown();

				// album elrejtese
				response = HttpFetcher.getWithHeaders(
						"http://chat.hu/Image/changeAlbum?user_id="
								+ ChatConnection.profileId + "&album_id=" + albumID
								+ "&name=AndroidGallery&visible=0",
						"http://chat.hu/", ChatConnection.cookieHeader);
				
				// Only the success toast depends on failed; the dialog is always dismissed.
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						CommonUtils.dismissProgressDialog();
						if (!failed) CommonUtils.showDelayedToast(
								ChathuStartActivity.context,
								"Sikeres feltöltés!", R.layout.mytoastgreen);
					}
				});

			}
		}).start();
	}
}
