/*
 * Shows a line of text inside a frame inflated from a layout, with text, size and color taken from
 * XML attributes or left at defaults. Outside the layout editor each constructor ends in init.
 * init inflates the layout, applies the stored text, size and color, hands the text view to the
 * hosting AppActivity for marquee scrolling and sets horizontal padding. setText and setTextColor
 * then change that text view directly.
 */
package com.ixralor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.ixralor.AppActivity;
import com.ixralor.R;

public class FancyLabelView extends FrameLayout
{

    @SuppressWarnings( "null" )
    private TextView mTextView;

    private String   mText;

    private int      mTextSize     = 0, mTextColor = 0;

    public FancyLabelView(Context context)
    {
        super(context);
        mText = "";
        // init is skipped in the layout editor, so there the text view is never created.
        if (!isInEditMode())
        {
            init();
        }
    }

    public FancyLabelView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mText = "";

        if (!isInEditMode())
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FancyLabelView);
            mText = a.getString(R.styleable.FancyLabelView_labelText);
            // The leading digits of the size are the text size, e.g. "18sp" gives 18 and "9sp" 9;
            // without them, or without the attribute, the size stays 0 (unset).
            String size = a.getString(R.styleable.FancyLabelView_labelSize);
            String digits = (size == null) ? "" : size.replaceAll("^(\\d*).*$", "$1");
            mTextSize = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            mTextColor = a.getInt(R.styleable.FancyLabelView_labelTextColor, 0);
            a.recycle();
            init();
        }
    }

    public FancyLabelView(Context context, AttributeSet attrs)
    {
        this(context,
             attrs,
             0);

    }

    /**
     * The context must be an AppActivity, since the marquee setup casts it to one and would throw
     * ClassCastException otherwise.
     */
    private void init()
    {

        View.inflate(getContext(), R.layout.z__fancy_label, this);

        mTextView = findViewById(R.id.text);

        mTextView.setText(mText);

        ((AppActivity) getContext()).setMarquee(mTextView);
        
        // A size of 0 counts as unset and keeps the layout's text size.
        if (mTextSize != 0)
        {
            // The value is taken in sp, the unit TextView.setTextSize uses by default.
            mTextView.setTextSize(mTextSize);
        }

        // A color of 0 from the attribute default gives white; 0 is also fully transparent black,
        // which therefore also shows as white.
        mTextView.setTextColor(mTextColor != 0 ? mTextColor : Color.WHITE);
        
        int padding = Global.getDpFromPx(6);
        
        mTextView.setPadding(padding, 0, padding, 0);

    }

    public void setText(String text)
    {
        mTextView.setText(text);
    }

    public void setTextColor(int code)
    {
        mTextView.setTextColor(code);
    }

}
