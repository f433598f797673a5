/*
 * Callbacks that Purchase uses to report success or why it stopped.
 */
package com.ixralor.purchase;

public interface PurchaseListener {
	void onSuccess();
	void onUserNotLoggedIn();
	void onNoNetworkConnection();
	void onMessageSendingError();
	void onDialogCanceled();
}
