/*
 * Asks the user to confirm a variation's SMS purchase in a non-cancelable AlertDialog that lists
 * its SMS prices per operator. The given listener is called only when Confirm is pressed.
 */
package com.ixralor.subscription.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.R;

import java.util.HashMap;

public class SubscriptionPurchaseDialog {

    private Context mContext;

    public void show(final Context context, Record result, final View.OnClickListener onAccepted) {

        // Must be set before getDialogMessage, which reads its strings through mContext.
        mContext = context;
        String message = getDialogMessage(result);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The callback is a View.OnClickListener, so a new View is made only to
                        // fill its argument.
                        onAccepted.onClick(new View(context));
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // quit the dialog
                        break;
                }
                // Both buttons end by dismissing the dialog.
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.Please_confirm)
                .setMessage(message)
                .setPositiveButton(R.string.Confirm, dialogClickListener)
                .setNegativeButton(R.string.Cancel, dialogClickListener)
                .show();
    }

    private String getDialogMessage(Record variation) {
        // The variation's "prices" value is treated as a map, and its "sms" list gives one line
        // per entry: an operator "A" with price 100 becomes "A: 100 din.".
        Record prices = new Record((HashMap<String, Object>) variation.getObject("prices"));
        RecordSet pricesList = prices.getRecordSet("sms");

        StringBuilder message = new StringBuilder();

        message.append(mContext.getString(R.string.This_amount_will_be_purchased_via_sms));
        message.append("\n\n");
        message.append(mContext.getString(R.string.Price_) + "\n\n");

        for (Record price : pricesList) {
            message.append(price.get("operator") + ": " + price.get("price") + " din.\n");
        }

        return message.toString();
    }
}
