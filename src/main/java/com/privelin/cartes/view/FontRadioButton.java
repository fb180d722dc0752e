/*
 * Radio button that takes its font, rotation angle and pivot from custom layout attributes. The
 * attribute constructors load the font asset right away and record the angle and pivot name.
 * onFinishInflate applies the typeface again, falling back to a reload through getFont, and draw
 * turns the canvas around a pivot resolved on the first draw only.
 */
package com.privelin.cartes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.privelin.tools.imageManager.LogPlus;

/**
 * RadioButton using a font loaded from the assets, optionally rotated around a named pivot.
 */    
public class FontRadioButton extends RadioButton {
  
    /**
     * Uses the same namespace string as the other font widgets, so one XML prefix serves all of
     * them.
     */
    public final static String NAMESPACE = "http://schemas.android.com/apk/gen/com.isobar.widgets";
  
      private Typeface font;  
      private String font_name;  
  
      public static final String PARAM_FONT_NAME = "name";
      public static final String PARAM_FONT_ROTATION = "angle";
      public static final String PARAM_FONT_PIVOT = "pivot";
  
      private int mAngle;
      private String mPivotValue;
      /**
       * Both stay -1 until the first draw, which sets them from the width and height current at
       * that time and never recomputes them.
       */
      private int mPivotx = -1;
      private int mPivoty = -1;

      public FontRadioButton(Context context) {
          super(context);
      }  
  
      public FontRadioButton(Context context, AttributeSet attrs, int defStyle) {  
          super(context, attrs, defStyle);  
          setFont(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_NAME));
          setAngle(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_ROTATION));
          setPivot(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_PIVOT));
      }  
  
      public FontRadioButton(Context context, AttributeSet attrs) {  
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
       * A missing angle leaves 0, meaning no rotation; the value is parsed as a whole number of
       * degrees.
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
       * When no typeface is held it reloads from font_name; with no name recorded, setFont ignores
       * the null, this returns null, and onFinishInflate skips setTypeface.
       */
      public Typeface getFont() {
          if (font == null) {
              setFont(font_name);
          }
          return font;
      }
  
        
      /**
       * A failed asset load is logged and leaves font at its previous value, while font_name still
       * records the requested name for later retries.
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
       * Marks the name as unknown and stores the typeface without applying it, so getFontName then
       * returns that marker.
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
  	 * The canvas is rotated by mAngle degrees before the radio button and its label are drawn, so
  	 * the whole view turns. For a 120 by 40 view, right gives pivot (120, 20) and top gives (60,
  	 * 0); names match regardless of case.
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
