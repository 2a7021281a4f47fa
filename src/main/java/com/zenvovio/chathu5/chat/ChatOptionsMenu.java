/*
 * Builds the chat's pop-up option menus: a profile-picture menu on ChatScreen.leftMenuLayer,
 * photo-link menus on ChatScreen.menuLayer or ChathuUserPicturesActivity.menuLayer, a camera and
 * gallery sharing menu, and a per-user menu opened from a tapped name or chat line. Each public
 * show method clears its layer and adds buttons through one of three button factories. It then
 * attaches click listeners that start an intent, copy text, send a command through
 * ChathuService.connection or load user info, and finally fades the layer in. Each factory adds an
 * invisible button and posts its fade-in on the main-thread uiHandler, delayed by the shared
 * static pendingButtonCount times 50 ms, so buttons appear one after another. Each show method
 * resets that counter to zero only after every button is added, when all delays are already fixed.
 * Every click listener fades its layer out, closing the menu.
 */
package com.zenvovio.chathu5.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvovio.chathu5.ChathuService;
import com.zenvovio.chathu5.ChathuUserPicturesActivity;
import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.camera.CameraActivity;
import com.zenvovio.chathu5.camera.PhotoUploader;
import com.zenvovio.chathu5.mybuttons.MyButtonOptionsRed;
import com.zenvovio.chathu5.mybuttons.MyButtonPublicPrivate;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.DeviceUtils;
import com.zenvovio.chathu5.util.ImageDownloader;
import com.zenvovio.chathu5.util.TextNormalizer;

/**
 * All members are static and every method touches views, so calls belong on the UI thread. The
 * only state kept between calls is the stagger counter and the handler below.
 */
public class ChatOptionsMenu {
    /**
     * Position of the next view in the staggered fade-in. Each button factory and createHeaderText
     * increment it, and each public show method sets it back to 0 at its end. showCopyItem and
     * showProfileItem do not reset it, so their buttons continue the caller's count.
     */
    static int pendingButtonCount = 0;
    /**
     * Bound to the main looper, so the delayed fade-in runnables run on the UI thread whatever
     * thread posted them.
     */
    static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Left-side menu for the own profile picture. The upload and back buttons are always added.
     * The delete button appears only while PhotoUploader.busy is true, and the album-delete button
     * only while PhotoUploader.albumReady is true.
     */
    public static void showProfileMenu(final Context context) {
        // Clearing first keeps repeated opens from stacking old buttons. bringToFront draws the
        // layer above its siblings.
        ChatScreen.leftMenuLayer.removeAllViews();
        ChatScreen.leftMenuLayer.bringToFront();

        // With the counter at 0 from the last reset, this button becomes number 1 and fades in
        // after 50 ms.
        MyButtonOptionsRed button1 = ChatOptionsMenu.addDelayedOptionButton(context, ChatScreen.leftMenuLayer, 0, 0, 0, "Profilkép feltöltése", new String[]{"35b1dd", "35b1dd", "ffffff"}, new String[]{"35b1dd", "35b1dd", "ffffff"}, R.drawable.upload, 0, 14, R.anim.enteranim);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser is launched from a separate thread, while the menu fades out at once
                // on the click thread without waiting for the picker.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try{
                            // The picker result comes back to the Activity's onActivityResult with
                            // request code 222. If context is not an Activity, the cast throws
                            // ClassCastException, which the catch below only prints.
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT); // Show only images, no videos or anything else
                            ((Activity) context).startActivityForResult(Intent.createChooser(intent, "Kép kiválasztása"), 222);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }).start();
                CommonUtils.fadeOut(context, ChatScreen.leftMenuLayer, R.anim.animalpha_out);
            }
        });

        // The delete button is added only while PhotoUploader.busy is true. Otherwise the menu
        // goes straight from upload to the album check.
        if (PhotoUploader.busy) {
            MyButtonOptionsRed button2 = ChatOptionsMenu.addDelayedOptionButton(context, ChatScreen.leftMenuLayer, 0, 0, 0, "Profilkép törlése", new String[]{"298aad", "298aad", "ffffff"}, new String[]{"2f9ec5", "2f9ec5", "ffffff"}, R.drawable.deletethumb, 0, 14, R.anim.enteranim);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override  
                public void onClick(View v) {
                    PhotoUploader.deleteAvatar();
                     CommonUtils.fadeOut(context, ChatScreen.leftMenuLayer, R.anim.animalpha_out);
                } 
            });
        }

        if (PhotoUploader.albumReady) {
            // Unlike the other buttons here, this one comes from addOptionButtonToLayout, so its
            // entry animation is fixed to R.anim.enteranim and its height is 47 dp instead of 45.
            // It still takes the next stagger slot.
            MyButtonOptionsRed button3 = addOptionButtonToLayout(context, ChatScreen.leftMenuLayer, 0, 0, 0, "'AndroidGallery' album törlése", new String[]{"f61459", "f61459", "ffffff"}, new String[]{"f61459", "f61459", "ffffff"}, R.drawable.galleryphotos, 0, 14);
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoUploader.deleteGalleryAlbum();
                    CommonUtils.fadeOut(context, ChatScreen.leftMenuLayer, R.anim.animalpha_out);
                }
            });
        }
        //-----------------------------------------------------------------------------------------------------------------------------------------
        addDelayedOptionButton(context, ChatScreen.leftMenuLayer, 0, 0, 0, "Vissza", new String[3], new String[3], R.drawable.closebutton, 0, 14,R.anim.enteranim).setOnClickListener(new View.OnClickListener() {
            @Override  
            public void onClick(View v) {
               // The back button only closes the left menu. It starts no action.
               CommonUtils.fadeOut(context, ChatScreen.leftMenuLayer, R.anim.animalpha_out);
               } });

        // The layer fades in right away, while the buttons' own fade-ins are still queued on
        // uiHandler.
        CommonUtils.fadeIn(context, ChatScreen.leftMenuLayer, -1);

        // The reset must come after every add, because each button's delay is computed from the
        // counter at the moment it is added.
        pendingButtonCount = 0;
    }


    /**
     * Menu for a photo link shown in the chat. It offers copy, save to the device and back, all on
     * ChatScreen.menuLayer.
     */
    public static void showPhotoLinkMenu(final Context context, final String link) {
        ChatScreen.menuLayer.removeAllViews();
        ChatScreen.menuLayer.bringToFront();

        //-----------------------------------------------------------------------------------------------------------------------------------------
        MyButtonOptionsRed button1 = ChatOptionsMenu.addOptionButtonToLayout(context, ChatScreen.menuLayer, 0, 0, 0, "Link vágólapra másol", new String[]{"f5f0b1", "f5f0b1", "000000"}, new String[]{"e1ddb4", "e1ddb4", "000000"}, R.drawable.copylink, 0, 14);
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The clipboard gets the value from CommonUtils.randomDigits(4), a space, and then
                // the link. For example, if that value is 4821, the text is "4821 " followed by
                // the link.
                String id = String.valueOf(CommonUtils.randomDigits(4));
                CommonUtils.copyToClipboard(id + " " + link, context);
                CommonUtils.showDelayedToast(context, "A kép a vágólapra másolva.", R.layout.mytoastgreen);
                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
            }
        });
        //-----------------------------------------------------------------------------------------------------------------------------------------
        MyButtonOptionsRed button2 = ChatOptionsMenu.addOptionButtonToLayout(context, ChatScreen.menuLayer, 0, 0, 0, "Fénykép mentése telefonra", new String[]{"ecead3", "ecead3", "000000"}, new String[]{"e1ddb4", "e1ddb4", "000000"}, R.drawable.save, 0, 14);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves into the "chathu/photos_linkedin" folder through
                // ImageDownloader.downloadImageToFolder. The user-pictures variant below calls
                // downloadImage without a folder.
                ImageDownloader.downloadImageToFolder(context, link, "chathu/photos_linkedin");
                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
            }
        });
        //-----------------------------------------------------------------------------------------------------------------------------------------
        MyButtonOptionsRed button4 = ChatOptionsMenu.addOptionButtonToLayout(context, ChatScreen.menuLayer, 0, 0, 0, "Vissza", new String[3], new String[3], R.drawable.closebutton, 0, 14);
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
            }
        });

        CommonUtils.fadeIn(context, ChatScreen.menuLayer, -1);

        // Resets the stagger so the next menu's first button again waits only 50 ms.
        pendingButtonCount = 0;
    }

    //-------------------------------------------------------------------------------------

    public static void showUserPhotoLinkMenu(final Context context, final String link) {
        // Same three buttons as showPhotoLinkMenu but on ChathuUserPicturesActivity.menuLayer, so
        // the menu works on that screen. Only the save call differs.
        ChathuUserPicturesActivity.menuLayer.removeAllViews();
        ChathuUserPicturesActivity.menuLayer.bringToFront();

        //-----------------------------------------------------------------------------------------------------------------------------------------
        MyButtonOptionsRed button1 = ChatOptionsMenu.addOptionButtonToLayout(context, ChathuUserPicturesActivity.menuLayer, 0, 0, 0, "Link vágólapra másol", new String[]{"f5f0b1", "f5f0b1", "000000"}, new String[]{"e1ddb4", "e1ddb4", "000000"}, R.drawable.copylink, 0, 14);
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String id = String.valueOf(CommonUtils.randomDigits(4));
                CommonUtils.copyToClipboard(id + " " + link, context);
                CommonUtils.showDelayedToast(context, "A kép a vágólapra másolva.", R.layout.mytoastgreen);
                CommonUtils.fadeOut(context, ChathuUserPicturesActivity.menuLayer, R.anim.animalpha_out);
            }
        });
        //-----------------------------------------------------------------------------------------------------------------------------------------
        MyButtonOptionsRed button2 = ChatOptionsMenu.addOptionButtonToLayout(context, ChathuUserPicturesActivity.menuLayer, 0, 0, 0, "Fénykép mentése telefonra", new String[]{"ecead3", "ecead3", "000000"}, new String[]{"e1ddb4", "e1ddb4", "000000"}, R.drawable.save, 0, 14);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses ImageDownloader.downloadImage with no target folder, unlike the chat photo
                // menu.
                ImageDownloader.downloadImage(context, link);
                CommonUtils.fadeOut(context, ChathuUserPicturesActivity.menuLayer, R.anim.animalpha_out);
            }
        });
        //-----------------------------------------------------------------------------------------------------------------------------------------
        MyButtonOptionsRed button4 = ChatOptionsMenu.addOptionButtonToLayout(context, ChathuUserPicturesActivity.menuLayer, 0, 0, 0, "Vissza", new String[3], new String[3], R.drawable.closebutton, 0, 14);
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.fadeOut(context, ChathuUserPicturesActivity.menuLayer, R.anim.animalpha_out);
            }
        });

        CommonUtils.fadeIn(context, ChathuUserPicturesActivity.menuLayer, -1);

        // Same reset as the other show methods, after all three buttons are added.
        pendingButtonCount = 0;
    }

    /**
     * Photo-sharing menu with camera, gallery and back. addOptionButtonToRoot always adds to
     * ChatScreen.menuLayer, which is the layer cleared here.
     */
    public static void showCameraMenu(final Context context) {
        ChatScreen.menuLayer.removeAllViews();

        //-----------------------------------------------------------------------------------------------------------------------------------------
        MyButtonOptionsRed button1 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, 0, 0, "Fénykép készítése & megosztása", new String[]{"f5f0b1", "f5f0b1", "000000"}, new String[]{"e1ddb4", "e1ddb4", "000000"}, android.R.drawable.ic_menu_camera, 0, 14);
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Allows one camera shot per 20 s, counted from the last shared picture
                // (ChatScreen.lastImageSentTime). For example, 15 s after a share the click only
                // shows the warning. The menu fades out either way.
                if (System.currentTimeMillis() - ChatScreen.lastImageSentTime > 20000L) {
                    // The camera is started with plain startActivity, so no result comes back
                    // here. Only the gallery button below uses a request code.
                    Intent intent2 = new Intent(context, CameraActivity.class);
                    context.startActivity(intent2);
                    CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                }
                else {
                    CommonUtils.showWarningToast(context, "20 mpercenként lőhetsz egyet a kamerával!");
                    CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                }
            }
        });
        //-----------------------------------------------------------------------------------------------------------------------------------------
        MyButtonOptionsRed button2 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, 0, 0, "Fénykép megosztása galériából", new String[]{"ecead3", "ecead3", "000000"}, new String[]{"e1ddb4", "e1ddb4", "000000"}, android.R.drawable.ic_menu_gallery, 0, 14);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The gallery picker reports back with request code 111, distinct from the 222
                // used for the profile upload, so the two results can be told apart. This cast is
                // not inside a try, so a non-Activity context throws out of onClick.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT); // Show only images, no videos or anything else
                ((Activity) context).startActivityForResult(Intent.createChooser(intent, "Kép kiválasztása"), 111);

                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
            }
        });
        //-----------------------------------------------------------------------------------------------------------------------------------------
        MyButtonOptionsRed button4 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, 0, 0, "Vissza", new String[3], new String[3], R.drawable.closebutton, 0, 14);
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
            }
        });

        CommonUtils.fadeIn(context, ChatScreen.menuLayer, -1);

        // Resets the counter after the three buttons have taken delays of 50, 100 and 150 ms.
        pendingButtonCount = 0;
    }

    /**
     * Adds a copy button whose caption previews content. It does not clear the layer, fade it in
     * or reset the counter; the caller does all three.
     */
    private static void showCopyItem(final Context context, final View v, final String content) {
        String contentText;
        try{
            // Only content longer than 20 characters is cut: a 25-character line shows its first
            // 20 characters plus "...", while a 20-character one is shown whole.
            String trimmed = content.length() > 20 ? content.substring(0, 20) + "..." : content;
            contentText = "Másol - '" + trimmed + "'";
        }catch(Exception ex){
            // Reached when content is null, since length() then throws. Java string concatenation
            // turns the null into the text "null" in the caption.
            contentText = "Másol - '" + content + "'";
        }
        //-----------------------------------------------------------------------------------------------------------------------------------------
        MyButtonOptionsRed button2 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, contentText, new String[]{"ecead3", "ecead3", "000000"}, new String[]{"e1ddb4", "e1ddb4", "000000"}, R.drawable.copy, 0, 14);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v2) {
                // The clipboard gets the full content, not the shortened caption.
                // CommonUtils.vibrate is called with 30 after the fade starts, as touch feedback.
                CommonUtils.copyToClipboard(content, context);
                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                CommonUtils.vibrate(30L, context);
            }
        });
    }

    /**
     * Adds the button that opens a user's profile data. It uses caption size 20, like the other
     * user-menu buttons, against 14 in the photo and profile menus.
     */
    private static void showProfileItem(final Context context, final View v, final String name) {
        //-----------------------------------------------------------------------------------------------------------------------------------------
        MyButtonOptionsRed button4 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, " Adatlap megtekintése",  new String[]{"f4b726", "f5ad00", "ffffff"}, new String[]{"d09c21", "d09c21", "ffffff"}, R.drawable.info, 0, 20);
        button4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v2) {
                // The progress dialog is shown before the loader thread starts, so it is already
                // up while UserInfoLoader works off the UI thread with the given name.
                CommonUtils.showProgressDialog("", "", context);
                Thread t = new Thread(new UserInfoLoader(name));
                t.start();
                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
            }
        });
    }

    /**
     * Menu for a tapped name or chat line. The own name gets only a profile button, or copy plus
     * profile in the fallback, and the method returns early. A view tagged "public" gets the
     * chat-line menu; any other tag gets the private-line menu. Private chat, mute and friend
     * buttons are added only for other users, each toggled by the current state.
     */
    public static void showChatUserMenu(final Context context, final View v) {
        // Closing the sliding menu first keeps it from covering the option layer.
        if(ChatScreen.slidingMenu.isOpen()){
            ChatScreen.slidingMenu.close();
        }

        //------- OWN PROFILE DATA MENU ------ 
        try {
            // The cast needs getText() to return a String. A styled CharSequence makes it throw
            // ClassCastException, which sends control to the catch fallback.
            String name = (String) ((TextView) v).getText();
            // Both names are compared after TextNormalizer.normalizeForSearch, so only their
            // normalized forms need to match.
            if (TextNormalizer.normalizeForSearch(name).equals(TextNormalizer.normalizeForSearch(ChatConfig.ownNick))) {
                ChatScreen.menuLayer.removeAllViews();

                // The own name gets only the profile button, and the return skips the public and
                // private menus below.
                ChatOptionsMenu.showProfileItem(context, v, name);

                CommonUtils.fadeIn(context, ChatScreen.menuLayer, -1);
                pendingButtonCount = 0;
                return;
            }
        } catch (Exception ex) {
            // Fallback for text that is not a plain String. The sender is taken between the first
            // '[' and the first ']', so "x [nick] hi" gives "nick". Only when that is the own name
            // (compared against ChatConfig.ownNick) does this show copy plus profile and return.
            // Otherwise it falls through to the general menu.
            ChatScreen.menuLayer.removeAllViews();
            String newName = ((TextView) v).getText().toString();
            if (newName.indexOf("[") > -1 && newName.indexOf("]") > -1) {
                String fromname = newName.substring(newName.indexOf("[") + 1, newName.indexOf("]"));
                if (TextNormalizer.normalizeForSearch(fromname).equals(TextNormalizer.normalizeForSearch(ChatConfig.ownNick))) {
                    // The copy button gets the whole line, while the profile button gets only the
                    // extracted sender name.
                    ChatOptionsMenu.showCopyItem(context, v, newName);
                    ChatOptionsMenu.showProfileItem(context, v, fromname);
                    CommonUtils.fadeIn(context, ChatScreen.menuLayer, -1);
                    pendingButtonCount = 0;
                    return;
                }
            }
        }
        //-----------------------------------------------------------------------------
        final ChatConnection connection = ChathuService.connection;
        // Reached whenever neither own-name path returned. This clears the layer again before the
        // general menu is built.
        ChatScreen.menuLayer.removeAllViews();

        //--- PUBLIC CHAT DATA MENU ----
        if (((TextView) v).getTag().toString().equals("public")) {
            String content = ((TextView) v).getText().toString();
            // The copy button is always the first entry of a public line's menu, even when logged
            // out or when no sender can be found.
            showCopyItem(context, v, content);

            // Every action beyond copying needs a logged-in state and a line containing both '['
            // and ']'.
            if (ChatRoomManager.loggedIn && content.indexOf("[") > -1 && content.indexOf("]") > -1) {
                String name = content.substring(content.indexOf("[") + 1, content.indexOf("]"));

                // User actions appear only when UserSearch knows the name (the id is not -1) and
                // it is not the own nick. Otherwise the menu holds just the copy button.
                if (UserSearch.findIdByName(name) != -1 && !TextNormalizer.normalizeForSearch(ChatConfig.ownNick).equals(TextNormalizer.normalizeForSearch(name))) {
                    // The header shows the name with a trailing space, above the action buttons.
                    createHeaderText(context, name + " ");

                    //------- PRIVATE CHAT ------ 
                    boolean offline = connection.checkUserOnline(name.toLowerCase()) == 0;
                    // Final copy of the name, captured by the click listeners below.
                    final String finalName = name;
                    if (!offline) {
                        // These colour arrays carry a fourth entry, but only indexes 0 to 2 of
                        // each are handed to the button constructor.
                        MyButtonOptionsRed button5 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, " Privát írása", new String[]{"2383c6", "1375b9", "ffffff", "200"}, new String[]{"0e5281", "0e5281", "ffffff", "255"}, R.drawable.priv, 0, 20);
                        button5.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v2) {
                                connection.openPrivateChat(finalName);
                                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                            }
                        });
                    }

                    //------- PROFIL DATA ------ 
                    showProfileItem(context, v, name);

                    //------- IGNORE USERS ------ 
                    if (!ChatRoomManager.mutedNicks.contains(name)) {
                        // Mute or unmute is chosen by whether mutedNicks contains the raw name as
                        // extracted, without normalizing it.
                        MyButtonOptionsRed button8 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, " Némítás", new String[3], new String[3], R.drawable.ign, 0, 20);
                        button8.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v2) {
                                // The command carries the value from UserSearch.findProfileIdByName, not
                                // the name itself. The delignore, addcon and delcon commands do
                                // the same.
                                String command = "m userinfo addignore " + UserSearch.findProfileIdByName(finalName);
                                connection.sendCommand(command);

                                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                                // The muted user's private button is looked up by the name
                                // followed by '/'. If it exists, the third '/'-separated field of
                                // its label is parsed as the id. For example, a label
                                // "a/../42/7" sends "unsub private/42".
                                String privateChatLabel = finalName + "/";
                                // A null result means no private chat is open with this user, so
                                // only the ignore command goes out.
                                MyButtonPublicPrivate privateButton = (MyButtonPublicPrivate) connection.findButton(privateChatLabel);
                                if (privateButton != null) {
                                    String privateId = privateButton.getLabel().split("/")[2];
                                    int id = CommonUtils.toInt(privateId);
                                    String command2 = "unsub private/" + id;
                                    connection.sendCommand(command2);
                                }
                            }
                        });
                    } else {
                        MyButtonOptionsRed button8 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, " Némítás feloldása", new String[]{"d22354", "d22354", "ffffff"}, new String[]{"a51e44", "a51e44", "ffffff"}, R.drawable.ign2, 0, 20);
                        button8.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v2) {
                                // Unmuting sends only delignore and reopens no private chat.
                                String command2 = "m userinfo delignore " + UserSearch.findProfileIdByName(finalName);
                                connection.sendCommand(command2);

                                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                            }
                        });
                    }

                    //------- CONTACT ------ 
                    if (!ChatRoomManager.friendNicks.contains(name)) {
                        // Add or remove a friend, chosen by whether friendNicks contains the raw
                        // name, the same way the mute toggle is chosen.
                        MyButtonOptionsRed button7 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, " Barátokhoz ad", new String[]{"147622", "10621b", "ffffff"}, new String[]{"103616", "103616", "ffffff"}, R.drawable.friend, 0, 20);
                        button7.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v2) {
                                // Sends addcon with the profile id of the name, as the mute
                                // commands do.
                                String command = "m userinfo addcon " + UserSearch.findProfileIdByName(finalName);
                                connection.sendCommand(command);

                                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                            }
                        });
                    } else {
                        MyButtonOptionsRed button8 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, " Barát törlése", new String[]{"cd228b", "cd228b", "ffffff"}, new String[]{"8d1860", "8d1860", "ffffff"}, R.drawable.friend2, 0, 20);
                        button8.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v2) {
                                String command2 = "m userinfo delcon " + UserSearch.findProfileIdByName(finalName);
                                connection.sendCommand(command2);

                                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                            }
                        });
                    }
                }
            }
        }
        //--- PRIVATE CHAT DATA MENU ----
        else {
            // As in the try block, the cast needs the text to be a String, but here there is no
            // catch around it.
            final String name = (String) ((TextView) v).getText();
            // A name equal to the own nick after normalization gets no buttons in this branch.
            if (!TextNormalizer.normalizeForSearch(ChatConfig.ownNick).equals(TextNormalizer.normalizeForSearch(name))) {
                createHeaderText(context, name + " ");

                // Same online rule as the public menu: only 0 means offline and hides the
                // private-chat button.
                boolean offline = connection.checkUserOnline(name.toLowerCase()) == 0;
                if (!offline) {
                    MyButtonOptionsRed button5 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, " Privát írása", new String[]{"2383c6", "1375b9", "ffffff"}, new String[]{"0e5281", "0e5281", "ffffff"}, R.drawable.priv, 0, 20);
                    button5.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v2) {
                            connection.openPrivateChat(name);
                            CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                        }
                    });
                }

                // In this branch the profile button needs no login, unlike the public-line menu,
                // where everything past copy does.
                showProfileItem(context, v, name);

                // Mute and friend actions are added only while logged in.
                if (ChatRoomManager.loggedIn) {
                    if (!ChatRoomManager.mutedNicks.contains(name)) {
                        MyButtonOptionsRed button8 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, " Némítás", new String[3], new String[3], R.drawable.ign, 0, 20);
                        button8.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v2) {
                                // True when myLayer, the search layer, is showing when
                                // the ignore is clicked.
                                boolean fromSearchLayer=((LinearLayout) ((Activity) context).findViewById(R.id.myLayer)).getVisibility()==View.VISIBLE;
                                
                                // Both branches send addignore, fade the menu, and unsubscribe
                                // from an open private chat with the same steps.
                                if(fromSearchLayer){
                                    String command = "m userinfo addignore " + UserSearch.findProfileIdByName(name);
                                    connection.sendCommand(command);

                                    CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);

                                    MyButtonPublicPrivate privateButton = (MyButtonPublicPrivate) connection.findButton(name + "/");
                                    if (privateButton != null) {
                                        // The label needs at least three '/'-separated fields, or
                                        // indexing [2] throws ArrayIndexOutOfBoundsException.
                                        String privateId = privateButton.getLabel().split("/")[2];
                                        int id = CommonUtils.toInt(privateId);
                                        String command2 = "unsub private/" + id;
                                        connection.sendCommand(command2);
                                    }

                                }
                                else{
                                    String command = "m userinfo addignore " + UserSearch.findProfileIdByName(name);
                                    connection.sendCommand(command);

                                    CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);

                                    // Here too the private-chat button is looked up by the name
                                    // followed by '/'.
                                    String privateChatLabel = name + "/";
                                    MyButtonPublicPrivate privateButton = (MyButtonPublicPrivate) connection.findButton(privateChatLabel);
                                    if (privateButton != null) {
                                        String privateId = privateButton.getLabel().split("/")[2];
                                        int id = CommonUtils.toInt(privateId);
                                        String command2 = "unsub private/" + id;
                                        connection.sendCommand(command2);
                                    }
                                }
                            }
                        });
                    } else {
                        MyButtonOptionsRed button8 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, " Némítás feloldása", new String[]{"d22354", "d22354", "ffffff"}, new String[]{"a51e44", "a51e44", "ffffff"}, R.drawable.ign2, 0, 20);
                        button8.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v2) {
                                // Unmuting in the private branch also sends only delignore, using
                                // the profile id.
                                String command2 = "m userinfo delignore " + UserSearch.findProfileIdByName(name);
                                connection.sendCommand(command2);

                                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                            }
                        });
                    }

                    if (!ChatRoomManager.friendNicks.contains(name)) {
                        MyButtonOptionsRed button7 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, " Barátokhoz ad", new String[]{"147622", "10621b", "ffffff"}, new String[]{"103616", "103616", "ffffff"}, R.drawable.friend, 0, 20);
                        button7.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v2) {
                                // Friend add and remove here match the public-line menu, keyed by
                                // the same raw name.
                                String command = "m userinfo addcon " + UserSearch.findProfileIdByName(name);
                                connection.sendCommand(command);

                                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                            }
                        });
                    } else {
                        MyButtonOptionsRed button8 = ChatOptionsMenu.addOptionButtonToRoot(context, 0, v.getId(), 0, " Barát törlése", new String[]{"cd228b", "cd228b", "ffffff"}, new String[]{"8d1860", "8d1860", "ffffff"}, R.drawable.friend2, 0, 20);
                        button8.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v2) {
                                String command2 = "m userinfo delcon " + UserSearch.findProfileIdByName(name);
                                connection.sendCommand(command2);

                                CommonUtils.fadeOut(context, ChatScreen.menuLayer, R.anim.animalpha_out);
                            }
                        });
                    }
                }
            }
        }

        // The layer fades in even when it holds only the copy button or nothing at all.
        CommonUtils.fadeIn(context, ChatScreen.menuLayer, -1);

        // The reset comes last, after the header and every button have taken their stagger delays.
        pendingButtonCount = 0;
    }


    /**
     * The only factory that takes both the target layer and the entry animation from the caller.
     * Its buttons are 45 dp high, against 47 dp in the other two factories.
     */
    private static MyButtonOptionsRed addDelayedOptionButton(final Context context, LinearLayout layer, int x, int y, int radius, String caption, String[] colors, String[] pressedColors, int drawable, int gravity, int captionSize, final int rAnim) {
        // The icon goes through scaleIcon, so this resource must decode to a BitmapDrawable.
        Drawable originalDrawable = context.getResources().getDrawable(drawable);
        Drawable newDrawable = scaleIcon(context, originalDrawable);

        //---------------------------------------------------------
        final MyButtonOptionsRed button = new MyButtonOptionsRed(context, caption, newDrawable, colors[0], colors[1], colors[2], pressedColors[0], pressedColors[1], pressedColors[2], false);
        // Width is 80% of DeviceUtils.getScreenWidth, truncated by the int cast. A 1080 px screen
        // gives 864, and 1079 px gives 863 (863.2 truncated).
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) (DeviceUtils.getScreenWidth(context) * 0.8f), (int) DeviceUtils.dpToPx(45.0f, context));
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(layoutParams);
        // The button starts invisible but keeps its space in the layout, so the list does not
        // shift when the delayed fade-in reveals it.
        button.setVisibility(View.INVISIBLE);
        button.setCaptionSize(captionSize);
        layer.addView(button);
        // Incrementing before the post makes the n-th view wait n × 50 ms. With two buttons
        // already added, this one waits 150 ms.
        pendingButtonCount++;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.fadeIn(context, button, rAnim);
            }
        }, pendingButtonCount * 50);

        return button;
    }

    // used by photo menu
    private static MyButtonOptionsRed addOptionButtonToLayout(final Context context, LinearLayout layer, int x, int y, int radius, String caption, String[] colors, String[] pressedColors, int drawable, int gravity, int captionSize) {
        // Same steps as addDelayedOptionButton, but the entry animation is fixed to
        // R.anim.enteranim and the height is 47 dp. The caller still chooses the layer.
        Drawable originalDrawable = context.getResources().getDrawable(drawable);
        Drawable newDrawable = scaleIcon(context, originalDrawable);

        //---------------------------------------------------------
        final MyButtonOptionsRed button = new MyButtonOptionsRed(context, caption, newDrawable, colors[0], colors[1], colors[2], pressedColors[0], pressedColors[1], pressedColors[2], false);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) (DeviceUtils.getScreenWidth(context) * 0.8f), (int) DeviceUtils.dpToPx(47.0f, context));
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(layoutParams);
        button.setVisibility(View.INVISIBLE);
        button.setCaptionSize(captionSize);
        // The button goes into the caller's layer, which is how the user-pictures screen gets its
        // own menu.
        layer.addView(button);
        pendingButtonCount++;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.fadeIn(context, button, R.anim.enteranim);
            }
        }, pendingButtonCount * 50);

        return button;
    }

    //------------------------------------------------------

    private static MyButtonOptionsRed addOptionButtonToRoot(final Context context, int x, int y, int radius, String caption, String[] colors, String[] pressedColors, int drawable, int gravity, int captionSize) {
        // Same as addOptionButtonToLayout, but the layer is always ChatScreen.menuLayer. Callers
        // must have cleared and will fade in that layer.
        Drawable originalDrawable = context.getResources().getDrawable(drawable);
        Drawable newDrawable = scaleIcon(context, originalDrawable);

        //---------------------------------------------------------
        final MyButtonOptionsRed button = new MyButtonOptionsRed(context, caption, newDrawable, colors[0], colors[1], colors[2], pressedColors[0], pressedColors[1], pressedColors[2], false);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) (DeviceUtils.getScreenWidth(context) * 0.8f), (int) DeviceUtils.dpToPx(47.0f, context));
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(layoutParams);
        button.setVisibility(View.INVISIBLE);
        button.setCaptionSize(captionSize);
        // Added to ChatScreen.menuLayer whatever menu the caller is building.
        ChatScreen.menuLayer.addView(button);
        pendingButtonCount++;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.fadeIn(context, button, R.anim.enteranim);
            }
        }, pendingButtonCount * 50);

        return button;
    }

    /**
     * Adds a bold 22 sp header line with the given text to ChatScreen.menuLayer. It takes a
     * stagger slot like a button.
     */
    private static TextView createHeaderText(final Context context, String s) {
        final TextView text = new TextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) (DeviceUtils.getScreenWidth(context) * 0.8f), (int) DeviceUtils.dpToPx(45.0f, context));
        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        text.setLayoutParams(layoutParams);
        // GONE, unlike the buttons' INVISIBLE, so the header takes no space until its fade-in
        // makes it visible.
        text.setVisibility(View.GONE);
        text.setText(s);
        text.setTextColor(context.getResources().getColor(R.color.white));
        text.setTextSize(22);
        text.setTypeface(null, Typeface.BOLD);
        ChatScreen.menuLayer.addView(text);
        // The delay is the counter itself, not ×50. After the copy button the counter is 2, so the
        // header slides in after 2 ms.
        pendingButtonCount++;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.fadeIn(context, text, R.anim.slide_left_in);
            }
        }, pendingButtonCount);

        return text;
    }

    /**
     * Resizes the icon to a fixed 34 × 34 pixels, whatever the screen density, with filtering off.
     * A drawable that is not a BitmapDrawable makes the cast throw ClassCastException.
     */
    private static Drawable scaleIcon(Context context, Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, 34, 34, false);
        return (new BitmapDrawable(context.getResources(), bitmapResized));
    }
}
