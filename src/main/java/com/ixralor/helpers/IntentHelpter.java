/*
 * Static fields holding an action type, an action view and an Intent, shared across the process.
 */
package com.ixralor.helpers;

import android.content.Intent;

public class IntentHelpter
{
    public static String mActionType;
    public static String mActionView;
    public static Intent mActionIntent;
}
