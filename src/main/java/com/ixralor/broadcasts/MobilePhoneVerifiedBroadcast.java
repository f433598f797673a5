/*
 * Handles the phone-verified broadcast by showing a long toast that confirms verification and
 * recording the user's verified status as true. The extras in the Bundle are ignored.
 */
package com.ixralor.broadcasts;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.ixralor.R;
import com.ixralor.User;

public class MobilePhoneVerifiedBroadcast extends BaseBroadcastReceiver
{
    @Override
    protected String getUniqueIdentifier()
    {
        return "MobilePhoneVerifiedBroadcast";
    }

    @Override
    public void onReceive(Context context, Bundle data)
    {
        Toast.makeText(context, R.string.You_have_successfully_verified_your_mobile_phone_number, Toast.LENGTH_LONG).show();
        User.setVerifyStatus(context, true);
    }
}
