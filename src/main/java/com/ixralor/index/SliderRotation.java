/*
 * Waits one home slider interval on a background thread, then, unless cancelled, moves the scroll
 * view to the stored position on the UI thread.
 */
package com.ixralor.index;

import android.os.AsyncTask;

import com.dalmeria.studio.view.LockingHorizontalScrollView;
import com.ixralor.R;

class SliderRotation extends AsyncTask<Object, Integer, Boolean> {
	private final int mPosition;
	private LockingHorizontalScrollView mQuotations;
	public SliderRotation(LockingHorizontalScrollView quotations, int position) {
		this.mQuotations = quotations;
		this.mPosition = position;
	}

	@Override
	public Boolean doInBackground(Object... params) {
		try {
			Thread.sleep(mQuotations.getContext().getResources().getInteger(R.integer._home_slider_interval_in_milliseconds));
			
			publishProgress(0);
		} catch (InterruptedException e) {
		}

		return !isCancelled();
	}

	protected void onPostExecute(Boolean result) {
		if (result) {
			this.mQuotations.setPosition(mPosition, true);
		}

		// Drops the view reference so the finished task holds no view.
		mQuotations = null;
	}
}
