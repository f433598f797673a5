/*
 * Drives page-by-page loading for a RecordSetAdapter: trigger starts a RemoteAsyncTask that calls
 * the subclass's getData, using the adapter's current count as the offset, and appends the result.
 * Three flags hold the state: loading blocks overlapping requests, error blocks further requests
 * until tryAgain clears it, and finished is set once a page comes back empty. Each phase is
 * reported to abstract hooks along with the shared footer view, whose click listener offers a
 * retry.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.dalmeria.studio.RemoteAsyncTask;
import com.ixralor.UnauthroziedException;

public abstract class RecordSetPaginator {
	private boolean mFinished;
	private boolean mLoading;
	private boolean mError;
	/**
	 * Footer taken from the adapter's mPaginatorLayout on first use; its click listener is
	 * installed only once.
	 */
	private View mPreloaderView = null;

	public RecordSetPaginator() {
		mFinished = false;
		mLoading = false;
		mError = false;
	}

	public void trigger(final RecordSetAdapter adapter) {

		// Does nothing while a request is running, after an error, or once an empty page has been
		// received.
		if (!mLoading && !mError && !mFinished) {

			this.getFooterPreloader(adapter);

			new RemoteAsyncTask<RecordSet>() {

				@Override
				protected void onPreExecute() {
					Log.d("TRIGGER", "TRIGGERED");
					RecordSetPaginator.this.mLoading = true;
					RecordSetPaginator.this.onPreExecute(adapter,
							RecordSetPaginator.this
									.getFooterPreloader(adapter));
				}

				@Override
				protected RecordSet doInBackground() throws Exception {
					// The offset is the number of records already in the adapter: after two pages
					// of 20 it is 40.
					return RecordSetPaginator.this.getData(adapter,
							adapter.getCount());
				}

				@Override
				protected void onSuccess(RecordSet data) {
					RecordSetPaginator.this.mLoading = false;
					// Records are appended before the finished check, so an empty page adds
					// nothing, then marks the paginator finished and calls onFinished after
					// onPostExecute.
					adapter.add(data);
					RecordSetPaginator.this.onPostExecute(adapter,
							RecordSetPaginator.this
									.getFooterPreloader(adapter));

					if (data.isEmpty()) {
						RecordSetPaginator.this.mFinished = true;
						RecordSetPaginator.this.onFinished(adapter,
								RecordSetPaginator.this
										.getFooterPreloader(adapter));
					}
				}

				@Override
				protected void onCancelled() {
					RecordSetPaginator.this.mLoading = false;
				}

				@Override
				protected void onError_NoNetwork() {
					RecordSetPaginator.this.mError = true;
					RecordSetPaginator.this.mLoading = false;
					RecordSetPaginator.this.onError_NoActiveNetwork(
							adapter,
							RecordSetPaginator.this
									.getFooterPreloader(adapter));
				}

				@Override
				protected void onError_NetworkTimeout() {
					RecordSetPaginator.this.mError = true;
					RecordSetPaginator.this.mLoading = false;
					RecordSetPaginator.this.onError_NetworkError(
							adapter,
							RecordSetPaginator.this
									.getFooterPreloader(adapter));
				}

				@Override
				protected void onError_Other(Exception e) {
					RecordSetPaginator.this.mError = true;
					RecordSetPaginator.this.mLoading = false;

					// Unauthorized failures still set the error flag but skip the
					// onError_NetworkError hook.
					if(!(e instanceof UnauthroziedException))
					RecordSetPaginator.this.onError_NetworkError(adapter,
							RecordSetPaginator.this.getFooterPreloader(adapter));

				}

			}.execute(adapter.getContext(), 10);
		}

	}

	/**
	 * Clears only the error flag; a finished paginator stays finished.
	 */
	public void tryAgain(RecordSetAdapter adapter) {
		mError = false;
		trigger(adapter);
	}

	private View getFooterPreloader(final RecordSetAdapter adapter) {

		if (mPreloaderView == null) {
			mPreloaderView = adapter.mPaginatorLayout;
			mPreloaderView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Retries only when no request is running and the subclass's onTryAgain
					// returns true.
					if (!mLoading) {
						if (RecordSetPaginator.this.onTryAgain(adapter,
								RecordSetPaginator.this
										.getFooterPreloader(adapter))) {
							tryAgain(adapter);
						}
					}
				}
			});
		}

		return mPreloaderView;
	}

	public View getFooterPreloader() {
		return mPreloaderView;
	}

	abstract protected void onPreExecute(RecordSetAdapter adapter,
			View footerPreloader);

	/**
	 * offset is the adapter's record count at the time of the request; returning an empty set ends
	 * pagination.
	 */
	abstract protected RecordSet getData(RecordSetAdapter adapter, int offset)
			throws Exception;

	abstract protected void onPostExecute(RecordSetAdapter adapter,
			View footerPreloader);

	abstract protected void onError_NoActiveNetwork(RecordSetAdapter adapter,
			View footerPreloader);

	abstract protected void onError_NetworkError(RecordSetAdapter adapter,
			View footerPreloader);

	abstract protected void onFinished(RecordSetAdapter adapter,
			View footerPreloader);

	abstract protected boolean onTryAgain(RecordSetAdapter adapter,
			View footerPreloader);

	/**
	 * Builds the footer view; the adapter calls this once while attaching and stores the result as
	 * mPaginatorLayout.
	 */
	public abstract View getFooterPreloader(Context context);
}
