/*
 * Builds the rent variant of a movie purchase, with texts taken from sms_prices.rent and
 * rent_sms_code. The warning and the instructions always list the MTS and VIP prices. The price
 * for the device's own network is looked up only to decide whether the full warning is shown. That
 * network comes from the telephony service's operator code and is mapped to a price key.
 */
package com.ixralor.purchase;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dalmeria.studio.data.Record;
import com.ixralor.R;
import com.ixralor.movies.MoviesActivity;

public class RentMoviePurchase extends PurchaseMovieBase{

	public RentMoviePurchase (MoviesActivity context, Record data) {
		super(context, data, PurchaseType.RENT);
	}

	@Override
	protected String getSMSWarning() {
		String warning = "";
		String rentPrice = getPrice();
		// Compares against the problem text itself: when no carrier is known, getPrice returns
		// exactly that string.
		if (!rentPrice.equals(getString(R.string.price_obtain_problem))) {
			warning += getString(R.string.This_amount_will_be_charged_via_SMS) + "\n\n"
			 + getString(R.string.Price_) + "\n"
			 + getString(R.string.mts_operator) + " " + getMTSPrice() + " " + getString(R.string.price_currency) + "\n"
			 + getString(R.string.other_operators) + " " + getVIPPrice() + " " + getString(R.string.price_currency) + "\n\n"
			 + getString(R.string.duration_of_rent);
		} else warning += "\n\n" + rentPrice;

		return warning;
	}
	
	@Override
	protected String getSMSNumber() {
		return mData.get("sms_number");
	}

	@Override
	protected String getSMSMessage() {
		return mData.get("rent_sms_code");
	}

	@Override
	protected String getSMSInstructions(String userMobile) {
		String basic = getString(R.string.in_order_to_complete_the_purchase_please_send_the_following_sms_message_to_the_number);
		String prefix = " ";
		String number = getNumber() + ":\n\n";
		String message = getSMSMessage();
		String from = getString(R.string.from_the_numer) + " " + userMobile;
		String priceHeader = getString(R.string.Price_) + "\n";
		String priceMts = getString(R.string.mts_operator) + " " + getMTSPrice() + " " + getString(R.string.price_currency);
		String price = getString(R.string.other_operators) + " " + getVIPPrice() + " " + getString(R.string.price_currency);
		String duration = "\n\n" + getString(R.string.duration_of_rent);

		return basic
				+ prefix + number + message
				+ "\n\n" + from
				+ "\n\n" + priceHeader + priceMts + "\n" + price
				+ duration
		;
	}
	
	private String getPrice() {
		Record smsPrice = (Record) mData.getObject("sms_prices");
		Record rentPrice = (Record) smsPrice.getObject("rent");
	    String carrier = getCellPhoneCarrier();
	    // The carrier name is used directly as a key of the rent price record; for example,
	    // telenor reads sms_prices.rent.telenor.
	    return carrier != null ? rentPrice.get(carrier) : getString(R.string.price_obtain_problem);
	}
	
	private String getMTSPrice() {
		Record smsPrice = (Record) mData.getObject("sms_prices");
		Record rentPrice = (Record) smsPrice.getObject("rent");
		String price = rentPrice.get("mts");
		if (price == null || price.isEmpty()) 
			price = getString(R.string.price_obtain_problem);
		
		return price;
	}
	
	private String getVIPPrice() {
		Record smsPrice = (Record) mData.getObject("sms_prices");
		Record rentPrice = (Record) smsPrice.getObject("rent");
		String price = rentPrice.get("vip");
		if (price == null || price.isEmpty()) 
			price = getString(R.string.price_obtain_problem);
		
		return price;
	}
	
	// maps the Serbian mobile network (MCC 220) to the carrier key used in the price list
	private String getCellPhoneCarrier () {
		String ServiceProvider = null;
		TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// getNetworkOperator gives the MCC and MNC run together. When it is empty, no carrier is
		// returned.
		String networkOperator = mTelephonyManager.getNetworkOperator();
		if (!networkOperator.isEmpty()) {
			int mcc = Integer.parseInt(networkOperator.substring(0, 3));
		    // The first three digits are the MCC and the rest are the MNC. So 22003 gives 220 and
		    // 3, which maps to mts, and 22005 gives MNC 5, which maps to vip.
		    int mnc = Integer.parseInt(networkOperator.substring(3));

		    if ( mcc==220 ) {
		      // MNC 1 and 2 both map to telenor. Any MNC not listed leaves the result null.
		      switch (mnc) {
		        case 1 :
		          ServiceProvider = "telenor";
		          break;
		        case 2 :
		          ServiceProvider = "telenor";
		          break;
		        case 3 :
		          ServiceProvider = "mts";
		          break;
		        case 5 :
		          ServiceProvider = "vip";
		          break;
		      }
		    }
		}
	    return ServiceProvider;
	}
}
