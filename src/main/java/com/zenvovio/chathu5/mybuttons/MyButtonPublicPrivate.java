/*
 * Draws a tab-style button whose fill, caption and centred number badge depend on flags set from
 * outside: a selected flag, a pressed flag driven by its own touch listener, a room flag, and
 * either a private count or a line count. Each onDraw first paints the gradient in drawBackground,
 * which also stores the chosen colours in buttonColors. Only after that does it pick a contrast
 * text colour from buttonColors[0], so that order must hold. Rooms show the line-count badge;
 * other buttons show the private count, where -1 and -2 draw fixed symbols instead of a number.
 * After the first real draw the button resizes itself once to its caption width.
 */
package com.zenvovio.chathu5.mybuttons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zenvovio.chathu5.AppStyles;
import com.zenvovio.chathu5.chat.ChatConfig;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.DeviceUtils;

public class MyButtonPublicPrivate extends Button {
	
	private String captionText="";
	private float textSizeValue=13f; 
	private int textColor=Color.BLACK;
	private int highlightColor=Color.WHITE;
	private int badgeTextColor=Color.WHITE;
	/**
	 * Set true on ACTION_DOWN and false on ACTION_UP or ACTION_CANCEL by the touch listener; when
	 * true it overrides every other background colour with a flat cyan fill.
	 */
	private boolean pressed=false;
	/**
	 * Public and read on each draw; the owner must call refresh after changing it, since assigning
	 * the field schedules no redraw.
	 */
	public boolean selected=false;
	/**
	 * Switches onDraw between the private-count badge (false) and the line-count badge (true).
	 */
	private boolean room=false;
	public boolean useAltLayout = false;
	
	/**
	 * These layout values are recomputed at the start of every onDraw, so assigning them anywhere
	 * else has no lasting effect.
	 */
	private int textSize;
	private int numberTextSize;
	private int captionY;
	private int numberY;
	private int privateCountWidth;
	private int lineCountWidth;
	private int badgeTop;
	private int badgeHeight;
	private int badgeCornerRadius;
	
	private String label = "";
	
	private int defaultColor;
	private int[] buttonColors;
	private float buttonCornerRadius=12;
	
	/**
	 * 0 shows no badge, a positive value shows that number, -1 draws a red X badge and -2 a yellow
	 * ! badge; other negative values get the default background and no badge.
	 */
	private int privateCount=0;
	private int lineCount=0;
	
	private Context context;
	
	private Paint paint= new Paint();
	private Rect textBounds = new Rect();
	
	/**
	 * The dp size is converted to pixels and truncated to a whole pixel, so 13 dp at density 2.0
	 * becomes 26 px; the caption stays empty until setCaptionText is called.
	 */
	public MyButtonPublicPrivate(Context context, int textSizeDp) {
		super(context);	
		this.context=context;
        this.textSizeValue = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,textSizeDp, getResources().getDisplayMetrics()));
        
        setupTouchListener();	
	}
        
    public MyButtonPublicPrivate(Context context, AttributeSet attrs)
    {
         super(context, attrs);
         this.context=context;
         
         // Index 0 of the styleable array is read as the caption and index 1 as an integer text
         // size in dp, defaulting to 14; a missing caption becomes empty so later measureText and
         // equals calls get a string.
         TypedArray a=getContext().obtainStyledAttributes(attrs, AppStyles.StyleableAttrs.myButtonStyle);
         captionText=a.getString(0);
         if (captionText==null) captionText="";
         textSizeValue=a.getInteger(1,14);
         a.recycle();
        
         useAltLayout=true;
         // Unlike the other constructor this keeps the fractional pixel value, though onDraw
         // truncates it again when it sets textSize.
         this.textSizeValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,textSizeValue, getResources().getDisplayMetrics());
         setupTouchListener();
    }
    
	public void setRoom(boolean isroom)
	{
		room = isroom;
	}
	
	public boolean isRoom()
	{
		return room;
	}
	
	public void setTouched(boolean touched)
	{
		pressed=touched;
		refresh();
	}
		
	public void setCaptionText(String text)
	{
		captionText=text;
	}

	/**
	 * Only read when the room flag is set; invalidate schedules a redraw so the badge changes on
	 * the next frame.
	 */
	public void setLineCount(int _lineCount)
	{
		lineCount=_lineCount;
		invalidate();
		refreshDrawableState();
	}
	
	/**
	 * Overrides TextView's line count, so callers get the stored badge value rather than the
	 * number of laid-out text lines.
	 */
	@Override
	public int getLineCount()
	{
		return lineCount;
	}
	
	public void setPrivateCount(int _count)
	{
		privateCount=_count;
		invalidate();
		refreshDrawableState();
	}
	
	public int getPrivateCount()
	{
		return privateCount;
	}
	
	public String getCaptionText()
	{
		return captionText;
	}
	
	/**
	 * Returning false lets normal Button click handling still see every event; the listener only
	 * mirrors down and up/cancel into the pressed flag, and moves leave it unchanged.
	 */
	private void setupTouchListener()
	{
		this.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
			    if (event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_UP)
			    {
			           setTouched(false);
			    }
			    if (event.getAction()==MotionEvent.ACTION_DOWN)
			    {
			           setTouched(true);
			    }
				return false;
			}
			});	
	}
	
	/**
	 * Sizes the button to the caption's measured pixel width plus 25 px and a fixed 180 px height,
	 * matching the 180 px background; it uses the paint's current text size, so it must run after
	 * onDraw has set it.
	 */
	private void updateSize()
	{
		paint.getTextBounds(captionText, 0, captionText.length(), textBounds);
		setWidth(textBounds.width()+25);
		setHeight(180);
	}
		
	public void refresh()
	{
		invalidate();
		refreshDrawableState();
	}
	
	/**
	 * Later checks override earlier ones: count colours first, then the selected and
	 * special-caption cases, and finally pressed, which wins over everything. For example, a
	 * selected non-room button with privateCount 3 ends up with the selected theme gradient, not
	 * green.
	 */
	private void drawBackground(Canvas canvas)
	{
		int theme = CommonUtils.getThemeColor();
		defaultColor=CommonUtils.darkenColor(theme,0.85f);
		int[] colors=new int[]{defaultColor,defaultColor};
		
		if (privateCount>0)
		{
			// Room buttons keep the default colour for a positive count, since their badge shows
			// lineCount instead.
			if (room) colors=new int[]{defaultColor,defaultColor};
			else colors=new int[]{Color.GREEN,Color.parseColor("#00aa00")};//green
		}
		if (privateCount==-1)
		{
			colors=new int[]{Color.RED,Color.parseColor("#aa0000")};
		}
		if (privateCount==-2)
		{
			colors=new int[]{Color.parseColor("#ffff00"),Color.parseColor("#eeaa00")};
		}
	
		// A button captioned with this exact literal has its own pink selected gradient and stays
		// plain when unselected, discarding any count colour chosen above.
		if (selected && !captionText.equals("Napl\u00f3"))
		{
			colors=new int[]{CommonUtils.darkenColor(theme,1.35f),Color.parseColor("#092862")};
		}
		else if (selected && captionText.equals("Napl\u00f3"))
		{
			colors=new int[]{Color.parseColor("#ff0066"),Color.parseColor("#ff0090")};	
		}
		else if (!selected && captionText.equals("Napl\u00f3"))
		{
			colors=new int[]{defaultColor,defaultColor};	
		}
	
		if (pressed) colors=new int[]{Color.parseColor("#00eeee"),Color.parseColor("#00eeee")};
		
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		// The eight values are x/y radius pairs for top-left, top-right, bottom-right and
		// bottom-left, so only the top-right corner is rounded.
		gd.setCornerRadii(new float[] { 0, 0, buttonCornerRadius, buttonCornerRadius, 0, 0, 0, 0});
		// Kept for onDraw, which derives the text colour from the first stop of the gradient just
		// drawn.
		buttonColors=colors;
		// The height is fixed at 180 px whatever the view's actual height is.
		gd.setSize(getWidth(), 180);
		gd.setBounds(0, 0, getWidth(), 180);
		int color = Color.parseColor("#111111");
		gd.setStroke(1, color);
		gd.draw(canvas);
	}
	
	/**
	 * Fills a rounded gradient rectangle with its top-left corner at (l, t) and a size of width by
	 * height, using a 2 px white outline and the given 0–255 alpha.
	 */
	private void drawBadge(Paint paint, Canvas canvas,  int[] badgeColors, int cornerRadius, int width,int height, int l,int t, int alpha)
	{
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, badgeColors);
		gd.setCornerRadius(cornerRadius);
		gd.setSize(width, height);
		gd.setAlpha(alpha);
			      	
		int l2=l+width;
		int t2=t+height;
		gd.setBounds(l, t, l2, t2);		
			      	
		int color = Color.parseColor("#ffffff");
		gd.setStroke(2, color);
		gd.setGradientRadius(140);
		gd.setGradientCenter(0, 0);
		gd.draw(canvas);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Nothing custom is drawn in the layout editor preview.
		if (!isInEditMode())
		{
			drawBackground(canvas);
			
			textSize=(int)(textSizeValue);
			numberTextSize=(int)(textSizeValue+3);
			captionY=(int)DeviceUtils.dpToPx(17, context);
			numberY=(int)DeviceUtils.dpToPx(36, context);
			// Badge widths are twice the number's measured width; if "12" measures 20 px, the
			// badge is 40 px wide and starts at getWidth()/2 - 20, so it is centred.
			privateCountWidth=(int)(paint.measureText(""+privateCount)*2);
			lineCountWidth=(int)(paint.measureText(""+lineCount)*2);
			badgeTop=(int)DeviceUtils.dpToPx(20, context);
			badgeHeight=30;
			badgeCornerRadius=4;
			
			// Tablet mode only moves the caption, number and badge further down; the size values
			// it assigns equal those set just above.
			if (ChatScreen.tabletMode)
			{
				textSize=(int)(textSizeValue);
				numberTextSize=(int)(textSizeValue+3);
				captionY=(int)DeviceUtils.dpToPx(19, context);
				numberY=(int)DeviceUtils.dpToPx(43, context);
				privateCountWidth=(int)(paint.measureText(""+privateCount)*2);
				lineCountWidth=(int)(paint.measureText(""+lineCount)*2);
				badgeTop=(int)DeviceUtils.dpToPx(22, context);
				badgeHeight=30;
				badgeCornerRadius=4;
			}
			
			paint.setAntiAlias(true);
			
			if (!isRoom())
			{
				textColor=CommonUtils.getContrastColor(buttonColors[0]);
				
				if (selected) textColor=Color.WHITE;
				// A button with any non-zero count draws its caption in the highlight colour;
				// being selected or pressed also forces it.
				if (privateCount==0) paint.setColor(textColor);
				else paint.setColor(highlightColor);
				if (selected) paint.setColor(highlightColor);
				if (pressed) paint.setColor(highlightColor);
				paint.setTextSize(textSize);
				if (!useAltLayout) canvas.drawText(captionText, (getWidth()-2)/2-paint.measureText(captionText)/2, captionY, paint);
				else canvas.drawText(captionText, (getWidth()-2)/2-paint.measureText(captionText)/2, captionY, paint);
				
				paint.getTextBounds(""+privateCount, 0, (""+privateCount).length(), textBounds);
				// The fixed 30 px badge height is replaced by fifteen times the count's text
				// height, so a 9 px tall digit gives a 135 px badge.
				badgeHeight=textBounds.height()*15;
				
				if (privateCount>0)
				{
					int[] badgeColors=new int[]{Color.parseColor("#0beccf"),Color.parseColor("#ec0b0b")};
					// Alpha 150 of 255 keeps the badge partly see-through over the background.
					drawBadge(paint,canvas, badgeColors, badgeCornerRadius, privateCountWidth, badgeHeight, getWidth()/2-privateCountWidth/2,badgeTop, 150);
					
					textColor=CommonUtils.getContrastColor(buttonColors[0]);
					if (selected) textColor=Color.WHITE;
					paint.setColor(textColor);
					
					paint.setTextSize(numberTextSize);
			      	paint.setAntiAlias(true);	
			      	// The number is centred on (width - 2) / 2 with its baseline at numberY,
			      	// inside the badge that starts at badgeTop.
			      	canvas.drawText(""+privateCount, (getWidth()-2)/2-paint.measureText(""+privateCount)/2, numberY, paint);
				}
				else if (privateCount==-1)
				{
					int[] badgeColors=new int[]{Color.parseColor("#c31824"),Color.parseColor("#9e141e")};
					drawBadge(paint,canvas, badgeColors, badgeCornerRadius, privateCountWidth,badgeHeight, getWidth()/2-privateCountWidth/2,badgeTop, 150);
					
					paint.setColor(badgeTextColor);
			      	paint.setTextSize(numberTextSize);
			      	canvas.drawText("X", (getWidth()-2)/2-paint.measureText("X")/2, numberY, paint);   		      		
				}
				else if (privateCount==-2)
				{
					int[] badgeColors=new int[]{Color.parseColor("#ffff00"),Color.parseColor("#ffaa00")};
					drawBadge(paint,canvas, badgeColors, badgeCornerRadius, privateCountWidth, badgeHeight, getWidth()/2-privateCountWidth/2,badgeTop,150);

					paint.setColor(Color.parseColor("#000000"));
			      	paint.setTextSize(numberTextSize);
			      	canvas.drawText("!", (getWidth()-2)/2-paint.measureText("!")/2, numberY, paint);   		      		
			      	paint.setColor(Color.parseColor("#000000"));
				}
			}
			else 
			{
				// Room buttons take the background contrast colour only, ignoring any count.
				textColor=CommonUtils.getContrastColor(buttonColors[0]);
				if (selected) textColor=Color.WHITE;
				paint.setColor(textColor);
				paint.setTextSize(textSize);
				if (!useAltLayout) canvas.drawText(captionText, (getWidth()-2)/2-paint.measureText(captionText)/2, captionY, paint);
				else canvas.drawText(captionText, (getWidth()-2)/2-paint.measureText(captionText)/2, captionY, paint);
				
				// The badge needs both the global badge setting and a positive count; a local Rect
				// is used here so the shared textBounds field is left alone.
				if (ChatConfig.showBadge)
				if (lineCount>0)
				{
					Rect textBounds = new Rect();
					paint.getTextBounds(""+lineCount, 0, (""+lineCount).length(), textBounds);
					
					badgeHeight=textBounds.height()*15;
																		
					int[] badgeColors=new int[]{Color.parseColor("#dedede"),Color.parseColor("#999999")};
					int alpha=120;
					drawBadge(paint,canvas, badgeColors, badgeCornerRadius, lineCountWidth, badgeHeight, getWidth()/2-lineCountWidth/2,badgeTop,alpha);
					
					paint.setColor(badgeTextColor);
					if (pressed) paint.setColor(highlightColor);
			      	paint.setTextSize(numberTextSize);
			    	canvas.drawText(""+lineCount, (getWidth()-2)/2-paint.measureText(""+lineCount)/2, numberY, paint);  
				}
			}
	
			// Resizes only on the first drawn frame, because setWidth and setHeight in updateSize
			// request a new layout, and doing that every frame would keep requesting it.
			if (!measured)
			{
				measured=true;
				updateSize();
			}
		
		}
	}
	
	/**
	 * Once true it is never reset, so later caption changes do not resize the button.
	 */
	private boolean measured = false;
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public String getLabel()
	{
		return label;
	}
}
