/*
 * Shows the subscriptions passed in the intent and, for the chosen one, its variations, then lets
 * a logged-in user buy the selected variation by SMS. start puts the record set into the intent
 * under INTENT_KEY.SUBSCRIPTIONS, and onCreate reads it back as an ArrayList wrapped in a
 * RecordSet. Picking a subscription rebuilds the variations view, whose show reports its first
 * variation, so mSelectedVariation is reset to that and then follows clicks. The buy button goes
 * through login, a price confirmation dialog and an SMS send. The activity finishes with RESULT_OK
 * once delivery is reported.
 */
package com.ixralor.subscription;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dalmeria.studio.SmsMessage;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.AppActivity;
import com.ixralor.R;
import com.ixralor.User;
import com.ixralor.account.AccountActivity;
import com.ixralor.subscription.view.AbstractSubscriptionView;
import com.ixralor.subscription.view.SubscriptionPurchaseDialog;
import com.ixralor.subscription.view.SubscriptionView;
import com.ixralor.subscription.view.VariationsView;

import java.util.ArrayList;

import rs.dalmeria.android.ActivityTrigger.IntentReader;
import rs.dalmeria.android.ActivityTrigger.Trigger;

public class SubscriptionsActivity extends AppActivity {

    public enum INTENT_KEY {SUBSCRIPTIONS}

    public static void start(Context context, RecordSet subscriptions) {
        new Trigger(context, SubscriptionsActivity.class)
                .put(INTENT_KEY.SUBSCRIPTIONS, subscriptions)
                .start();
    }

    private VariationsView mVariationView;

    /**
     * Starts as the first variation of the first subscription and is replaced by clicks in the
     * variations view. The buy button reads the SMS number and code from it.
     */
    private Record mSelectedVariation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription__);

        // Any exception thrown while reading the extra or building the views closes the activity
        // instead of leaving a partly built screen.
        try {
            setTitle(R.string.By_subscription);

            final SubscriptionView subscriptionView = findViewById(R.id.subscription_container);
            mVariationView = findViewById(R.id.variations_container);

            final RecordSet subscriptions = new RecordSet((ArrayList) IntentReader.getSerializable(this, INTENT_KEY.SUBSCRIPTIONS));
            // default selection: first variation of the first subscription
            mSelectedVariation = subscriptions.get(0).getRecordSet("variations").get(0);

            subscriptionView.show(subscriptions, new AbstractSubscriptionView.OnSubscriptionSelected() {
                @Override
                public void onSelected(Record subscription) {
                    RecordSet variations = subscription.getRecordSet("variations");

                    // Showing the variations also reports their first one through this callback,
                    // so the selection moves to it whenever another subscription is picked.
                    mVariationView.show(variations, new AbstractSubscriptionView.OnSubscriptionSelected() {
                        @Override
                        public void onSelected(Record variation) {
                            mSelectedVariation = variation;
                        }
                    });
                }
            });

            final View btnBuy = findViewById(R.id.btn_buy);
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A user who is not logged in is sent to the login screen. The post-login
                    // action clicks this button again, so the same checks run once login
                    // completes.
                    if (!User.isLoggedIn(context())) {
                        triggerAction(AccountActivity.class, "Index");

                        setLoginPostAction(new OnPostLoginActionListener() {
                            @Override
                            public void OnLoginComplete() {
                                btnBuy.performClick();
                            }
                        });
                    } else if (mSelectedVariation == null) {
                        showToast(R.string.Please_choose_subscription);
                    } else {
                        SubscriptionPurchaseDialog dialog = new SubscriptionPurchaseDialog();

                        // The dialog's confirm button sends the SMS, while cancel just closes the
                        // dialog and nothing is sent.
                        dialog.show(SubscriptionsActivity.this, mSelectedVariation, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String smsCode = mSelectedVariation.get("sms_code");
                                SmsMessage message = new SmsMessage(SubscriptionsActivity.this, mSelectedVariation.get("sms_number"), smsCode);
                                // Only a delivery success counts as a purchase: it reports
                                // RESULT_OK to the caller and closes the screen. On an error
                                // report the screen stays open.
                                message.setDeliveryReceiver(new SmsMessage.SmsEventListener() {
                                    @Override
                                    public void onSuccess() {
                                        showToast(R.string.Sms_is_successfully_sent);
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                    }
                                });
                                message.sendSMS();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            finish();
        }
    }
}
