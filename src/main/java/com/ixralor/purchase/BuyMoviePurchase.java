/*
 * Supplies the buy variant of a movie purchase: it passes the BUY type to the shared movie flow
 * and builds the SMS texts from the movie record. The warning lists the MTS price from
 * sms_prices.buy next to buy_price for other operators. The manual instructions show only
 * buy_price in RSD, the target number from sms_number and the buy_sms_code, and ignore the user's
 * mobile.
 */
package com.ixralor.purchase;

import android.util.Log;

import com.dalmeria.studio.data.Record;
import com.ixralor.R;
import com.ixralor.movies.MoviesActivity;

public class BuyMoviePurchase extends PurchaseMovieBase{

	public BuyMoviePurchase (MoviesActivity context, Record data) {
		super(context, data, PurchaseType.BUY);
	}

	@Override
	protected String getSMSWarning() {
		return getString(R.string.This_amount_will_be_charged_via_SMS) + "\n\n"
			+ getString(R.string.Price_) + "\n"
			+ getString(R.string.mts_operator) + " " + getMTSPrice() + " " + getString(R.string.price_currency) + "\n"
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
		String price = getString(R.string.Price_) + " " + getPrice() + " RSD";
		String basic = getString(R.string.in_order_to_complete_the_purchase_please_send_the_following_sms_message_to_the_number);
		String number = " " +getNumber() + ":\n\n";
		
		return price
				+ "\n\n" + basic
				+ number + getSMSMessage()
				;
	}
	
	private String getPrice() {
		Log.d("BRADA_DATA", mData.toString());
		return mData.get("buy_price");
	}
	
	private String getMTSPrice() {
		// Expects sms_prices to hold a buy entry. A missing or empty mts value is replaced by the
		// price_obtain_problem text rather than shown blank.
		Record smsPrice = (Record) mData.getObject("sms_prices");
		Record buyPrice = (Record) smsPrice.getObject("buy");
		String price = buyPrice.get("mts");
		if (price == null || price.isEmpty()) 
			price = getString(R.string.price_obtain_problem);
		
		return price;
	}
}
