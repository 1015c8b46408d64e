/*
 * Turns a failed Volley request into user feedback and an optional JSON error body. Connectivity
 * failures show a red toast, other known error types are logged, and then any response body is
 * parsed as JSON and returned.
 */
package cz.peldedex.contracts.android.meditationeasy.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import cz.peldedex.contracts.android.meditationeasy.R;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static JSONObject responseError(VolleyError error, Context context) {
        // These are checked first because NoConnectionError is a subclass of NetworkError; if the
        // NetworkError branch came first, these errors would be logged instead of showing the
        // toast.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            // Without a context no toast can be built, so connectivity failures then pass without
            // any message.
            if (context != null) {
                SuperToast toast = SuperToast.create(context, context.getString(R.string.exception_network_timeout), SuperToast.Duration.MEDIUM, Style.getStyle(Style.RED));
                toast.show();
            }
        } else if (error instanceof AuthFailureError) {
            SmartLog.Log(SmartLog.LogLevel.ERROR, "AuthFailureError", error.toString());
        } else if (error instanceof ServerError) {
            SmartLog.Log(SmartLog.LogLevel.ERROR, "ServerError", error.toString());
        } else if (error instanceof NetworkError) {
            SmartLog.Log(SmartLog.LogLevel.ERROR, "NetworkError", error.toString());
        } else if (error instanceof ParseError) {
            SmartLog.Log(SmartLog.LogLevel.ERROR, "ParseError", error.toString());
        }
        JSONObject errorObject = null;
        try {
            // A null error, no network response or a missing body leaves the result null, and a
            // body that is not valid JSON is caught below and also yields null.
            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                // The bytes are decoded with the platform default charset, for both the log and
                // the parse.
                SmartLog.Log(SmartLog.LogLevel.ERROR, "error", new String(error.networkResponse.data));
                errorObject = new JSONObject(new String(error.networkResponse.data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorObject;
    }

}
