/*
 * Computes the MD5 digest of a string and renders it as lowercase hex, two characters per byte.
 */
package cz.peldedex.contracts.android.meditationeasy.utils;

import java.security.MessageDigest;

public class MD5Util {

    public static String hex(byte[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            // Masking with 0xFF stops negative bytes from sign-extending; for example, byte -1
            // gives "ff" instead of "ffffffff".
            String hex = Integer.toHexString(0xFF & array[i]);
            if (hex.length() == 1) {
                // pad single-digit bytes to two hex characters
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The text is encoded as CP1252 before hashing; a null message, an unsupported
            // encoding or a missing algorithm is logged and makes the method return null.
            return hex(md.digest(message.getBytes("CP1252")));
        } catch (Exception e){
            SmartLog.Log(SmartLog.LogLevel.ERROR, "md5Hex", e.getLocalizedMessage());
        }
        return null;
    }

}
