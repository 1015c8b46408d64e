/*
 * Builds Volley JSON requests for the backend's user, meditation and purchase endpoints, but does
 * not send them: the caller must add each returned JsonObjectRequest to a RequestQueue. Each
 * builder fills a JSONObject body, logs the method and URL at INFO and the body at DEBUG, and
 * creates the request as an anonymous subclass that supplies an Accept-Language header. It then
 * sets a retry policy of one 10-second attempt. Results reach the caller's RequestFactoryListener
 * through the two private listener factories: successes are tagged with a RequestType naming the
 * call, and errors are passed on untagged. The class keeps no state between calls.
 */
package cz.peldedex.contracts.android.meditationeasy.factory;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFactory {

    /**
     * Socket timeout for the single attempt each request makes: 10 * 1000 = 10000 ms, that is 10
     * seconds.
     */
    public static final int DEFAULT_TIMEOUT_MS = 10 * 1000;

    /**
     * Builds a POST to the password endpoint whose body carries only the email; a success is
     * reported as RENEW_PASSWORD.
     */
    public static JsonObjectRequest renewPassword(RequestFactoryListener rfl,
                                                 String email,
                                                 final Context context) {
        JSONObject json = new JSONObject();
        // A JSONException is caught and only printed, so a failed put still yields a request,
        // built with whatever fields were set before the failure.
        try {
            json.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each request gets two log entries: the method and URL at INFO, then the body at DEBUG.
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "renewPassword",
                "post " + "https://www.app-backend.example/api/v1/users/password/");
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(json));
        // The anonymous subclass exists only to override getHeaders; the success listener carries
        // the RequestType so that one RequestFactoryListener can tell the calls apart.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://www.app-backend.example/api/v1/users/password/",
                json,
                createMyReqSuccessListener(rfl, RequestType.RENEW_PASSWORD),
                createMyReqErrorListener(rfl)) {
            // Volley calls getHeaders when it performs the request, so the language is read from
            // SharedPrefUtils at that moment, not when the request is built; that is why the
            // context is captured as final. The returned map holds only Accept-Language.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        // DefaultRetryPolicy takes the timeout, the number of retries and a backoff multiplier:
        // 10000 ms, 0 retries and 1, so the request is tried once and fails with a VolleyError if
        // no response arrives within 10 s.
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * Builds the login POST with email and password in the body; unlike renewPassword, the context
     * is the second parameter here.
     */
    public static JsonObjectRequest login(RequestFactoryListener rfl,
                                          final Context context,
                                          String email,
                                          String password) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "login",
                "post " + "https://www.app-backend.example/api/v1/users/login");
        // The DEBUG entry logs withoutPassword(json), a copy with the password key removed, while
        // the request below still sends the full json.
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(withoutPassword(json)));
        // A success is tagged LOGIN.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://www.app-backend.example/api/v1/users/login",
                json,
                createMyReqSuccessListener(rfl, RequestType.LOGIN),
                createMyReqErrorListener(rfl)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * Builds the registration POST from email, first and last name and the Facebook and Instagram
     * ids, under the keys firstname, lastname, fbid and instagram_id; no password is sent in this
     * call.
     */
    public static JsonObjectRequest signup(RequestFactoryListener rfl,
                                           String email,
                                           String name,
                                           String surname,
                                           String facebookId,
                                           String instagramId,
                                           final Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("firstname", name);
            json.put("lastname", surname);
            json.put("fbid", facebookId);
            json.put("instagram_id", instagramId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "register",
                "post " + "https://www.app-backend.example/api/v1/users/register");
        // Logged in full, because this body has no password field.
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(json));
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://www.app-backend.example/api/v1/users/register",
                json,
                createMyReqSuccessListener(rfl, RequestType.REGISTER),
                createMyReqErrorListener(rfl)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * Builds the POST that finishes registration, sending the password and the newsletter choice;
     * a success is tagged COMPLETE_REGISTRATION.
     */
    public static JsonObjectRequest completeRegistration(RequestFactoryListener rfl,
                                                         String email,
                                                         String name,
                                                         String password,
                                                         String instagramId,
                                                         String facebookId,
                                                         boolean newsletter,
                                                         final Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("firstname", name);
            json.put("password", password);
            // The social ids are optional, and a null id leaves its key out of the body; for
            // example, with only a Facebook id the body holds email, firstname, password, fbid and
            // newsletter.
            if (facebookId != null) {
                json.put("fbid", facebookId);
            }
            if (instagramId != null) {
                json.put("instagram_id", instagramId);
            }
            // newsletter is always put, as a JSON true or false.
            json.put("newsletter", newsletter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "completeRegistration",
                "post " + "https://www.app-backend.example/api/v1/users/register/finish");
        // The password is stripped from the logged copy only.
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(withoutPassword(json)));
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://www.app-backend.example/api/v1/users/register/finish",
                json,
                createMyReqSuccessListener(rfl, RequestType.COMPLETE_REGISTRATION),
                createMyReqErrorListener(rfl)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * Builds a PUT that sets the newsletter flag; the user is identified by the token in the query
     * string and the flag travels in the body.
     */
    public static JsonObjectRequest putNewsletter(RequestFactoryListener rfl,
                                                  boolean newsletter,
                                                  String token,
                                                  final Context context) {
        // The token is appended as given; for example, the token abc gives
        // .../users/newsletter?token=abc.
        String url = "https://www.app-backend.example/api/v1/users/newsletter?token=" + token;
        JSONObject json = new JSONObject();
        try {
            json.put("newsletter", newsletter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "putNewsletter",
                "put " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(json));
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.PUT,
                url,
                json,
                createMyReqSuccessListener(rfl, RequestType.NEWSLETTER),
                createMyReqErrorListener(rfl)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * Builds a GET for the user's data, identified by the token in the query; the body object
     * stays empty and a success is tagged GET_USER.
     */
    public static JsonObjectRequest getUser(RequestFactoryListener rfl,
                                            final Context context,
                                            String token) {
        String url = "https://www.app-backend.example/api/v1/users/?token=" + token;
        JSONObject json = new JSONObject();
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "getUser",
                "get " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(json));
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                json,
                createMyReqSuccessListener(rfl, RequestType.GET_USER),
                createMyReqErrorListener(rfl)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * Builds the GET for the meditations list under the stored language; it uses the same URL as
     * getMeditationsWithLanguage and differs in its tag, MEDITATIONS_LIST.
     */
    public static JsonObjectRequest getMeditations(RequestFactoryListener rfl,
                                                   final Context context,
                                                   String token) {
        String url = "https://www.app-backend.example/api/v1/meditations/?token=" + token;
        JSONObject json = new JSONObject();
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "getMeditations",
                "get " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(json));
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                json,
                createMyReqSuccessListener(rfl, RequestType.MEDITATIONS_LIST),
                createMyReqErrorListener(rfl)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * The same GET as getMeditations, but the Accept-Language value comes from the caller instead
     * of the stored preference. It is tagged MEDITATIONS_LIST_LANG, so a listener can tell a fetch
     * in a chosen language from the default one.
     */
    public static JsonObjectRequest getMeditationsWithLanguage(RequestFactoryListener rfl,
                                                   final Context context,
                                                   String token,
                                                   final String language) {
        String url = "https://www.app-backend.example/api/v1/meditations/?token=" + token;
        JSONObject json = new JSONObject();
        // Logs under the getMeditations label, which the two builders share.
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "getMeditations",
                "get " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(json));
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                json,
                createMyReqSuccessListener(rfl, RequestType.MEDITATIONS_LIST_LANG),
                createMyReqErrorListener(rfl)) {
            // The header uses the captured language parameter; SharedPrefUtils is not read here.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", language);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * Builds a POST that records a view of one meditation, with the id in the path and the token
     * in the body.
     */
    public static JsonObjectRequest postMeditationView(RequestFactoryListener rfl,
                                                       String token,
                                                       int meditationId,
                                                       final Context context) {
        // For example, meditationId 42 gives .../meditations/42/view.
        String url = "https://www.app-backend.example/api/v1/meditations/" + meditationId + "/view";
        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "postMeditationView",
                "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(json));
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                json,
                createMyReqSuccessListener(rfl, RequestType.POST_MEDITATION_VIEW),
                createMyReqErrorListener(rfl)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * Builds a POST that logs in by Facebook id, sent in the query string with an empty body; a
     * success is tagged POST_FB_LOGIN.
     */
    public static JsonObjectRequest postFbLogin(RequestFactoryListener rfl,
                                                String fbId,
                                                final Context context) {
        // For example, fbId 123 gives .../users/fblogin?fbid=123.
        String url = "https://www.app-backend.example/api/v1/users/fblogin?fbid=" + fbId;
        JSONObject json = new JSONObject();
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "postFbLogin",
                "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(json));
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                json,
                createMyReqSuccessListener(rfl, RequestType.POST_FB_LOGIN),
                createMyReqErrorListener(rfl)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * Works like postFbLogin, but sends the Instagram id as the instagram_id query parameter; a
     * success is tagged POST_INSTAGRAM_LOGIN.
     */
    public static JsonObjectRequest postInstagramLogin(RequestFactoryListener rfl,
                                                       String instagramId,
                                                       final Context context) {
        String url = "https://www.app-backend.example/api/v1/users/instagram_login?instagram_id=" + instagramId;
        JSONObject json = new JSONObject();
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "postInstagramLogin",
                "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(json));
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                json,
                createMyReqSuccessListener(rfl, RequestType.POST_INSTAGRAM_LOGIN),
                createMyReqErrorListener(rfl)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * Builds the request that sets or clears a meditation's my-style mark, with state choosing the
     * HTTP method. Both outcomes report POST_MY_STYLE, so the tag does not tell them apart.
     */
    public static JsonObjectRequest postMyStyle(RequestFactoryListener rfl,
                                        String token,
                                        int meditationId,
                                        int state,
                                        final Context context) {
        String url = null;
        int method = -1;
        // State 0 clears the mark with a DELETE that carries the token in the query, and state 1
        // sets it with a POST. For example, id 7, token abc and state 0 give DELETE
        // .../meditations/7/mystyle?token=abc.
        switch (state) {
            case 0:
                url = "https://www.app-backend.example/api/v1/meditations/" + meditationId + "/mystyle";
                url += "?token=" + token;
                method = Request.Method.DELETE;
                break;
            case 1:
                url = "https://www.app-backend.example/api/v1/meditations/" + meditationId + "/mystyle";
                method = Request.Method.POST;
                break;
        }
        JSONObject json = new JSONObject();
        // Only the POST case gets a token field in the body; for state 0 json stays {}.
        if (state == 1) {
            try {
                json.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The INFO entry names the HTTP method chosen by the first switch.
        switch (state) {
            case 0:
                SmartLog.Log(
                        SmartLog.LogLevel.INFO,
                        "postMyStyle",
                        "delete " + url);
                break;
            case 1:
                SmartLog.Log(
                        SmartLog.LogLevel.INFO,
                        "postMyStyle",
                        "post " + url);
                break;
        }
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(json));
        // method and url both come from the first switch.
        JsonObjectRequest request = new JsonObjectRequest(
                method,
                url,
                json,
                createMyReqSuccessListener(rfl, RequestType.POST_MY_STYLE),
                createMyReqErrorListener(rfl)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    /**
     * Builds the POST that reports a purchase to the purchases/google endpoint. It sends the
     * session token, the purchase token as google_purchase_token and the integer type. The caller
     * supplies the RequestType that tags the success, so the caller decides how the response is
     * labelled.
     */
    public static JsonObjectRequest postPurchase(RequestFactoryListener rfl,
                                                 String token,
                                                 String purchaseToken,
                                                 int purchaseType,
                                                 RequestType requestType,
                                                 final Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
            json.put("google_purchase_token", purchaseToken);
            json.put("type", purchaseType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartLog.Log(
                SmartLog.LogLevel.INFO,
                "postPurchase",
                "post " + "https://www.app-backend.example/api/v1/purchases/google/");
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(json));
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://www.app-backend.example/api/v1/purchases/google/",
                json,
                createMyReqSuccessListener(rfl, requestType),
                createMyReqErrorListener(rfl)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept-Language", SharedPrefUtils.getInstance(context).loadLang());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1f));
        return request;
    }

    // Copy of the request body for logging, with the password left out
    private static JSONObject withoutPassword(JSONObject json) {
        // The copy is made by turning json into text and parsing it back, so it is a separate
        // object and removing the password leaves the request body intact.
        try {
            JSONObject copy = new JSONObject(json.toString());
            // remove does nothing when there is no password key.
            copy.remove("password");
            return copy;
        } catch (JSONException e) {
            // If the text cannot be parsed back, the log gets an empty object instead of failing.
            return new JSONObject();
        }
    }

    /**
     * Wraps the listener in a Volley success callback that adds the fixed requestType; the
     * response is passed on unchanged.
     */
    private static com.android.volley.Response.Listener<JSONObject> createMyReqSuccessListener(
            final RequestFactoryListener rfl,
            final RequestType requestType) {
        return new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                rfl.onSuccessResponse(response, requestType);
            }
        };
    }

    /**
     * This error callback forwards the VolleyError alone, with no RequestType, so a shared
     * listener cannot learn from the error which call failed.
     */
    private static com.android.volley.Response.ErrorListener createMyReqErrorListener(final RequestFactoryListener rfl) {
        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                rfl.onErrorResponse(error);
            }
        };
    }
}
