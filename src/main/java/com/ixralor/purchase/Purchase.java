/*
 * Drives a purchase through login, account verification, network, reservation and payment steps,
 * stops at the first step that fails and reports it to a PurchaseListener. Subclasses supply the
 * reservation call and the SMS texts, and this class decides which of them is shown. The
 * reservation answer carries purchase_type and purchase_id and is passed through the confirm
 * dialog to cancelPurchase when the user declines or the SMS fails. mUserMobile is written on the
 * background thread during execute and read afterwards when SMS instructions are built.
 */
package com.ixralor.purchase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.SmsMessage;
import com.dalmeria.studio.data.Record;
import com.ixralor.OnAccountClickListenerPleaseWait;
import com.ixralor.PhoneDialog;
import com.ixralor.PleaseWait;
import com.ixralor.R;
import com.ixralor.UnauthroziedException;
import com.ixralor.User;
import com.ixralor.account.AccountActivity;
import com.ixralor.api.WebServices;

import java.io.IOException;

import org.json.JSONException;

public abstract class Purchase {

	protected final DalmeriaActivity mContext;
	protected final Record mData;
	/**
	 * When false, the reservation result goes straight to onSuccess, with no price dialog and no
	 * SMS.
	 */
	protected final boolean mCharge;
	private final PurchaseListener mListener;
	protected String mUserMobile = null;
	
	protected Purchase(DalmeriaActivity context, Record data, boolean charge, PurchaseListener listener) {
		mContext = context;
		mData = data;
		mCharge = charge;
		mListener = listener;
	}
	
	/**
	 * Each check returns early, so later checks run only after the earlier ones pass. An
	 * unverified account is sent to the profile screen without any listener call, and the purchase
	 * is not resumed here.
	 */
	public void execute() {
		if (!isLoggedIn()) {
			mListener.onUserNotLoggedIn();
			return;
		}

		if (!User.getVerifyStatus(mContext)) {
			// Calls the account helper's click handler directly with a null view. The profile is
			// loaded in the background, and the Profile screen then opens with verify set to true.
			new OnAccountClickListenerPleaseWait<Record>(mContext, R.id.menu_profile) {
				public void onClick(View v) {
					super.onClick(v);
				}

				public Record doInBackground() throws Exception {
					return WebServices.profile(mContext);
				}

				public void onSuccess(Record record) {
					record.put("verify", true);
					mContext.triggerAction(AccountActivity.class, "Profile", record);
				}
			}.onClick(null);
			return;
		} 
		
		if (!hasNetwork()) {
			mListener.onNoNetworkConnection();
			return;
		} 
			
		new PleaseWait<Record>(mContext) {
			@Override
			public Record doInBackground() throws Exception {
				Record profile = WebServices.profile(mContext);
				// If any mobile is present, the purchase is reserved on the server and its answer
				// (with the purchase_type and purchase_id that cancelPurchase sends) replaces the
				// profile, so that onSuccess takes the payment branch. For example, mobile 12345
				// becomes mUserMobile "+12345", which getSMSInstructions reads later.
				if (!profile.isEmpty("mobile") || !profile.isEmpty("mobile_unverified")) {
					// fall back to the unverified number when no verified one is set
					String mobile = profile.isEmpty("mobile") ? profile.get("mobile_unverified") : profile.get("mobile");
					mUserMobile = "+" + mobile;
					profile = reservationAPI(mContext);
				}
				return profile;
			}

			@Override
			public void onSuccess(Record record) {
				// the profile is returned only when the user has no phone number yet
				if (record.containsKey("mobile")) {
					new PhoneDialog(mContext, record) {
						public void onUpdateSuccess() {
							// Restarts the whole flow from the login check once the phone number
							// is saved, so the reservation is made with the new number.
							Purchase.this.execute();
						}
					};
				} else {
					if (mCharge)
						confirmPaymentOverSMS(record);
					else mListener.onSuccess();
				}
			}
		}.execute(mContext);
	}
	
	private boolean isLoggedIn() {
		return User.isLoggedIn(mContext);
	}

	private boolean hasNetwork() {
		return Global.hasNetworkConnection(mContext);
	}

	/**
	 * Checks only for telephony hardware. A device without it, such as a Wi-Fi-only tablet, gets
	 * manual instructions instead of an automatic SMS.
	 */
	private boolean canSendSMS() {
		PackageManager pm = mContext.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	private void confirmPaymentOverSMS(final Record record) {
		if (canSendSMS()) {
			createPurchaseDialog(getSMSWarning(), record, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendSMS(record);
				}
			});
		} else {
			// Here the app sends no SMS: accepting only reports success, and the dialog text tells
			// the user what to send and from which number.
			createPurchaseDialog(getSMSInstructions(mUserMobile), record, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onSuccess();
				}
			});
		}
	}
	
	private void sendSMS(final Record record) {
		SmsMessage sms = new SmsMessage(mContext, getSMSNumber(), getSMSMessage());
		// Success is reported as soon as the message is built, before the send result is known. A
		// later send error still calls onMessageSendingError and cancels the reservation.
		mListener.onSuccess();
		
		// The receiver is set before sendSMS so that a send error reaches this listener.
		sms.setSendReceiver(new SmsMessage.SmsEventListener() {
			@Override
			public void onSuccess() {}

			@Override
			public void onError(int errorCode) {
				mListener.onMessageSendingError();
				cancelPurchase(record);
			}
		});
		sms.sendSMS();
	}
	
	private void createPurchaseDialog(String warningMessage, final Record record, final View.OnClickListener onAccepted) {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// A new View is created only because View.OnClickListener takes one. The
					// callbacks in this class ignore it.
					onAccepted.onClick(new View(mContext));
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					mListener.onDialogCanceled();
					// Declining releases the server reservation made during execute.
					cancelPurchase(record);
					break;
				}
				dialog.dismiss();
			}
		};

		// When the activity is finishing, nothing is shown, neither button listener runs, and the
		// reservation is left as it is.
		if (!mContext.isFinishing()) {
			new AlertDialog.Builder(mContext)
					.setCancelable(false)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.Please_confirm)
					.setMessage(warningMessage)
					.setPositiveButton(R.string.Confirm, dialogClickListener)
					.setNegativeButton(R.string.Cancel, dialogClickListener).show();
		}
	}
	
	private void cancelPurchase (final Record record) {
		
		Runnable cancelPurchaseTask = new Runnable() {

			@Override
			public void run() {
				try {
					// Uses purchase_type and purchase_id from the reservation answer. Any failure,
					// including a missing id, is only printed, and the caller is not told.
					WebServices.purchase_cancel(mContext, record.get("purchase_type"), record.getInt("purchase_id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		};
		
		// Runs on its own thread because Android does not allow network calls on the main thread.
		// Nothing waits for it to finish.
		Thread t = new Thread(cancelPurchaseTask);
		t.start();
	}
	
	protected String getString(int id) {
		return mContext.getString(id);
	}
	
	protected abstract String getSMSInstructions(String userMobile);

	protected abstract String getSMSMessage();

	protected abstract String getSMSNumber();

	protected abstract String getSMSWarning();

	protected abstract Record reservationAPI(Context context) throws IllegalArgumentException, IOException, JSONException, UnauthroziedException;
}
