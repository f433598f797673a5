/*
 * Stores the opening intent in the static IntentHelpter.mActionIntent before startApplication(),
 * so what it starts can read it, then finishes itself.
 */
package com.ixralor;

import android.os.Bundle;

import com.ixralor.helpers.IntentHelpter;

/**
 * The app's entry: the launcher icon and movie links open it. It keeps the intent that opened it
 * for the dashboard (a movie link opens that movie there), starts the application and closes.
 */
public class Launcher extends AppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentHelpter.mActionIntent = getIntent();
        startApplication();
        finish();
    }
}
