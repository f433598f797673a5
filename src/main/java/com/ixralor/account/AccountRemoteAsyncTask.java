/*
 * Runs an account request with the network timeout from configuration and turns its outcome into
 * UI feedback on the owning AppActivity. The submit button is hidden before the request starts.
 * Every failure path shows it again, but the success path leaves it hidden for the subclass to
 * handle. A response counts as success when it holds a usable token or any "success" field.
 */
package com.ixralor.account;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.data.Record;
import com.ixralor.AppActivity;
import com.ixralor.R;
import com.ixralor.UnauthroziedException;

public abstract class AccountRemoteAsyncTask extends RemoteAsyncTask<Record> {

    private final AppActivity mActivity;

    public abstract void onSuccess(String token, Record response);

    /**
     * The request starts as soon as the object is constructed, so creating an anonymous subclass
     * is enough to send it. Subclasses must not call execute again.
     */
    public AccountRemoteAsyncTask(AppActivity activity) {
        mActivity = activity;
        execute(mActivity, Config.getInt(R.string._network_timeout, mActivity));
    }

    @Override
    protected void onPreExecute() {
        mActivity.hideButton();
    }

    @Override
    protected void onSuccess(Record result) {
        // A token is accepted only if it is non-null, non-empty and not the literal text "null".
        if (result.get("token") != null && !result.get("token").isEmpty() && !result.get("token").equals("null")) {
            onSuccess(result.get("token"), result);
        } else if (result.get("success") != null) {
            // The presence of a "success" key alone chooses this path, whatever its value, so the
            // subclass must check the value itself.
            onSuccess(null, result);
        } else {
            mActivity.showButton();
            mActivity.showToast(!result.isEmpty("message") ? result.get("message") : mActivity.getString(R.string.network_login_error), true);
        }
    }

    @Override
    protected void onCancelled() {
        mActivity.showButton();
    }

    @Override
    protected void onError_NoNetwork() {
        mActivity.showToast(R.string.network_required);
        mActivity.showButton();
    }

    @Override
    protected void onError_NetworkTimeout() {
        mActivity.showToast(R.string.network_error_occured);
        mActivity.showButton();
    }

    @Override
    protected void onError_Other(Exception e) {
        // UnauthroziedException gets no toast here, but the button is still restored.
        if (!(e instanceof UnauthroziedException)) mActivity.showToast(R.string.network_error_occured);
        mActivity.showButton();
    }

}
