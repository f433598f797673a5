/*
 * Runs a free movie purchase: the FREE type turns charging off in the base flow, so these SMS
 * hooks are never reached and just return null.
 */
package com.ixralor.purchase;

import com.dalmeria.studio.data.Record;
import com.ixralor.AppActivity;

public class FreeMoviePurchase extends PurchaseMovieBase {

	public FreeMoviePurchase(AppActivity context, Record data) {
		super(context, data, PurchaseType.FREE);
	}

	@Override
	protected String getSMSWarning() {
		return null;
	}

	@Override
	protected String getSMSNumber() {
		return null;
	}

	@Override
	protected String getSMSMessage() {
		return null;
	}

	@Override
	protected String getSMSInstructions(String userMobile) {
		return null;
	}
}
