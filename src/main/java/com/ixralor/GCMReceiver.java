/*
 * Handles push messages and registration changes. Each message goes to a new Executor, which
 * builds a notification from the flash, title and content fields. For the two purchase actions it
 * also points the notification at the matching screen and sends a MoviePurchasedBroadcast carrying
 * the whole message. A new registration id is sent to WebServices.subscribe on a background
 * AsyncTask, and a Google Play services error shows a dialog warning that notifications will not
 * arrive.
 */
package com.ixralor;

import android.content.Context;
import android.os.AsyncTask;

import com.dalmeria.studio.DalmeriaNotification;
import com.dalmeria.studio.PushBroadcastReceiver;
import com.dalmeria.studio.data.Record;
import com.ixralor.api.WebServices;
import com.ixralor.broadcasts.MoviePurchasedBroadcast;
import com.ixralor.index.IndexActivity;
import com.ixralor.movies.MoviesActivity;

public class GCMReceiver extends PushBroadcastReceiver {

    @Override
    protected String defineSenderId(Context context) {
        return "YOUR_GCM_SENDER_ID";
    }

    @Override
    protected void handleMessage(Context context, Record message) {
        new Executor(message).handle(context);
    }

    @Override
    protected void handleNewRegistrationId(final Context context, String oldRegistrationId, final String newRegistrationId) {
        // The subscribe call runs off the main thread. Its response is not used, and a failure is
        // only printed, with no retry here.
        new AsyncTask<Void, Void, Record>() {
            @Override
            protected Record doInBackground(Void... voids) {
                Record response = null;

                try {
                    response = WebServices.subscribe(context, newRegistrationId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }
        }.execute();
    }

    @Override
    protected void onGooglePlayServicesError(Context context, int code) {
        new SimpleDialog(
                context,
                R.string.application_could_not_access_google_play_services_on_your_phone_you_will_not_be_able_to_recive_any_notifications_,
                null
        );
    }

    // region Classes

    private class Executor {

        /**
         * Values of the action field that select a target screen; other actions still get a
         * notification, but no triggered activity is set here.
         */
        private static final String ACTION_PURCHASED_MOVIE = "purchased_movie";
        private static final String ACTION_PURCHASED_PACKAGE = "purchased_package";

        private final Record data;

        private final int mKey;

        private final String mAction;
        private final String mFlash;
        private final String mTitle;
        private final String mContent;

        public Executor(Record data) {
            this.data = data;
            // key is read as an int and passed as the argument of MoviesActivity's Details action.
            this.mKey = data.getInt("key");
            // The action field must be present, because handle calls equals on it.
            this.mAction = data.get("action");
            this.mFlash = data.get("flash");
            this.mTitle = data.get("title");
            this.mContent = data.get("content");
        }

        public void handle(Context context) {
            // The notification id is a random int from 0 to 99999.
            DalmeriaNotification notification = new DalmeriaNotification(
                    (int) (Math.random() * 100000),
                    R.drawable.notification_ic,
                    mFlash,
                    mTitle,
                    mContent
            );

            // A purchased movie opens MoviesActivity's Details for mKey; both purchase actions
            // send the same MoviePurchasedBroadcast with the raw message.
            if (mAction.equals(ACTION_PURCHASED_MOVIE)) {
                notification.setTriggeredActivity(context, MoviesActivity.class, "Details", mKey);
                new MoviePurchasedBroadcast().send(context, data);
            }

            if (mAction.equals(ACTION_PURCHASED_PACKAGE)) {
                // A purchased package leads back to IndexActivity's ShowSplash action.
                notification.setTriggeredActivity(context, IndexActivity.class, "ShowSplash");
                new MoviePurchasedBroadcast().send(context, data);
            }

            // Every message is dispatched, matched action or not, with false as the flag.
            notification.dispatch(context, false);
        }

    }

    // endregion

}
