/*
 * Builds a click listener that gathers the stored log entries into text. When log reading is
 * permitted, it shows that text in a dialog with a five-line comment field and a Send button, then
 * raises the soft keyboard for the field. Below Ice Cream Sandwich the READ_LOGS permission is
 * checked first, and a toast reports it when missing.
 */
package rs.dalmeria.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

public class Logger
{

    // TODO: Finish this
    public View.OnClickListener send(final Context context)
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder log = new StringBuilder();
                List<LogCatEntry> entries = Storage.read();
                // Each entry is rendered with LogCatEntry.toString and ends with one newline, so
                // the dialog message lists one entry per line.
                for (LogCatEntry entry : entries) {
                    log.append(entry.toString());
                    log.append("\n");
                }
                boolean canReadLogs = true;
                // From API 14 on, the check is skipped and canReadLogs stays true.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    int result = context.checkCallingOrSelfPermission("android.permission.READ_LOGS");
                    canReadLogs = result == PackageManager.PERMISSION_GRANTED;
                }
                if (canReadLogs)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Additional comment");
                    builder.setMessage(log);
                    final EditText comment = new EditText(context);
                    comment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    comment.setGravity(Gravity.LEFT | Gravity.TOP);
                    comment.setLines(5);
                    builder.setView(comment);
                    // A null listener still makes the dialog create a Send button; its own click
                    // handler is attached after show, because getButton only returns the button
                    // once the dialog has been shown.
                    builder.setPositiveButton("Send", null);
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    // Don't close the alert on button click
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    // Focuses the comment field and opens the keyboard shortly afterwards, once
                    // the dialog is on screen.
                    showKeyboard(comment);
                }
                else
                {
                    showToast(context, "Error: Not enough permissions to read the logs");
                }
            }
        };
    }

    /**
     * Makes the view focusable and requests focus at once, then posts a task on the view's message
     * queue that asks the input method to show the keyboard 200 ms later. SHOW_FORCED keeps the
     * keyboard up until it is explicitly hidden.
     */
    public void showKeyboard(final View view)
    {
        // Workaround to allow showing the KeyBoard
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.setClickable(true);
        view.requestFocus();

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    private void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
