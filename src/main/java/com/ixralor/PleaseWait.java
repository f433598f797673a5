/*
 * Wraps a RemoteAsyncTask so callers supply only doInBackground and onSuccess. execute first asks
 * onInstant whether to skip the work, then runs the task with a timeout read from Config. An
 * optional cancelable progress dialog is shown, and cancelling it cancels the task. Cancellation,
 * missing network, timeouts and other failures all end in onError, and the network cases also show
 * a toast. Other exceptions are reported to Rollbar, Answers and Crashlytics.
 */
package com.ixralor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dalmeria.studio.Config;
import com.dalmeria.studio.RemoteAsyncTask;
import com.rollbar.android.Rollbar;

public abstract class PleaseWait<RESULT> {
	
	boolean mShowProgress = true;
	
	/**
	 * With doNow true, execute runs inside this constructor, before any subclass constructor body
	 * has run.
	 */
	public PleaseWait(FragmentActivity context, boolean doNow) {
		if (doNow) {
			execute(context);
		}
	}
	
	public PleaseWait(FragmentActivity context, boolean doNow, boolean showProgress) {
		mShowProgress = showProgress;
		if (doNow) {
			execute(context);
		}
	}
	
	public PleaseWait(FragmentActivity context) {
		this(context, false);
	}
	
	private RemoteAsyncTask<RESULT> getTask(final Activity context) {
		return new RemoteAsyncTask<RESULT>() {
			
			@Override
			protected void onPreExecute() {
				if (mShowProgress) {
					// If showing the dialog throws, the exception is swallowed and the task
					// proceeds without a dialog.
					try {
						ProgressDialog pd = ProgressDialog.show(context, null, context.getString(R.string.please_wait));
						pd.setCancelable(true);
						pd.setCanceledOnTouchOutside(false);
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								getTask().cancel(true);
							}
						});
						setProgressDialog(pd);
					} catch (Exception e) {
						
					}
				}
			}
			
			@Override
			protected RESULT doInBackground() throws Exception {
				return PleaseWait.this.doInBackground();
			}
			
			@Override
			protected void onSuccess(RESULT result) {
				PleaseWait.this.onSuccess(result);
			}
			
			@Override
			protected void onCancelled() {
				PleaseWait.this.onError();
			}
			
			@Override
			protected void onError_NoNetwork() {
				Toast.makeText(context, R.string.network_required, Toast.LENGTH_LONG).show();
				PleaseWait.this.onError();
			}
			
			@Override
			protected void onError_NetworkTimeout() {
				Toast.makeText(context, R.string.network_error_occured, Toast.LENGTH_LONG).show();
				PleaseWait.this.onError();
			}
			
			@Override
			protected void onError_Other(Exception exception) {
				Rollbar.reportException(exception, "Please wait error");
				Answers.getInstance().logCustom(new CustomEvent("Please wait error"));
				Crashlytics.getInstance();
				Crashlytics.logException(exception);
				// Unauthorized errors are still reported and still reach onError, but get no
				// toast.
				if (!(exception instanceof UnauthroziedException)) {
					Toast.makeText(context, R.string.network_error_occured, Toast.LENGTH_LONG).show();
				}
				PleaseWait.this.onError();
			}
		};
	}
	
	public void execute(FragmentActivity context) {
		if (!onInstant(context)) {
			getTask(context).execute(context, Config.getInt(R.string._network_timeout, context));
		}
	}
	
	/**
	 * Hook run before the task starts; returning true skips the background work entirely.
	 */
	protected boolean onInstant(FragmentActivity context) {
		return false;
	}
	
	public abstract RESULT doInBackground() throws Exception;
	
	public abstract void onSuccess(RESULT result);
	
	public void onError() {}
}
