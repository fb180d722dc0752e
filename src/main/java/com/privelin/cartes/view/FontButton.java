/*
 * Button whose typeface and drawing transform come from custom layout attributes. The attribute
 * constructors read a font asset name, a rotation angle and a pivot name, and load the font at
 * once. onFinishInflate applies the typeface again, and draw rotates the whole button around a
 * pivot computed on the first draw. getFont retries loading from the stored name whenever no
 * typeface is held.
 */
package com.privelin.cartes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.privelin.tools.imageManager.LogPlus;

/**
 * Button using a font loaded from the assets, optionally rotated around a named pivot.
 */
public class FontButton extends Button {

    /**
     * The name, angle and pivot attributes are looked up in layout XML under this namespace URI
     * rather than through styleable resources.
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
     * -1 in both coordinates marks the pivot as not yet computed; draw fills them once from the
     * size at that moment and keeps them afterwards, even if the button is resized.
     */
    private int mPivotx = -1;
    private int mPivoty = -1;

    /**
     * No attribute is read here, so the font stays null, the angle 0 and the pivot centred unless
     * setFont is called.
     */
    public FontButton(Context context) {
        super(context);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_NAME));
        setAngle(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_ROTATION));
        setPivot(attrs.getAttributeValue(NAMESPACE, PARAM_FONT_PIVOT));
    }

    public FontButton(Context context, AttributeSet attrs) {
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
     * A missing attribute keeps the angle at 0; the text must be a whole number of degrees,
     * because Integer.parseInt throws on a value such as 12.5 and that aborts construction.
     */
    private void setAngle(String value) {
        if (value != null) {
            mAngle = Integer.parseInt(value);
        }
    }

    private void setPivot(String string) {
        mPivotValue = string;
    }

    public Typeface getFont() {
        if (font == null) {
            setFont(font_name);
        }
        return font;
    }

    /**
     * The name is stored before loading, so after a failed load getFont tries again with the same
     * name on every call.
     */
    public void setFont(String font_name) {
        if (font_name != null) {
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
     * Only stores the typeface and does not call setTypeface, so it shows only once
     * onFinishInflate or the caller applies it.
     */
    @Deprecated
    public void setFont(Typeface font) {
        this.font_name = "unknown";
        this.font = font;
    }

    public String getFontName() {
        return font_name;
    }


    /**
     * Rotating the canvas before super.draw turns background and text together, while touch
     * handling still uses the unrotated bounds. For a 200 by 80 button the default pivot is (100,
     * 40) and bottom_left gives (0, 80); an unknown pivot name keeps the centre.
     */
    @Override
    public void draw(Canvas canvas) {
        if (mPivotx == -1 && mPivoty == -1) {
            mPivotx = this.getWidth() / 2;
            mPivoty = this.getHeight() / 2;
            if (mPivotValue != null) {
                if (mPivotValue.equalsIgnoreCase("top")) {// top middle pivot
                    mPivotx = this.getWidth() / 2;
                    mPivoty = 0;
                } else if (mPivotValue.equalsIgnoreCase("left")) {
                    mPivotx = 0;
                    mPivoty = this.getHeight() / 2;
                } else if (mPivotValue.equalsIgnoreCase("right")) {
                    mPivotx = this.getWidth();
                    mPivoty = this.getHeight() / 2;
                } else if (mPivotValue.equalsIgnoreCase("bottom")) {
                    mPivotx = this.getWidth() / 2;
                    mPivoty = this.getHeight();
                } else if (mPivotValue.equalsIgnoreCase("top_left")) {
                    mPivotx = 0;
                    mPivoty = 0;
                } else if (mPivotValue.equalsIgnoreCase("top_right")) {
                    mPivotx = this.getWidth();
                    mPivoty = 0;

                } else if (mPivotValue.equalsIgnoreCase("bottom_left")) {
                    mPivotx = 0;
                    mPivoty = this.getHeight();
                } else if (mPivotValue.equalsIgnoreCase("bottom_right")) {
                    mPivotx = this.getWidth();
                    mPivoty = this.getHeight();
                }
            }
        }
        canvas.rotate(mAngle, mPivotx, mPivoty);
        super.draw(canvas);
    }
}
