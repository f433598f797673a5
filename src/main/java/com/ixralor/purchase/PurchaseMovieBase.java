/*
 * Adds movie behaviour on top of Purchase. The purchase type decides whether payment is needed,
 * the listener decides what each outcome does in the activity, and the reservation posts the movie
 * id with the type name. Subclasses only supply the SMS texts.
 */
package com.ixralor.purchase;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.ixralor.AppActivity;
import com.ixralor.R;
import com.ixralor.SimpleDialog;
import com.ixralor.UnauthroziedException;
import com.ixralor.account.AccountActivity;
import com.ixralor.api.WebServices;
import com.ixralor.movies.MovieHeader;
import com.ixralor.player.PlayerActivity;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;

public abstract class PurchaseMovieBase extends Purchase {

	enum PurchaseType {
		FREE, RENT, BUY
	};
	
	private final Record mMovie;
	private final PurchaseType mType;
	
	protected PurchaseMovieBase (final AppActivity activity, final Record movie, final PurchaseType purchaseType) {
		// Only FREE turns charging off. RENT and BUY both go through the SMS confirmation.
		super(activity, movie, purchaseType != PurchaseType.FREE, new PurchaseListener() {

			@Override
			public void onSuccess() {
				if (purchaseType == PurchaseType.FREE)
					PlayerActivity.playMovie(activity, movie);
				else 
					MovieHeader.showNote(activity, R.string.transaction_pending);
			}

			@Override
			public void onUserNotLoggedIn() {
				activity.triggerAction(AccountActivity.class, "Index");
				// After login, the listener's onSuccess runs directly and execute is not repeated.
				// A free movie starts playing, and a paid one only shows the pending note.
				activity.setLoginPostAction(new AppActivity.OnPostLoginActionListener() {
					@Override
					public void OnLoginComplete() {
						onSuccess();
					}
				});
			}

			@Override
			public void onNoNetworkConnection() {
				activity.showToast(R.string.network_connection_unavailable);
			}

			@Override
			public void onMessageSendingError() {
				new SimpleDialog(activity, R.string.there_was_an_error_sending_the_sms_message_, null);
				MovieHeader.clearNote(activity);
			}
			
			@Override
			public void onDialogCanceled() {}
		});
		
		mMovie = movie;
		mType = purchaseType;
		
	}
	
	
	protected String getNumber() {
		return mData.get("sms_number");
	}
	
	@Override
	protected Record reservationAPI(Context context) throws IllegalArgumentException, IOException, JSONException, UnauthroziedException {
		// The type is lower-cased with Locale.US so the name maps the same way on every device
		// locale; for example, RENT becomes rent.
		return WebServices.purchase_movie(context, mMovie.getInt("id"), mType.toString().toLowerCase(Locale.US));
	}
}
