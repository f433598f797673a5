/*
 * Factory for a click listener that gathers the stored entries into one newline-separated text.
 * When the permission check passes, it opens a dialog with a five-line comment field and shows the
 * keyboard on it. Otherwise it shows an error toast.
 */
package rs.dalmeria.android.debug;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

public class Logger {

    /**
     * Returns a listener that asks for an additional comment on the collected logs
     */
    public View.OnClickListener send(final Context context) {
        return (View v) -> {
            final StringBuilder log = new StringBuilder();
            List<LogCatEntry> entries = Storage.read();

            for (LogCatEntry entry : entries) {
                log.append(entry.toString());
                log.append("\n");
            }

            // Check if we can access the log entry
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH || context.checkCallingOrSelfPermission(Manifest.permission.READ_LOGS) == PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Additional comment");
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE |
                        InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                input.setGravity(Gravity.LEFT | Gravity.TOP);
                input.setLines(5);
                alert.setView(input);

                // The listener is null here and is replaced on the button after show, because
                // getButton returns null until the dialog is shown. A listener set directly on the
                // button does not dismiss the dialog on click.
                alert.setPositiveButton("Send", null);

                final AlertDialog dialog = alert.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        (View view) -> {
                        }
                );

                // Focus the comment input and show the keyboard
                showKeyboard(input);
            } else {
                showToast(context, "Error: Not enough permissions to read the logs");
            }
        };
    }

    /**
     * Same steps as KeyboardHelper.show: focus now, then a forced keyboard request 200 ms later.
     */
    public void showKeyboard(final View view) {
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.setClickable(true);
        view.requestFocus();

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    private void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
