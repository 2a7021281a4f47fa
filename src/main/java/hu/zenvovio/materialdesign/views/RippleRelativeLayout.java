/*
 * Gives a RelativeLayout a touch ripple: it takes every touch away from its children and draws a
 * growing circle and a light overlay from the touch point. It calls its own click listener 300 ms
 * after release unless the gesture was cancelled or moved. onTouchEvent only changes state flags.
 * onDraw recomputes maxRadius and, while touchX is set, calls drawRipple and invalidates again, so
 * the animation advances one step per frame until the delayed reset clears touchX.
 */
package hu.zenvovio.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class RippleRelativeLayout extends RelativeLayout {
	/**
	 * These speeds are radius steps in px per frame and are recomputed from maxRadius on every
	 * accepted press.
	 */
	private float pressSpeed=8f;
	private float releaseSpeed=100f;
	private float idleSpeed=100f;
	
	private Integer rippleColorPressed = Color.parseColor("#12ffffff");
	private Integer rippleColor = Color.parseColor("#12ffffff");
	
	private float downX=-1;
	private float downY=-1;
	private float touchX=-1;
	private float touchY=-1;
	private float radius=-1;
	private int maxRadius;
	private boolean ready=true;
	private boolean pressed;
	private boolean cancelled;
	private boolean interactive=true;
	private int rippleAlpha;
	private boolean released;
	private int fadeAlpha;
	private boolean fading;
	private Paint paint;
	
	private OnClickListener clickListener;

	/**
	 * The colour attribute is tried first as a resource reference, then as a literal integer, and
	 * otherwise the default colour is kept.
	 */
	protected void setup(AttributeSet attrSet)
	{
		paint=new Paint();
		int colorId = attrSet.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "rippleColorPressed", -1);
		
		if (colorId != -1)
		{
			setRippleColorPressed(this.getResources().getColor(colorId));
		}
		else
		{
			int color = attrSet.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "rippleColorPressed", -1);
			if (color != -1)
			{
				setRippleColorPressed(color);
			}
			else
				setRippleColorPressed(rippleColor);
		}
	}
	
	public RippleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(attrs);
	}
	
	public RippleRelativeLayout(Context context) {
		super(context);
		paint=new Paint();
	}

	public void setRippleColorPressed(int color)
	{
		rippleColorPressed=color;
	}

	 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
				
		invalidate();
		
		if (this.isEnabled())

		{
		if (event.getAction()==MotionEvent.ACTION_DOWN)
		{
			if (ready)
			if (interactive)
			{
				   radius=120;
				   // Integer division, so a 600 px maxRadius gives steps of 5 while pressed, 25
				   // after release and 8 when idle; maxRadius comes from the most recent onDraw.
				   pressSpeed=maxRadius/6/20;
				   releaseSpeed=maxRadius/6/4;
				   idleSpeed=maxRadius/6/12;
				   
					touchX=event.getX();
					touchY=event.getY();
					
				   // A new ripple origin is only taken when none is in progress; the delayed reset
				   // puts downX back to -1.
				   if (downX==-1)
				   {
					   downX=touchX;
					   downY=touchY;
					   
					   pressed=true;
					   cancelled=false;
					   fading=false;
					   ready=true;
					   rippleAlpha=0;
					   released=false;
				   }

			}
		}
		else if (event.getAction()==MotionEvent.ACTION_MOVE)
		{
			if (interactive)
            if (Math.abs(downX-event.getX())>5 || Math.abs(downY-event.getY())>5) //moved
            {
				pressed=false;           	   
				cancelled=true;
				fadeAlpha=15;
				fading=true;
            }					
		}
			 
		// A cancel (a parent such as the scroll view took the gesture) fades and resets the same
		// way, without the click.
		else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
		{
			if (interactive)
			{
				// Blocking further touches until the delayed reset stops a second tap from
				// restarting the ripple or queuing a second click.
				interactive = false;
				if (event.getAction()==MotionEvent.ACTION_CANCEL) cancelled=true;
				released=true;
				fading=true;
				
				fadeAlpha=15;
				rippleAlpha=15;
				
				int delay=300;
						
				final View view=this;
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					
			            @Override
			            public void run() {
							if (!(clickListener == null) && cancelled==false)
							{
								clickListener.onClick(view);
							}

							// Setting touchX back to -1 is what stops onDraw from requesting more
							// frames.
							touchX=-1;
							touchY=-1;
							downX=-1;
							downY=-1;
							pressed=false;
							cancelled=false;
							fading=false;
							ready=true;		
							interactive=true;
			            }
			        }, delay);
			}
		}
		}
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
	    // Always intercepting means child views never receive touches; every gesture is handled by
	    // onTouchEvent here.
	    return true;
	}

	/**
	 * Each call advances one frame. The white overlay alpha rises by one up to 15 while held and
	 * falls by one to 0 after release or cancel. Once fading, the circle loses one alpha step per
	 * frame. The radius grows by the speed for the current state and is capped at maxRadius.
	 */
	public void drawRipple(Canvas canvas)
	{
		if (!cancelled)
		{
		if (!released)
		{
			rippleAlpha++;
			if (rippleAlpha>15) rippleAlpha=15;
		}
		}
		
		if (cancelled || released)
		{
			rippleAlpha--;
			if (rippleAlpha<0) rippleAlpha=0;
		}
		
		canvas.drawARGB(rippleAlpha,255,255,255);
			
		if (cancelled && radius<maxRadius)
		{
			paint.setColor(rippleColorPressed);
			if (fading)
			{
				fadeAlpha--;
				if (fadeAlpha<0) fadeAlpha=0;
				paint.setAlpha(fadeAlpha);
			}
			canvas.drawCircle(downX, downY, radius, paint);
		}
		else if (cancelled && radius>=maxRadius)
		{
			paint.setColor(rippleColorPressed);
			if (fading)
			{	
				fadeAlpha--;
				if (fadeAlpha<0) fadeAlpha=0;
				paint.setAlpha(fadeAlpha);
			}
			canvas.drawCircle(downX, downY, radius, paint);
		}
		else if (!cancelled)
		{
			paint.setColor(rippleColorPressed);
			if (fading)
			{
				fadeAlpha--;
				if (fadeAlpha<0) fadeAlpha=0;
				paint.setAlpha(fadeAlpha);
			}
			canvas.drawCircle(downX, downY, radius, paint);
		}
		
		if (released) radius=radius+releaseSpeed;
		else if (pressed) radius=radius+pressSpeed;
		else if (cancelled) radius=radius+releaseSpeed;
		else radius=radius+idleSpeed;
		
		if (radius>=maxRadius) radius=maxRadius;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		// The larger side of the view bounds the ripple radius.
		maxRadius=width>height?width:height;
		
		if (touchX!=-1)
		{
			canvas.drawARGB(0,255,255,255);	
		    drawRipple(canvas);
		    // Invalidating from inside onDraw keeps frames coming for as long as a touch is
		    // active.
		    invalidate();
		}
	}
	
	/**
	 * Stored instead of being passed to View, so clicks are only delivered by the delayed runnable
	 * in onTouchEvent.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		clickListener=listener;
	}


}
