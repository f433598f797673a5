/*
 * Makes a click-triggered task require a logged-in user. If nobody is logged in, it skips the
 * background work, opens the account activity's Index action, and registers a post-login callback
 * that clicks the calling button again, which restarts this check.
 */
package com.ixralor;

import android.support.v4.app.FragmentActivity;

import com.dalmeria.studio.DalmeriaActivity;
import com.ixralor.account.AccountActivity;

public abstract class OnAccountClickListenerPleaseWait<RESULT> extends OnClickListenerPleaseWait<RESULT> {
	
	Integer mCallerButtonID;
	
	public OnAccountClickListenerPleaseWait(DalmeriaActivity context, Integer callerButtonID) {
		super(context);
		mCallerButtonID = callerButtonID;
	}
	
	/**
	 * Returning true makes execute skip the task. The context must be an AppActivity, and
	 * mCallerButtonID must be a view id in that activity.
	 */
	@Override
	protected boolean onInstant(final FragmentActivity context) {
		boolean loginRequired = false;
		if (!User.isLoggedIn(context)) { // Login required.
			OldTrigger.triggerAction(context, AccountActivity.class, "Index");
			((AppActivity) context).setLoginPostAction(new AppActivity.OnPostLoginActionListener() {
				
				@Override
				public void OnLoginComplete() {
					context.findViewById(mCallerButtonID).performClick();
				}
			});
			loginRequired = true;
		}
		return loginRequired;
	}
	
}
