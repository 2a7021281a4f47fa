/*
 * Shows an information screen with the app version, build details and a change list, and closes
 * when the OK button is pressed. onCreate sets the layout, colours it with the theme through
 * applyTheme, and starts loading an interstitial ad that is shown as soon as it arrives. It then
 * draws the header text with a gradient and fills the help view with HTML built from the version
 * fields. The lifecycle overrides only pass through to the superclass.
 */
package com.zenvovio.chathu5;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zenvovio.chathu5.version.AppVersion;
import com.zenvovio.chathu5.util.CommonUtils;

public class ChathuInformationsActivity extends Activity {

    private Button okButton;
    private TextView helpText;
    private LinearLayout mainLayout;
    /**
     * Needs the layout already set, because it looks up LinearLayoutMain. The theme colour becomes
     * the background, together with the value 25 passed on to setViewBackground. From Lollipop on,
     * the status bar gets the same colour darkened by the factor 0.9.
     */
    private void applyTheme() {
        int themeColor = CommonUtils.getThemeColor();
        mainLayout = (LinearLayout) findViewById(R.id.LinearLayoutMain);
        CommonUtils.setViewBackground(mainLayout, themeColor, 25);
        if (CommonUtils.isAtLeastLollipop()) {
            CommonUtils.setStatusBarColor(this, CommonUtils.darkenColor(themeColor, 0.9f));
        }
    }
    /**
     * These lifecycle overrides add nothing beyond the superclass behaviour.
     */
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onStop(){
        super.onStop();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        applyTheme();
        // add admob ad, interstitial
        final InterstitialAd interstitial;
        // The ad is shown from onAdLoaded, so it appears whenever loading finishes, even if the
        // user is already reading the text.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitial.show();
            }
        });

        // init
        okButton = (Button) findViewById(R.id.ButtonOk);
        helpText = (TextView) findViewById(R.id.TextViewHelp);
        // shader text
        TextView headerView = (TextView) findViewById(R.id.TextViewHeader);
        // The gradient runs from white to a near-white grey, with 160 passed through to
        // createGradient. Setting it as the paint's shader makes every glyph of the header use it
        // instead of the plain text colour.
        Shader textShader = CommonUtils.createGradient(Color.parseColor("#ffffff"),Color.parseColor("#efefef"), 160);
        headerView.getPaint().setShader(textShader);

        // The version prefix, build number and release date are read from AppVersion's static
        // fields when the screen is built. Lines are separated with newline characters, which are
        // turned into HTML breaks below.
        String text = "Verzi\u00f3: <b>" + AppVersion.versionPrefix + "</b> ("+AppVersion.buildNumber+") "+" ("+AppVersion.releaseDate+") | chat.hu enged\u00e9ly\u00e9vel\n"+
        "- BUG-ok, stb <a href=\"mailto:feedback@mail.example\">feedback@mail.example</a>\n" +
        "\n- Kompatibilitas android 5.0.x-el es 5.1-el is (tesztkeszulek Nexus6)\n" +
        "- teljesen uj GUI feluletek, animaciok\n" +
        "- oldalmenuk, baloldali slidingmenu, opciok\n" +
        "- thumb feltoltese kozvetlen mobilrol\n" +
        "- kepfeltoltes kozvetlen galeriaba\n" +
        "- FB style galeria, es linkeles\n" +
        "- uj viewpageres user galeria\n" +
        "- uj service kezeles, foreground service, tobb napig kepes mukodni\n" +
        "- userfotok mentese, belinkelt fotok mentese\n" +
        "- landscape es portrait mod kulonvalasztasa\n" +
        "- userlista es roomlista allo modban (jobboldali slider)\n" +
        "- kod refaktoralas, elemzes, gyorsitas, memoria menedzsment\n" +
        "- uj tipusu megszakadt a net/van ujra net es automatikus visszakapcsolodas\n" +
        "- nagyithato belinkelt es user kepek, galeria\n" +
        "- javitott kepmegosztas, es cameraActivity \n"+
        "- deprikalt funkciok, ugy mint GPS, Weather, es hangfelolvasas\n" +
        "- deprikalt webservice (ki van mobilrol)\n" +
        "- deprikalt uj verzio elerheto weblaprol (Play-ben egyszerubb kesobb)\n" +
                "- csunya szavak szurese\n" +
                "- minimum android verzio 4.0\n\n" +
        "project started 2010.05.10 created by Alex \n";


        // Html.fromHtml treats a plain newline as ordinary whitespace, so without the replace with
        // br the whole list would run together as one paragraph.
        helpText.setText(Html.fromHtml(text.replace("\n", "<br>")));
        // Without LinkMovementMethod the mailto anchor would look like a link but would not react
        // to taps.
        helpText.setMovementMethod(LinkMovementMethod.getInstance());
        helpText.setLinkTextColor(Color.parseColor("#0385fe"));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity returns the user to whatever screen is below it in the back
                // stack.
                ChathuInformationsActivity.this.finish();
            }
        });



    }



    @Override
    public void onDestroy(){

        super.onDestroy();

    }
}
