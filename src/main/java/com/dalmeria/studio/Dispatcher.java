/*
 * Relays an intent to the activity class named in its extras and then closes at once, so it never
 * stays on screen.
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * actionIntent() sends here every intent whose target is the calling activity's own class. This
 * starts a fresh instance of the class named in "_activity" with the same extras ("_action",
 * "_arguments", "_argument-i"), so that instance runs the action, and then finishes. A result
 * that the caller asked for is forwarded to the new instance.
 */
public class Dispatcher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String activity = getIntent().getStringExtra("_activity");
        if (activity != null) {
            try {
                Intent intent = new Intent(this, Class.forName(activity));
                // All extras are copied, so the new instance sees the same action and arguments as
                // the dispatcher did.
                intent.putExtras(getIntent().getExtras());
                // Because the dispatcher finishes right away, this flag passes the new activity's
                // result back to whoever started the dispatcher.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                Log.e("Dispatcher", "Activity " + activity + " does not exist!");
            }
        } else {
            Log.e("Dispatcher", "No activity to dispatch the action to");
        }
        // Runs on every path, including a missing or unknown class, so the dispatcher always
        // closes.
        finish();
    }
}
