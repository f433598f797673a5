/*
 * Compound play button that inflates z__play_button into itself and starts hidden. set() fills it:
 * a white main label, an optional smaller second line, the icon image, and the background of the
 * inflated root. Callers must make it visible themselves.
 */
package com.ixralor.movies;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixralor.R;
import com.ixralor.fonts.FuturaRegular;

public class WatchButtonView extends RelativeLayout {

	private FuturaRegular mPlayLabel;
	private ImageView mPlayIcon;
	
	public WatchButtonView(Context context) {
		super(context);
		// In the layout editor's preview the inflation is skipped and the view stays empty.
		if (!isInEditMode()) init();
	}

	public WatchButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) init();
	}
	
	public WatchButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) init();
	}
	
	private void init() {
		View.inflate(getContext(), R.layout.z__play_button, this);
		mPlayLabel = findViewById(R.id.play_label);
		mPlayIcon = findViewById(R.id.play_icon);		
		setVisibility(GONE);
	}
	
	public void set(String mainText, String subText, int imageRes, int backgroundRes) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		
		final SpannableString label = new SpannableString(mainText);
		label.setSpan(new ForegroundColorSpan(Color.WHITE), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(label);
				
		// The second line is added only when non-empty, after a newline and at 80% size; for
		// example "Watch" and "HD" give "Watch\nHD".
		if (subText != null && !subText.equals("")) {
			builder.append("\n");
			
			final SpannableString subLabel = new SpannableString(subText);
			subLabel.setSpan(new RelativeSizeSpan(0.8f), 0, subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(subLabel);
		}
		
		mPlayLabel.setText(builder);
		mPlayIcon.setImageResource(imageRes);
		// The first child is the layout inflated in init, so the background goes on the button
		// itself, not on this container.
		getChildAt(0).setBackgroundResource(backgroundRes);
	}
	
}
