/*
 * Buys a package by SMS. Charging is always on, and the reservation posts the package id. On
 * success the package is marked pending when the screen is a MoviesActivity, then the optional
 * OnPurchaseSuccess callback runs. The price texts combine an MTS price parsed from sms_prices.buy
 * with the plain price field.
 */
package com.ixralor.purchase;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.ixralor.AppActivity;
import com.ixralor.R;
import com.ixralor.UnauthroziedException;
import com.ixralor.account.AccountActivity;
import com.ixralor.api.WebServices;
import com.ixralor.movies.MoviesActivity;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasePackage extends Purchase {

	public PurchasePackage (final AppActivity activity, final Record pack, final OnPurchaseSuccess onPurchaseSuccess) {
		// Charging is passed as true, so every package purchase reaches the price dialog.
		super(activity, pack, true, new PurchaseListener() {

			@Override
			public void onSuccess() {
				if (activity instanceof MoviesActivity)
					((MoviesActivity)activity).markPackageAsPending(pack);
				if (onPurchaseSuccess != null)
					onPurchaseSuccess.onSuccess();
			}

			@Override
			public void onUserNotLoggedIn() {
				// Only opens the login screen. No post-login action is set, so the purchase must
				// be started again after login.
				activity.triggerAction(AccountActivity.class, "Index");
			}

			@Override
			public void onNoNetworkConnection() {
				activity.showToast(R.string.network_connection_unavailable);
			}

			@Override
			public void onMessageSendingError() {
				// A send error calls OnPurchaseSuccess again. It already ran once through
				// onSuccess when sendSMS built the message.
				if (onPurchaseSuccess != null)
					onPurchaseSuccess.onSuccess();
			}

			@Override
			public void onDialogCanceled() {}
		});
	}
	
	@Override
	protected Record reservationAPI(Context context) throws IllegalArgumentException, IOException, JSONException, UnauthroziedException {
		return WebServices.purchase_package(context, mData.getInt("id"));
	}
	
	@Override
	protected String getSMSWarning() {
		return getString(R.string.This_amount_will_be_charged_via_SMS) + "\n\n"
			+ getString(R.string.Price_) + "\n"
			+ getString(R.string.mts_operator) + " " + getPrice("mts") + " " + getString(R.string.price_currency) + "\n"
			+ getString(R.string.other_operators) + " " + getPrice() + " " + getString(R.string.price_currency) + "\n\n"
			;
	}

	@Override
	protected String getSMSNumber() {
		return mData.get("sms_number");
	}

	@Override
	protected String getSMSMessage() {
		return mData.get("buy_sms_code");
	}

	@Override
	protected String getSMSInstructions(String userMobile) {
		String basic = getString(R.string.in_order_to_complete_the_purchase_please_send_the_following_sms_message_to_the_number);
		// Reads buy_sms_number, while getSMSNumber sends to sms_number. These are separate keys of
		// the package record.
		String number = " " + mData.get("buy_sms_number") + ":\n\n";
		String message = getSMSMessage();
		String from = getString(R.string.from_the_numer) + " " + userMobile;
		String priceHeader = getString(R.string.Price_) + "\n";
		String priceMts = getString(R.string.mts_operator) + " " + getPrice("mts") + " " + getString(R.string.price_currency);
		String price = getString(R.string.other_operators) + " " + getPrice() + " " + getString(R.string.price_currency);
		String duration = "\n\n" + getString(R.string.duration_of_rent);

		return basic
				+ number + message
				+ "\n\n" + from
				+ "\n\n" + priceHeader + priceMts + "\n" + price
				+ duration
		;
	}
	
	private String getPrice() {
		return mData.get("price");
	}
	
	@SuppressWarnings("rawtypes")
	private String getPrice(String key) {
		String price;
		if (key.equals("mts")) {
			// Reads sms_prices as a raw HashMap and turns its buy entry into JSON text with
			// toString. If that text is not valid JSON, or mts is absent, getString throws
			// JSONException and the price_obtain_problem text is returned.
			HashMap smsPrice = (HashMap) mData.getObject("sms_prices");
			String jsonStr = smsPrice.get("buy").toString();
	 		 try {
	 			  JSONObject json = new JSONObject(jsonStr);
	 			  price = json.getString("mts");
	 			  if (price == null || price.isEmpty()) 
	 				  price = getString(R.string.price_obtain_problem);
	 		 } catch (JSONException e) {
	 			price = getString(R.string.price_obtain_problem);
	 			 e.printStackTrace();
	 		}
		} else 
			price = mData.get("price");

		return price;
	}
	
	public interface OnPurchaseSuccess {
		void onSuccess();
	};
}
