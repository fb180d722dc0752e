/*
 * Text view whose font, rotation angle and pivot come from custom layout attributes read by
 * setAttributes. The font is loaded from the assets in the constructor and reapplied in
 * onFinishInflate, with getFont reloading from the stored name when needed. Unlike the button
 * variants, the rotation happens in onDraw, and asset loading is skipped in the layout editor.
 */
package com.privelin.cartes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

    public final static String NAMESPACE = "http://schemas.android.com/apk/gen/com.isobar.widgets";

    public static final String PARAM_FONT_NAME = "name";
    public static final String PARAM_FONT_ROTATION = "angle";
    public static final String PARAM_FONT_PIVOT = "pivot";

    private Typeface font;  
    private String font_name;

    private int mAngle;
    private String mPivotValue;
    /**
     * -1 means the pivot is not computed yet; onDraw computes it once from the current size.
     */
    private int mPivotx = -1;
    private int mPivoty = -1;

    /**
     * Instances built from code read no attributes, so they keep the default typeface and no
     * rotation.
     */
    public FontTextView(Context context) {
        super(context);
    }


    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttributes(attrs);
    }

    /**
     * Both attribute constructors go through here, so they read the three attributes the same way.
     */
    private void setAttributes(AttributeSet attrs){
        setFont(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_NAME));
        setAngle(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_ROTATION));
        setPivot(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_PIVOT));
    }

    @Override
    protected void onFinishInflate() {
        if (getFont() != null) {
            setTypeface(getFont());
        }
        super.onFinishInflate();
    }

      /**
       * Without the attribute the angle stays 0; non-integer text makes Integer.parseInt throw
       * during construction.
       */
      private void setAngle(String value){
    	  if(value != null){
    		  mAngle = Integer.parseInt(value);
    	  }
      }
      
      private void setPivot(String string){
    	  mPivotValue = string;
      }
      
      
      
      
      public Typeface getFont() {
          if (font == null) {
              setFont(font_name);
          }
          return font;
      }
  
        
      public void setFont(String font_name) {
          // Unlike the button classes, there is no null check here. Any runtime exception, such as a
          // missing asset, is dropped silently and font keeps its previous value.
          try {
              this.font_name = font_name;
              // In the layout editor preview only the name is kept, so the preview shows the
              // default typeface.
              if (!isInEditMode()) {
                  this.font = Typeface.createFromAsset(getResources().getAssets(), font_name);
                  this.setTypeface(font);
              }
          } catch (RuntimeException ignored) {
          }
      }
  
      /**
       * Stores the typeface with the name marker unknown but does not apply it to the text.
       */
      @Deprecated  
      public void setFont(Typeface font) {
          this.font_name = "unknown";  
          this.font = font;  
      } 
      
      public String getFontName(){
    	  return font_name;
      }
      
      
      
  	/**
  	 * Overrides onDraw rather than draw, so View.draw paints the background unrotated and only the
  	 * text drawn by super.onDraw is turned. For a 300 by 50 view the default pivot is (150, 25),
  	 * and bottom_right gives (300, 50).
  	 */
  	@Override
  	protected void onDraw(Canvas canvas) {
  		if(mPivotx == -1 && mPivoty == -1){
  			mPivotx = getWidth()/2;
  			mPivoty = getHeight()/2;
  			if(mPivotValue != null){
  				if(mPivotValue.equalsIgnoreCase("top")){//top middle pivot
  	  				mPivotx = getWidth()/2;
  	  				mPivoty = 0;
  	  			}else if(mPivotValue.equalsIgnoreCase("left")){
  	  				mPivotx = 0;
  	  				mPivoty = getHeight()/2;
  	  			}else if(mPivotValue.equalsIgnoreCase("right")){
  	  				mPivotx = getWidth();
  	  				mPivoty = getHeight()/2;
  	  			}else if(mPivotValue.equalsIgnoreCase("bottom")){
  	  				mPivotx = getWidth()/2;
  	  				mPivoty = getHeight();
  	  			}else if(mPivotValue.equalsIgnoreCase("top_left")){
  	  				mPivotx = 0;
  	  				mPivoty = 0;
  	  			}else if(mPivotValue.equalsIgnoreCase("top_right")){
  	  				mPivotx = getWidth();
  	  				mPivoty = 0;
  	  				
  	  			}else if(mPivotValue.equalsIgnoreCase("bottom_left")){
  	  				mPivotx = 0;
  	  				mPivoty = getHeight();
  	  			}else if(mPivotValue.equalsIgnoreCase("bottom_right")){
  	  				mPivotx = getWidth();
  	  				mPivoty = getHeight();
  	  			}
  			}
  		}
  		canvas.rotate(mAngle, mPivotx, mPivoty);
  		super.onDraw(canvas);
  	}
}
