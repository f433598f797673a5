/*
 * Shows a non-cancelable dialog that asks for a mobile number. A valid entry closes the dialog and
 * sends an update through WebServices, which resends the profile's name, surname, email, city and
 * address unchanged along with the new mobile. On success a toast is shown and the onUpdateSuccess
 * hook is called. The context must be both an AppActivity and a DalmeriaActivity. After the first
 * layout pass, the dialog is widened to the larger of a fifth of the screen or its widest child
 * plus padding.
 */
package com.ixralor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.ixralor.account.AccountActivity;
import com.ixralor.api.WebServices;

public class PhoneDialog {
	
	public PhoneDialog(final Context context, final Record profileData) {
		final View content = View.inflate(context, R.layout.z__dialog_phone, null);
		final EditText editMobile = content.findViewById(R.id.edit_mobile);
		final Dialog dialog = new Dialog(context);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setContentView(content);
		dialog.setCancelable(false);
		dialog.show();
		
		content.findViewById(R.id.btn_add_number).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String mobile = editMobile.getText().toString();
				// On empty or invalid input the dialog stays open and shows a toast. The context
				// must be an AppActivity.
				if (mobile.length() == 0 || !AccountActivity.validateMobileNumber(mobile)) {
					((AppActivity) context).showToast(R.string.Please_enter_your_phone_number_in_format_06xxxxxxxx, true);
				} else {
					dialog.dismiss();
					// doNow is true, so the request starts as soon as this object is built, with a
					// progress dialog.
					new PleaseWait<Record>((DalmeriaActivity) context, true) {
						
						@Override
						public Record doInBackground() throws Exception {
							Record data = new Record("name", profileData.get("name"), "surname", profileData.get("surname"), "email", profileData.get("email"),
									"city", profileData.get("city"), "address", profileData.get("address"), "mobile", mobile);
							return WebServices.update(context, data);
						}
						
						@Override
						public void onSuccess(Record result) {
							((AppActivity) context).showToast(R.string.mobile_number_update_success);
							onUpdateSuccess();
						}
					};
				}
			}
		});
		
		content.findViewById(R.id.btn_not_now).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes the resize run only once, so setLayoutParams
				// does not retrigger it.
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
				
				int widthDecide = 5;
				// Example: screen 1080 gives 216. Widest child 180 plus padding 20+20 is 220, and
				// 216 is not greater, so the width becomes 220.
				if ((ImageRecord.getScreenWidth(context) / widthDecide) > maxChildWidth + content.getPaddingLeft() + content.getPaddingRight()) {
					lpContent.width = ImageRecord.getScreenWidth(context) / widthDecide;
				} else {
					lpContent.width = maxChildWidth + content.getPaddingLeft() + content.getPaddingRight();
				}
				
				content.setLayoutParams(lpContent);
			}
		});
	}
	
	/**
	 * Empty hook that subclasses can override to react after the number is saved.
	 */
	public void onUpdateSuccess() {}
}
