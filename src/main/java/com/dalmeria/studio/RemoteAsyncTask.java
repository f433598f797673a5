/*
 * Runs a subclass's background work on an AsyncTask and turns its outcome into exactly one
 * callback on the main thread. A main-thread handler carries an optional timeout that cancels the
 * task. A shared flag stops the cancellation that follows a timeout from raising a second
 * callback. The progress dialog is dismissed once by whichever path ends first.
 */
package com.dalmeria.studio;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.InterruptedIOException;

/**
 * Remote work in the background, with its outcome routed to one callback on the main thread:
 * onSuccess with the result; onError_NoNetwork (nothing runs) when a connection is required and
 * missing; onError_NetworkTimeout when the timeout ran out or a socket or connect timeout was
 * thrown; onError_Other with any other exception of doInBackground, unchanged; onCancelled when
 * the task is cancelled. A progress dialog set during the work is dismissed at its end.
 */
public abstract class RemoteAsyncTask<RESULT> {

    /**
     * The task started by the latest execute; cancel reaches only this one.
     */
    private AsyncTask<Void, Void, RESULT> mTask;
    private ProgressDialog mProgressDialog;

    protected abstract void onPreExecute();

    protected abstract RESULT doInBackground() throws Exception;

    protected abstract void onSuccess(RESULT result);

    protected abstract void onCancelled();

    protected abstract void onError_NoNetwork();

    protected abstract void onError_NetworkTimeout();

    protected abstract void onError_Other(Exception e);

    protected boolean requiresNetworkConnection() {
        return true;
    }

    /**
     * @param timeout in seconds; null: none
     */
    public void execute(Context context, Integer timeout) {
        // This check runs before anything else, so onPreExecute is not called when the connection
        // is missing.
        if (requiresNetworkConnection() && !Global.hasNetworkConnection(context)) {
            onError_NoNetwork();
            return;
        }

        // Both onPostExecute and onCancelled clear this handler, so a pending timeout never fires
        // after the task has ended.
        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous classes share a flag that they can change.
        final boolean[] timedOut = { false };
        final AsyncTask<Void, Void, RESULT> task = mTask = new AsyncTask<Void, Void, RESULT>() {
            private Exception mException;

            @Override
            protected void onPreExecute() {
                RemoteAsyncTask.this.onPreExecute();
            }

            @Override
            protected RESULT doInBackground(Void... params) {
                try {
                    // An exception is kept rather than thrown, so onPostExecute can pick the error
                    // callback; the result is null in that case.
                    return RemoteAsyncTask.this.doInBackground();
                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(RESULT result) {
                handler.removeCallbacksAndMessages(null);
                dismissProgressDialog();
                if (mException == null) {
                    onSuccess(result);
                } else if (mException instanceof InterruptedIOException) {
                    onError_NetworkTimeout();
                } else {
                    onError_Other(mException);
                }
            }

            @Override
            protected void onCancelled(RESULT result) {
                handler.removeCallbacksAndMessages(null);
                // After a timeout the dialog is already dismissed and onError_NetworkTimeout has
                // already run, so this stays silent.
                if (!timedOut[0]) {
                    dismissProgressDialog();
                    RemoteAsyncTask.this.onCancelled();
                }
            }
        };

        if (timeout != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A task that the caller has already cancelled gets no timeout callback.
                    if (!task.isCancelled()) {
                        timedOut[0] = true;
                        // The onCancelled that follows sees timedOut and raises no second
                        // callback.
                        task.cancel(true);
                        dismissProgressDialog();
                        onError_NetworkTimeout();
                    }
                }
            }, timeout * 1000L);
        }
        // On the thread-pool executor, several tasks run in parallel instead of one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @return the running task, null before execute
     */
    public AsyncTask<?, ?, ?> getTask() {
        return mTask;
    }

    public void cancel(boolean mayInterruptIfRunning) {
        if (mTask != null) {
            mTask.cancel(mayInterruptIfRunning);
        }
    }

    public void setProgressDialog(ProgressDialog dialog) {
        mProgressDialog = dialog;
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the field makes any later call do nothing, so the dialog is dismissed only
            // once.
            mProgressDialog = null;
        }
    }
}
