/*
 * Shows a non-cancelable message dialog with one OK button. The button closes the dialog and then
 * calls an optional confirm listener. After the first layout pass, the dialog width is set to the
 * larger of a quarter of the screen width or its widest child plus horizontal padding.
 */
package com.ixralor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dalmeria.studio.data.ImageRecord;

public class SimpleDialog {
	
	public SimpleDialog(final Context context, final int messageRes, final View.OnClickListener onConfirmListener) {
		this(context, context.getString(messageRes), onConfirmListener);
	}
	
	public SimpleDialog(final Context context, final String message, final View.OnClickListener onConfirmListener) {
		final View content = View.inflate(context, R.layout.z__dialog, null);
		final Dialog dialog = new Dialog(context);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setContentView(content);
		dialog.setCancelable(false);
		dialog.show();
		((TextView) content.findViewById(R.id.txt_message)).setText(message);
		content.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, so the listener may open
				// another dialog. A null listener just closes.
				dialog.dismiss();
				if (onConfirmListener != null) {
					onConfirmListener.onClick(v);
				}
			}
		});
		
		// resize dialog
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (content.getViewTreeObserver().isAlive()) {
					content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				
				ViewGroup.LayoutParams lpContent = content.getLayoutParams();
				
				int maxChildWidth = 0;
				ViewGroup layout = (ViewGroup) content;
				for (int i = 0; i < layout.getChildCount(); i++) {
					int currWidth = layout.getChildAt(i).getMeasuredWidth();
					if (currWidth > maxChildWidth)
						maxChildWidth = currWidth;
				}
				
				// Example: screen 1080 gives 270. A widest child of 200 plus padding 16+16 is 232,
				// so the width becomes 270, since 270 is the larger.
				int widthDecide = 4;
				if ((ImageRecord.getScreenWidth(context) / widthDecide) > maxChildWidth + content.getPaddingLeft() + content.getPaddingRight()) {
					lpContent.width = ImageRecord.getScreenWidth(context) / widthDecide;
				} else {
					lpContent.width = maxChildWidth + content.getPaddingLeft() + content.getPaddingRight();
				}
				
				content.setLayoutParams(lpContent);
			}
		});
	}
}
