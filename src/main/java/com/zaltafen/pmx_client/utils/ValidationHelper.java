package com.zaltafen.pmx_client.utils;

import android.text.TextUtils;
import android.widget.EditText;

/**
 * Checks text inputs; a failed check shows the error text on the input.
 */
public final class ValidationHelper {

    private ValidationHelper() {
    }

    public static boolean isFilled(EditText input, String errorText) {
        // Input made only of whitespace counts as empty; the text itself is not changed.
        boolean isFilled = !TextUtils.isEmpty(input.getText().toString().trim());
        if (!isFilled) {
            input.setError(errorText);
        }
        return isFilled;
    }

    /**
     * The error is shown on the confirmation input.
     */
    public static boolean isPasswordMatching(EditText password, EditText passwordConfirm, String errorText) {
        // No trimming here, so a trailing space makes the passwords differ. Two empty inputs
        // match.
        boolean isMatching = TextUtils.equals(password.getText().toString(), passwordConfirm.getText().toString());
        if (!isMatching) {
            passwordConfirm.setError(errorText);
        }
        return isMatching;
    }
}
