/*
 * Shows a floating overlay widget above other apps through WindowManager, displaying either an SVG
 * sign image or a two-line value/unit text; the public methods never leave both selected at once.
 * A bound client calls changeFace, changeText and disableWidget to pick the content, and
 * showWidget and hideWidget to attach or detach it. imageAdded and textAdded record which view is
 * selected, while hidden records whether the selection is currently attached. Both views share one
 * LayoutParams, so dragging either moves the same position, which is saved to preferences on
 * release and restored in onCreate; a tap that barely moves opens CordovaApp.
 */
package com.selrirex.carmunisfree;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Binder;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;

public class ChatHeadService extends Service {
    
    /**
     * Image form of the widget, selected while imageAdded is true.
     */
    private SVGImageView chatHead; 
    private TextView textView1;
    
    private WindowManager windowManager;
    /**
     * One LayoutParams shared by both views, so the position carries over when the content
     * switches between image and text.
     */
    android.view.WindowManager.LayoutParams params;
    
    /**
     * These two flags mean "this view is the selected content", not "attached"; a view is attached
     * only when its flag is set and hidden is false.
     */
    private boolean textAdded = false;
    private boolean imageAdded = false;
    /**
     * Starts true, so nothing appears on screen until showWidget is called.
     */
    private boolean hidden = true;
    
    private AssetManager am;
	public static final String PREFS_NAME = "blitzsettings";
	
	/**
	 * Side length in pixels of the square widget; the initial 300 is replaced in onCreate.
	 */
	public int WidgetBaseImage = 300;
       
    @Override
    public void onCreate() {
        super.onCreate();
        
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        
    	am = this.getAssets();

        chatHead = new SVGImageView(this);
        textView1 = new TextView(this);
	        
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Saved position, in pixels from the top-left corner because of the gravity set below; the
		// first run defaults to (0, 150).
		int wX = settings.getInt("wX", 0);
		int wY = settings.getInt("wY", 150);
		Log.d("BKGD","onCreate widget position:"+wX+","+wY);
        int screenWidth = this.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.getApplicationContext().getResources().getDisplayMetrics().heightPixels;        
        Log.d("BKGD","onCreate TEST screen measurements:"+screenWidth+","+screenHeight);
        // The widget is sized from the shorter side so it stays square in either orientation; for
        // a 1080x1920 screen the base is 1080 * 0.2 = 216 px.
        int shorterSide = screenWidth<=screenHeight?screenWidth:screenHeight;
        WidgetBaseImage = (int)(shorterSide*.2);
        Log.d("BKGD","onCreate CALCULATED widget base:"+WidgetBaseImage);
        
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView1.setTextColor(Color.parseColor("#dcdcdc"));
        textView1.setBackgroundColor(Color.parseColor("#001f38"));
        textView1.setGravity(Gravity.CENTER);
        textView1.setWidth(WidgetBaseImage);
        textView1.setHeight(WidgetBaseImage);
        
        try {
			SVG svg = SVG.getFromAsset(am,"www/images/signs/green.svg");
			// The view box uses the document width for both sides, giving a square box that
			// matches the square widget.
			svg.setDocumentViewBox(0, 0,svg.getDocumentWidth(), svg.getDocumentWidth());
			svg.setDocumentWidth(WidgetBaseImage);
			svg.setDocumentHeight(WidgetBaseImage);
			Drawable drawable = new PictureDrawable(svg.renderToPicture());
			chatHead.setImageDrawable(drawable);
		} catch (SVGParseException e) {
			// parse errors are ignored, the widget keeps no image
		} catch (IOException e) {
			// On a read failure the stack trace is printed and the widget keeps no image.
			e.printStackTrace();
		}
        // Software rendering lets the view draw the Picture that backs the PictureDrawable, which
        // hardware-accelerated canvases cannot do on older Android versions.
        chatHead.setLayerType (View.LAYER_TYPE_SOFTWARE, null);
        chatHead.setAdjustViewBounds(true);
        chatHead.setMaxHeight(WidgetBaseImage);
        chatHead.setMaxWidth(WidgetBaseImage);
        chatHead.setBackgroundColor(Color.parseColor("#001f38"));
        chatHead.setPadding(10, 10, 10, 10);


        // TYPE_PHONE puts the view above other apps, and FLAG_NOT_FOCUSABLE leaves key input to
        // whatever is underneath.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = wX;
        params.y = wY;
        
        
        // DOWN records the start, MOVE drags the window, and UP saves the position and treats a
        // near-zero move as a tap.
        chatHead.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @SuppressLint("ClickableViewAccessibility")
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the view moves under the finger,
                        // so view-relative coordinates would shift during the drag.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
            			// The position is saved on every release, taps included; commit writes it
            			// synchronously.
            			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            		    SharedPreferences.Editor editor = settings.edit();
            		    editor.putInt("wX", params.x);
            		    editor.putInt("wY", params.y);
            		    Log.d("BKGD","Saving"+params.x+","+params.y);
            		    editor.commit();

                        // Starting at (0, 150) and releasing at (3, 152) gives differences of 3
                        // and 2, both under 5, so the app opens; releasing at (40, 150) only
                        // saves.
                        if((Math.abs(initialX - params.x) < 5) && (Math.abs(initialY - params.y) < 5)) {
                            Log.d("BKGD","Fullscreen");
            		        Intent mainIntent = new Intent(ChatHeadService.this, CordovaApp.class);
            		        mainIntent.setAction(Intent.ACTION_MAIN);
            		        // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            		        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            		        ChatHeadService.this.startActivity(mainIntent);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // With initialX 0 and the finger moving from raw x 100 to 160, x becomes
                        // 60.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        // Only the selected view is updated; the flag checks keep the unselected
                        // view out of the layout update.
                        if(imageAdded) windowManager.updateViewLayout(chatHead, params);
                        if(textAdded) windowManager.updateViewLayout(textView1, params);
                        return true;
                }
                return false;
            }
        });
        
        // Mirrors the image listener so dragging and tapping work whichever content is shown.
        textView1.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @SuppressLint("ClickableViewAccessibility")
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
            			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            		    SharedPreferences.Editor editor = settings.edit();
            		    editor.putInt("wX", params.x);
            		    editor.putInt("wY", params.y);
            		    Log.d("BKGD","Saving"+params.x+","+params.y);
            		    editor.commit();

                        if((Math.abs(initialX - params.x) < 5) && (Math.abs(initialY - params.y) < 5)) {
                            Log.d("BKGD","Fullscreen");
            		        Intent mainIntent = new Intent(ChatHeadService.this, CordovaApp.class);
            		        mainIntent.setAction(Intent.ACTION_MAIN);
            		        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            		        ChatHeadService.this.startActivity(mainIntent);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        if(textAdded) windowManager.updateViewLayout(textView1, params);
                        if(imageAdded) windowManager.updateViewLayout(chatHead, params);
                        return true;
                }
                return false;
            }
        });
       
        // Placeholder text until changeText supplies a value.
        textView1.setText("0\nkm/h");
        
        imageAdded = false;
        textAdded = false;
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes only views that are both selected and not hidden, the only ones attached to the
        // window.
        if (chatHead != null && imageAdded && !hidden) windowManager.removeView(chatHead);
        if (textView1 != null && textAdded && !hidden) windowManager.removeView(textView1);
    }
 
	/**
	 * Hands in-process clients a direct reference to this service.
	 */
	public class LocalBinder extends Binder {
		public ChatHeadService getServerInstance() {
			return ChatHeadService.this;
		}
	}

	IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Loads the named file under www/images/signs/ and renders it like onCreate, then switches to
	 * image mode. While hidden it only flips the flags, so a later showWidget attaches the right
	 * view. Always returns true.
	 */
	public boolean changeFace (String face) {
        try {
            SVG svg = SVG.getFromAsset(am,"www/images/signs/"+face);
			svg.setDocumentViewBox(0, 0,svg.getDocumentWidth(), svg.getDocumentWidth());
			svg.setDocumentWidth(WidgetBaseImage);
			svg.setDocumentHeight(WidgetBaseImage);
			Drawable drawable = new PictureDrawable(svg.renderToPicture());
			chatHead.setImageDrawable(drawable);
		} catch (SVGParseException e) {
			// parse errors are ignored, the previous image stays
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // Text and image are never both selected, so the text view is dropped before the image is
        // selected.
        if (textAdded) {
            if(!hidden) windowManager.removeView(textView1);
            textAdded = false;
        }
        if (!imageAdded) {
            if(!hidden) windowManager.addView(chatHead, params);
            imageAdded = true;
        }
		return true;
	}
	
	/**
	 * Formats the text and switches to text mode, attaching or detaching views only while not
	 * hidden, like changeFace. Always returns true.
	 */
	public boolean changeText (String response) {
		
        // expects "<value> <unit>", shown on two lines
        String[] parts = response.split(" ");
		// For "42 km/h", s1 is "42\n" and s2 is "km/h".
		String s1 = parts[0]+"\n";
		String s2 = parts[1];
		
		SpannableStringBuilder concat = new SpannableStringBuilder(s1 + s2);
		// The first span covers "42" but not the newline, [0, 2), enlarged 1.8x; the second covers
		// the unit, [3, 7), enlarged 1.2x.
		concat.setSpan(new RelativeSizeSpan(1.8f), 0, s1.length()-1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		concat.setSpan(new RelativeSizeSpan(1.2f), s1.length(), s1.length() + s2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		textView1.setText(concat);
		
        if (imageAdded) {
            if(!hidden) windowManager.removeView(chatHead);
            imageAdded = false;
        }
		if (!textAdded) {
            if(!hidden) windowManager.addView(textView1, params);
			textAdded = true;
        }
		return true;
	}	
	
	/**
	 * Clears both selections, so a later showWidget attaches nothing until changeFace or
	 * changeText picks content again.
	 */
	public boolean disableWidget (String drawable) {
        if (imageAdded) {
            if(!hidden) windowManager.removeView(chatHead);
            imageAdded = false;
        }
        if (textAdded) {
            if(!hidden) windowManager.removeView(textView1);
            textAdded = false;
        }
		return true;
	}	
	
	@Override
    public void onTaskRemoved(Intent rootIntent) {
		Log.d("BKGD","Stopping task");
        // Stops the service when the app's task is removed.
        stopSelf();
    }
	
	public boolean showWidget () {
		// The hidden guard keeps repeated calls from adding the same view to the window twice.
		if(hidden) {
		    if (imageAdded) windowManager.addView(chatHead, params);
		    if (textAdded) windowManager.addView(textView1, params);
		    hidden = false;
		}		
		return true;
	}
	
	public boolean hideWidget () {
		// Mirror of showWidget; the guard keeps a view from being removed twice.
		if(!hidden) {
			if (imageAdded) windowManager.removeView(chatHead);
			if (textAdded) windowManager.removeView(textView1);
			hidden = true;
		}
		return true;
	}
	
}
