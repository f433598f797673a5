/*
 * Static soft keyboard helpers that show or hide the keyboard and bind one IME action to a click
 * listener. They also watch layout changes to report when the keyboard opens or closes.
 * setStateListener's layout callback compares the root view height with the visible window frame
 * and updates the static mIsOpened, which isOpened reads. That state is shared by every activity
 * that registers a listener.
 */
package rs.dalmeria.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Helper class for showing and hiding the soft keyboard
 */

public class KeyboardHelper {
    /**
     * Gap in pixels between the root view height and the visible frame above which the keyboard
     * counts as open; smaller gaps count as closed.
     */
    private static final int THRESHOLD = 100;
    /**
     * Null until the first layout pass after setStateListener, and that first pass always fires
     * either onShow or onHide.
     */
    private static Boolean mIsOpened = null;

    /**
     * The unknown null state is reported as closed.
     */
    public static boolean isOpened() {
        return mIsOpened != null && mIsOpened;
    }

    /**
     * If findViewById returns null for viewId, show throws a NullPointerException.
     */
    public static void show(Activity activity, int viewId) {
        show(activity.findViewById(viewId));
    }

    /**
     * Focuses the view at once and requests the keyboard 200 ms later through postDelayed;
     * SHOW_FORCED keeps the keyboard up until it is closed explicitly.
     */
    public static void show(final View view) {
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.setClickable(true);
        view.requestFocus();

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    /**
     * Hides the keyboard through the content view's window token, and also sets the window's soft
     * input mode so the keyboard stays hidden whenever the window regains focus.
     */
    public static void hide(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
        );

        inputManager.hideSoftInputFromWindow(
                activity.findViewById(android.R.id.content).getWindowToken(), 0
        );

        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
    }

    /**
     * Set the action when button on keyboard is clicked
     *
     * @param activity Activity that views reside in
     * @param viewId ID of view that has the callback for the button
     * @param action IME action of the keyboard button
     * @param onClickListener OnClickListener
     */
    public static void setAction(Activity activity, int viewId, int action, final View.OnClickListener onClickListener) {
        // If the id is not found, findViewById returns null and the overload below returns early.
        EditText input = activity.findViewById(viewId);
        setAction(input, action, onClickListener);
    }

    /**
     * Set the action when button on keyboard is clicked
     *
     * @param view Reference to view that has the callback for the button
     * @param action IME action of the keyboard button
     * @param onClickListener OnClickListener
     */
    public static void setAction(EditText view, final int action, final View.OnClickListener onClickListener) {
        if (view == null) {
            return;
        }
        // The action both sets the keyboard button (for example EditorInfo.IME_ACTION_DONE) and is
        // the only actionId the listener reacts to.
        view.setImeOptions(action);

        // With a null listener only the IME option changes, and any editor action listener already
        // on the view is kept.
        if (onClickListener != null) {
            view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView inputTextView, int actionId, KeyEvent inputEvent) {
                    boolean isDone = false;
                    // Other actions return false, so they are left to the TextView's default
                    // handling.
                    if (actionId == action) {
                        onClickListener.onClick(inputTextView);
                        isDone = true;
                    }

                    return isDone;
                }
            });
        }
    }



    /**
     * Each call adds one more global layout listener that nothing here removes, and every such
     * listener updates the same static mIsOpened.
     */
    public static void setStateListener(final Activity activity, final StateListener softKeyboardStateListener) {
        final ViewGroup masterContentView = activity.findViewById(android.R.id.content);

        if (masterContentView != null) {
            masterContentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener () {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                Rect rectangle = new Rect();
                                masterContentView.getWindowVisibleDisplayFrame(
                                        rectangle);

                                // Keyboard height is the root height minus the visible frame
                                // height: a root of 1920 and a visible frame of 1200 give 720,
                                // which is above THRESHOLD, so the keyboard is open.
                                int screenHeight = masterContentView.getRootView().getHeight(),
                                        keyboardHeight = screenHeight - (rectangle.bottom - rectangle.top);

                                if (keyboardHeight > THRESHOLD) {
                                    // Callbacks fire only when the state changes, not on every
                                    // layout pass.
                                    if (mIsOpened == null || !mIsOpened) {
                                        softKeyboardStateListener.onShow();
                                        mIsOpened = true;
                                    }
                                }
                                else if (mIsOpened == null || mIsOpened) {
                                    softKeyboardStateListener.onHide();
                                    mIsOpened = false;
                                }
                            } catch (Exception exception) {
                                // An exception from measuring or from the callbacks is printed and
                                // swallowed, so later layout passes still run.
                                exception.printStackTrace();
                            }
                        }
                    }
            );
        }
    }

    public interface StateListener {
        void onShow();

        void onHide();
    }
}
