/*
 * Holds shared Animation objects inflated from XML animation resources in static fields. Every
 * field is null until loadAll is called with a Context, so callers must run loadAll before
 * starting any of these animations on a view.
 */
package com.zenvovio.chathu5.anim;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zenvovio.chathu5.R;

public class Animations {

    public static Animation alphaIn;
    public static Animation slideLeftIn;
    public static Animation slideLeftIn90;
    public static Animation slideRightIn;
    public static Animation topToBottom;
    public static Animation topToBottomRoomBtn;
    public static Animation bottomToTop;
    public static Animation bottomToTopDialog;

    /**
     * Each call inflates a fresh Animation for all eight fields and replaces whatever instances
     * were stored before.
     */
    public static void loadAll(Context context) {
        topToBottomRoomBtn = AnimationUtils.loadAnimation(context, R.anim.top_to_bottom_room_btn);
        bottomToTopDialog = AnimationUtils.loadAnimation(context, R.anim.bottom_to_top_dialog);

        topToBottom = AnimationUtils.loadAnimation(context, R.anim.top_to_bottom);
        bottomToTop = AnimationUtils.loadAnimation(context, R.anim.bottom_to_top);

        slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
        slideLeftIn90 = AnimationUtils.loadAnimation(context, R.anim.slide_left_in90);

        alphaIn = AnimationUtils.loadAnimation(context, R.anim.animalpha_in);
        slideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
    }

}
