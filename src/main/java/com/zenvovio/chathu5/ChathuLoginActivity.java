/*
 * Runs the login screen. onCreate applies the theme, runs AppSetup, loads the version and may
 * prompt for a rating. After 400 ms it animates the logo and version in, and it fills the fields
 * from Prefs. On a login tap with a network connection, the logo slides out. Once that animation's
 * duration has passed, the credentials go to ChatConfig and Prefs, ChathuStartActivity starts and
 * this screen finishes. The first time, and until the user accepts, a dialog that cannot be
 * cancelled requires them to accept the terms or leave the app.
 */
package com.zenvovio.chathu5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFloat;
import com.zenvovio.chathu5.anim.Animations;
import com.zenvovio.chathu5.chat.ChatConfig;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.setup.AppSetup;
import com.zenvovio.chathu5.util.DeviceUtils;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.Prefs;
import com.zenvovio.chathu5.version.AppVersion;
import com.zenvovio.chathu5.items.customviews.HexagonImageView;

import hu.zenvovio.materialdesign.views.RippleRelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ChathuLoginActivity extends Activity {

    /**
     * Set to the current instance in onCreate and read by the listeners, the delayed runnables and
     * the dialog callbacks; being static, it holds the latest instance created.
     */
    public static Context context;
    private ButtonFloat loginButton;
    private EditText userField, passField;
    private FrameLayout mainLayout;
    private Intent chatIntent;
    /**
     * Static, so every instance posts to the same handler; it defers the login step until the
     * slide-out animation has run.
     */
    final static Handler delayHandler = new Handler();

    /**
     * Uses loginButton, so it must only run after that field has been looked up; onCreate calls it
     * after the findViewById for ButtonLogin. The button gets the theme colour scaled by 1.2.
     */
    private void applyThemeBackground() {
        int themeColor = CommonUtils.getThemeColor();
        mainLayout = (FrameLayout) findViewById(R.id.LinearLayoutMain);
        CommonUtils.setViewBackground(mainLayout, themeColor, 25);
        loginButton.setBackgroundColor(CommonUtils.darkenColor(themeColor,1.2f));
    }

    final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView, so this check
        // must stay above it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        context = this;
        Animations.loadAll(this);
        if (CommonUtils.isAtLeastLollipop()) {
            int themeColor = CommonUtils.darkenColor(CommonUtils.getThemeColor(), 0.9f);
            CommonUtils.setStatusBarColor(context, themeColor);
        }
        // start intent
        chatIntent = new Intent(context, ChathuStartActivity.class);
        AppSetup.setup(this);
        // reload version
        AppVersion.load(context); // update program version
        RatePrompt.maybePromptRating(context);
        ((TextView) findViewById(R.id.TextViewVersion)).setTextSize(60.0f);

        final TextView loginSignView = (TextView) findViewById(R.id.TextViewLoginsign);
        loginSignView.setVisibility(View.INVISIBLE);

        // init views
        final HexagonImageView logoView = (HexagonImageView) findViewById(R.id.imageViewLogo);
        logoView.setImageResource(R.drawable.icon);
        logoView.setBackgroundResource(0);
        final RippleRelativeLayout parentLayout = (RippleRelativeLayout) findViewById(R.id.RippleSideAll);
        parentLayout.setRippleColorPressed(Color.parseColor("#3344ffff"));

        // set logo size from screen size
        int width = DeviceUtils.getScreenWidth(this)/4;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
        params.gravity = Gravity.CENTER;
        params.bottomMargin = params.width/3;
        logoView.setLayoutParams(params);




        ImageView logoView1 = (ImageView) findViewById(R.id.imageView1);
        TextView versionView = (TextView) findViewById(R.id.TextViewVersion);
        versionView.setText(AppVersion.versionPrefix);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER;
        params2.topMargin = width/3;
        versionView.setLayoutParams(params2);
        // All three views start hidden and are brought in by the delayed animations below.
        logoView.setVisibility(View.INVISIBLE);
        versionView.setVisibility(View.INVISIBLE);
        logoView1.setVisibility(View.INVISIBLE);

        // The 400 ms delay lets the layout settle before the 1800 ms entrance animations.
        // setFillAfter keeps each view at the animation's end state afterwards.
        CommonUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation logoAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_to_top);
                logoAnim.setDuration(1800);
                logoAnim.setFillAfter(true);
                logoView.startAnimation(logoAnim);
                Animation versionAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_to_top);
                versionAnim.setDuration(1800);
                versionAnim.setFillAfter(true);
                versionView.startAnimation(versionAnim);
                Animation imageAnim = AnimationUtils.loadAnimation(context, R.anim.animalpha_in);
                imageAnim.setDuration(1800);
                imageAnim.setFillAfter(true);
                logoView1.bringToFront();
                logoView1.startAnimation(imageAnim);
            }
        }, 400);


        loginButton = (ButtonFloat) findViewById(R.id.ButtonLogin);
            userField = (EditText) findViewById(R.id.EditTextUser);
            passField = (EditText) findViewById(R.id.EditTextPass);
            userField.setSingleLine(true);
            passField.setSingleLine(true);
            passField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The last saved username is filled in, or an empty field if none has been saved yet.
            userField.setText(Prefs.getString2("username",""));
            // apply theme
        applyThemeBackground();
        userField.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key down hides the keyboard for both fields. Returning false lets the
                // default key handling still run.
                if (event !=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // hide both
                    hideKeyboard(userField);
                    hideKeyboard(passField);
                }
                // Checked on every key event, key up included. Typing exactly "newnick" clears the
                // field and reveals ButtonRegNick, which onCreate otherwise leaves invisible.
                if(userField.getText().toString().equals("newnick")) {
                    findViewById(R.id.ButtonRegNick).setVisibility(View.VISIBLE);
                    userField.setText("");
                    hideKeyboard(userField);
                    hideKeyboard(passField);
                }
                return false;
            }

        });
        passField.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // hide both
                    hideKeyboard(userField);
                    hideKeyboard(passField);
                }
                return false;
            }



        });
        // check save pass
        if (Prefs.getInt2("save_pass", 1) == 1)
            passField.setText(Prefs.getString2("pass",""));
        else
            passField.setText("");
            // icons
        loginButton.setDrawableIcon(getResources().getDrawable(R.drawable.ico_login));

            // login action
            loginButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check Network avail
                    if (CommonUtils.isNetworkAvailable(context)) {
                        ChatScreen.menuIcon = null; // reset menuIcon

                        // slide out logo and version
                        Animation logoAnim = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
                        logoAnim.setDuration(300);
                        logoAnim.setFillAfter(true);
                        logoView.startAnimation(logoAnim);

                        Animation versionAnim = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
                        versionAnim.setDuration(300);
                        versionAnim.setFillAfter(true);
                        versionView.startAnimation(versionAnim);

                        // Waits for the logo animation's duration, 300 ms, so the slide-out can
                        // finish before the next activity starts.
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The chat name is URL-encoded, so a username such as "a b"
                                // becomes "a+b", while Prefs keeps the raw text. UTF-8 is always
                                // available, so the empty catch does not run in practice.
                                try {
                                    // enc username to URL
                                    ChatConfig.setChatName(URLEncoder.encode(userField.getText().toString(), "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                }
                                // save pass
                                if(Prefs.getInt2("save_pass", 1) == 1) {
                                    Prefs.putString("pass",passField.getText().toString());
                                }
                                Prefs.putString("username",userField.getText().toString());
                                CommonUtils.showLayoutToast(context, "Felhaszn\u00e1l\u00f3n\u00e9v elmentve!", R.layout.mytoastgreen);

                                // hide keyboard
                                hideKeyboard(userField);
                                hideKeyboard(passField);
                                // set pass
                                ChatConfig.setPassword(passField.getText().toString());
                                Prefs.saveString("kileptel", "", context); // save state to none
                                // start activity
                                startActivity(chatIntent);
                                // Finishing removes the login screen from the back stack, so Back
                                // from the chat does not return here.
                                finish();
                            }
                        }, logoAnim.getDuration());
                    } else {
                        CommonUtils.showAlertDialog("Figyelem!", "Nincs NET el\u00e9r\u00e9s!", context);
                    }
                }
            });
        // hide new nick button
        findViewById(R.id.ButtonRegNick).setVisibility(View.INVISIBLE);
        // check prefs
        if (!Prefs.getString2("figyelem","").equals("elfogadva")) {
            AlertDialog.Builder builder;
            // The constructor that takes a theme needs API 11, so older versions fall back to the
            // default dialog style.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                builder = new AlertDialog.Builder(context);
            else
                builder = new AlertDialog.Builder(context, R.style.AnimatedDialogLR);
            builder.setCancelable(false);
            builder.setIcon(R.drawable.warning).setTitle("Figyelem!").setMessage("Mindenki a saj\u00e1t felel\u0151ss\u00e9g\u00e9re haszn\u00e1lja ezt az alkalmaz\u00e1st. Ez egy hobby project. Az alkalmaz\u00e1s futtat\u00e1s\u00e1val hozz\u00e1j\u00e1rulsz ahhoz, hogy anonim adatokat \u00e9s hibajelent\u00e9seket k\u00fcldj\u00f6n az alkalmaz\u00e1s a fejleszt\u0151nek. Ez azt a c\u00e9lt szolg\u00e1lja, hogy min\u00e9l jobb alkalmaz\u00e1s k\u00e9sz\u00fclhessen. Az elfogad\u00e1s ut\u00e1n ez az \u00fczenet t\u00f6bbet nem jelenik meg.")
                    .setPositiveButton("Igen, elfogadom", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Prefs.putString("figyelem", "elfogadva");
                        }
                    }).setNegativeButton("Nem, kil\u00e9pek", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((Activity) context).finish();
                        }
                    }).show();
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Uses the field's window token to find the window. HIDE_NOT_ALWAYS leaves the keyboard open
     * if the user opened it explicitly.
     */
    private void hideKeyboard(EditText e) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(e.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
