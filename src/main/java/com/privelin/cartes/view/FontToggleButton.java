/*
 * Toggle button styled from custom layout attributes: a font asset name, a rotation angle and a
 * pivot name. The attribute constructors load the font and store the angle and pivot.
 * onFinishInflate reapplies the typeface, reloading through getFont if none is held, and draw
 * rotates the full button, background included, around a pivot fixed at the first draw.
 */
package com.privelin.cartes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.privelin.tools.imageManager.LogPlus;

/**
 * ToggleButton using a font loaded from the assets, optionally rotated around a named pivot.
 */    
public class FontToggleButton extends ToggleButton {
  
    /**
     * Attribute lookups for name, angle and pivot use this namespace URI from layout XML.
     */
    public static final String NAMESPACE = "http://schemas.android.com/apk/gen/com.isobar.widgets";
  
      private Typeface font;  
      private String font_name;
  
      public static final String PARAM_FONT_NAME = "name";
      public static final String PARAM_FONT_ROTATION = "angle";
      public static final String PARAM_FONT_PIVOT = "pivot";
  
      private int mAngle;
      private String mPivotValue;
      /**
       * The -1 pair is the not-yet-computed marker tested in draw; once set, the pivot no longer
       * follows size changes.
       */
      private int mPivotx = -1;
      private int mPivoty = -1;

      /**
       * No attributes are read here, so there is no custom font and no rotation until setFont is
       * called.
       */
      public FontToggleButton(Context context) {
          super(context);
      }  
  
      public FontToggleButton(Context context, AttributeSet attrs, int defStyle) {  
          super(context, attrs, defStyle);  
          setFont(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_NAME));
          setAngle(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_ROTATION));
          setPivot(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_PIVOT));
      }  
  
      public FontToggleButton(Context context, AttributeSet attrs) {
          super(context, attrs);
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
       * Null leaves the angle at 0; any other text must parse as an int, or construction fails
       * with NumberFormatException.
       */
      private void setAngle(String value){
    	  if(value != null){
    		  mAngle = Integer.parseInt(value);
    	  }
      }
      
      private void setPivot(String string){
    	  mPivotValue = string;
      }
      
      
      
      
      /**
       * Returns the held typeface, first retrying the load from font_name when none is held; it
       * returns null when no name was ever given or the asset still fails to load.
       */
      public Typeface getFont() {
          if (font == null) {
              setFont(font_name);
          }
          return font;
      }
  
        
      /**
       * font_name is assigned before createFromAsset, so a failing name is kept and retried, and
       * the failure is only logged.
       */
      public void setFont(String font_name) {
          if(font_name != null){
              try {
                  this.font_name = font_name;  
            	  this.font = Typeface.createFromAsset(getResources().getAssets(), font_name);
              	  this.setTypeface(font);
              } catch (RuntimeException e) {
            	  LogPlus.w("FontTextView.setFont : " + font_name + " missing");
              }
          }
      }
  
      /**
       * Stores the typeface without calling setTypeface, so once inflation has finished the caller
       * must apply it.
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
  	 * The angle in degrees and the pivot go to Canvas.rotate before the toggle is drawn. For a 100
  	 * by 60 view, no pivot name or an unrecognised one gives (50, 30), left gives (0, 30) and
  	 * top_right gives (100, 0).
  	 */
  	@Override
  	public void draw(Canvas canvas) {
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
  		super.draw(canvas);
  	}
}
