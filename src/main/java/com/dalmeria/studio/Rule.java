/*
 * Holds one validation check for a single View: validates returns the configured message when the
 * View fails the check and null when it passes or when the View type or rule constant does not
 * apply. setView must be called before validates; with no View set, validates returns null.
 * EditText text is trimmed before checking, and a CheckBox supports only NOT_EMPTY.
 */
package com.dalmeria.studio;

import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Rules for {@link Form} items. A rule can be applied to {@link View}s, eg.
 * {@link EditText}s, {@link CheckBox}es etc. to validate their values when the
 * {@link Form} is submitted.
 */
public class Rule {

    public static final int NOT_EMPTY = 1;
    public static final int EMAIL = 2;
    public static final int NUMERIC = 3;
    public static final int POSITIVE = 4;
    public static final int PHONE = 5;
    /**
     * One of the constants above; any other value never fails.
     */
    private final int mRule;
    private final String mMessage;
    /**
     * Not final, because it is attached after construction through setView.
     */
    private View mView;

    /**
     * Constructor.
     *
     * @param rule The {@link Rule} constant, eg. EMAIL, POSITIVE etc.
     * @param message The {@link String} message to customize the message.
     */
    public Rule(int rule, String message) {
        this.mRule = rule;
        this.mMessage = message;
    }

    /**
     * Set the {@link View} to validate.
     */
    public void setView(View view) {
        mView = view;
    }

    /**
     * Get the {@link View} that should be validated.
     */
    public View getView() {
        return mView;
    }

    /**
     * Validate mView for conditions given in mRule.
     *
     * @return The mMessage string if not validated.
     */
    public String validates() {
        // edit text
        if (mView instanceof EditText) {
            // Trimming makes whitespace-only input count as empty and lets " 5 " parse as 5.
            String value = ((EditText) mView).getText().toString().trim();
            // mMessage if empty, else null
            switch (this.mRule) {
                case NOT_EMPTY:
                    if (value.equals("")) {
                        return mMessage;
                    }
                    break;
                case NUMERIC:
                    try {
                        // Accepts an optional sign and digits within int range; "3.5", "" and
                        // values above 2147483647 fail.
                        Integer.parseInt(value);
                    } catch (Exception e) {
                        return mMessage;
                    }
                    break;
                case POSITIVE:
                    try {
                        // "0" and "-4" fail and "1" passes; non-numeric text fails through the
                        // catch below.
                        if (Integer.parseInt(value) < 1) {
                            return mMessage;
                        }
                    } catch (Exception e) {
                        return mMessage;
                    }
                    break;
                case EMAIL:
                    // rejects malformed addresses
                    if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                        return mMessage;
                    }
                    break;
                case PHONE:
                    if (!Patterns.PHONE.matcher(value).matches()) {
                        return mMessage;
                    }
                    break;
            }

            // checkbox
        } else if (mView instanceof CheckBox) {
            // mMessage if unchecked, else null
            switch (this.mRule) {
                // An unchecked box fails; any other rule on a CheckBox always passes.
                case NOT_EMPTY:
                    if (!((CheckBox) mView).isChecked()) {
                        return mMessage;
                    }
            }
        }
        return null;
    }
}
