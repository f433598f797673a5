/*
 * Sends one text message with SmsManager and reports its sent and delivered results to optional
 * listeners. Each sendSMS call registers one-shot broadcast receivers under action names that
 * carry a suffix unique to that call, and builds the matching PendingIntents. The message goes out
 * only when SEND_SMS is already granted. Otherwise the permission is requested, and
 * sendSMSOnButtonOK must be called later to send with the intents already prepared.
 * unregisterReceivers drops any receivers whose broadcast never came. The static number and
 * message fields take the values of the most recently constructed instance.
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;

import com.ixralor.movies.MovieDetailsActivity;

import java.util.ArrayList;

import rs.dalmeria.debug.LogCat;

import static android.Manifest.permission.SEND_SMS;

public class SmsMessage {
    /**
     * Static, so it holds the number of whichever instance was constructed last, and
     * getPhoneNumber returns it without needing an instance.
     */
    private static String PHONE_NUMBER;
    /**
     * Counts sendSMS calls across all instances in the process. For example, the third call
     * anywhere gives the suffix ".3" and the actions SMS_SENT.3 and SMS_DELIVERED.3.
     */
    private static int sSendCount = 0;
    private PendingIntent sendingIntent = null;
    private PendingIntent deliveryIntent = null;
    /**
     * Static like PHONE_NUMBER, so getMESSAGE returns the text of the last constructed instance.
     */
    private static String MESSAGE;
    private final Context mContext;
    private final String mMessage;
    private final String mPhoneNumber;
    /**
     * Receivers still waiting for their broadcast. Each one removes itself after it fires, and
     * unregisterReceivers handles the rest.
     */
    private final ArrayList<BroadcastReceiver> mRegisteredReceivers = new ArrayList<>();
    private SmsEventListener mSendListener;
    private SmsEventListener mDeliveryListener;

    public SmsMessage(Context context, String phoneNumber, String message) {
        mContext = context;
        mMessage = message;
        mPhoneNumber = phoneNumber;
        PHONE_NUMBER = phoneNumber;
        MESSAGE = message;
    }

    public static String getPhoneNumber() {
        return PHONE_NUMBER;
    }

    public static String getMESSAGE() {
        return MESSAGE;
    }

    public SmsMessage setSendReceiver(SmsEventListener receiver) {
        mSendListener = receiver;
        return this;
    }

    public SmsMessage setDeliveryReceiver(SmsEventListener receiver) {
        mDeliveryListener = receiver;
        return this;
    }

    public void sendSMS() {
        Global.debug("Sending SMS message to " + mPhoneNumber + ":\n" + mMessage, 4);
        // Each send has actions of its own, so its results reach only its own receivers.
        final String id = "." + ++sSendCount;
        if (mSendListener != null) {
            // Kept in a field because sendSMSOnButtonOK reads it. Without a send listener this
            // keeps its earlier value, which is null until this instance sets it.
            sendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("SMS_SENT" + id), PendingIntent.FLAG_IMMUTABLE);
            mContext.registerReceiver(
                    addReceiver(
                            new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // The platform sets the result code on the sent broadcast.
                                    // RESULT_OK calls onSuccess, and any other code is passed to
                                    // onError unchanged.
                                    switch (getResultCode()) {
                                        case Activity.RESULT_OK:
                                            mSendListener.onSuccess();
                                            break;

                                        default:
                                            mSendListener.onError(getResultCode());
                                            break;
                                    }
                                    // One-shot: after the first result this listener hears nothing
                                    // more. Removing it from the list keeps unregisterReceivers
                                    // from unregistering it a second time.
                                    mContext.unregisterReceiver(this);
                                    mRegisteredReceivers.remove(this);
                                }
                            }
                    ),

                    new IntentFilter("SMS_SENT" + id)
            );
        }

        if (mDeliveryListener != null) {
            // It uses the same request code 0 as the sent intent, but the action differs, so the
            // two PendingIntents stay separate. Without a delivery listener the field keeps its
            // earlier value.
            deliveryIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("SMS_DELIVERED" + id), PendingIntent.FLAG_IMMUTABLE);
            mContext.registerReceiver(
                    addReceiver(
                            new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    switch (getResultCode()) {
                                        case Activity.RESULT_OK:
                                            mDeliveryListener.onSuccess();
                                            break;

                                        default:
                                            mDeliveryListener.onError(getResultCode());
                                            break;
                                    }
                                    mContext.unregisterReceiver(this);
                                    mRegisteredReceivers.remove(this);
                                }
                            }
                    ),
                    new IntentFilter("SMS_DELIVERED" + id)
            );
        }

        if (mContext instanceof MovieDetailsActivity) {
            Log.d("SMS", "sendSMS: sms called from movies activity");
            LogCat.debug("sms called from movies activity");
        }

        //checking permission for sms
        if (ContextCompat.checkSelfPermission(mContext, SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission nothing is sent. SEND_SMS is requested with request code 2 on
            // either branch, and the receivers above stay registered. This path casts mContext to
            // Activity, so a non-Activity context throws ClassCastException here.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, SEND_SMS))


                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{SEND_SMS}, 2);


            else
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{SEND_SMS}, 2);

        } else {
            sendSMSOnButtonOK();
            Log.i("SmsMessage", "SMS Message sent to " + mPhoneNumber);
        }
    }

    /**
     * Records the receiver and hands it back, so tracking and registration happen in one
     * expression.
     */
    private BroadcastReceiver addReceiver(BroadcastReceiver broadcastReceiver) {
        mRegisteredReceivers.add(broadcastReceiver);
        return broadcastReceiver;
    }

    /**
     * Unregisters every receiver recorded by addReceiver that has not unregistered itself yet.
     */
    public void unregisterReceivers() {
        // Receivers that already fired have removed themselves, so only pending ones are
        // unregistered. Clearing afterwards leaves the list empty for the next send.
        for (BroadcastReceiver receiver : mRegisteredReceivers) {
            if (receiver != null) {
                mContext.unregisterReceiver(receiver);
            }
        }
        mRegisteredReceivers.clear();
    }

    /**
     * Sends with this message's pending intents. A null intent means no broadcast is sent for that
     * stage.
     */
    public void sendSMSOnButtonOK() {
        // The service centre argument is null, so the platform default is used.
        SmsManager
                .getDefault()
                .sendTextMessage(mPhoneNumber, null, mMessage, sendingIntent, deliveryIntent);
    }

    /**
     * Callbacks for one stage, either sent or delivered. onError receives the non-OK result code.
     */
    public interface SmsEventListener {
        void onSuccess();

        void onError(int errorCode);
    }
}
