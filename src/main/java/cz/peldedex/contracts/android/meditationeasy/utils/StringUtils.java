/*
 * Checks whether text fully matches Android's built-in email address pattern and treats null as
 * invalid.
 */
package cz.peldedex.contracts.android.meditationeasy.utils;

import android.util.Patterns;

public class StringUtils {

    public final static boolean isValidEmail(CharSequence incomingText) {
        if (incomingText == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(incomingText).matches();
        }
    }

}
