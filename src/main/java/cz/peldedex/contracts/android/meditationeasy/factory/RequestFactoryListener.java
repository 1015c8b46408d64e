/*
 * Callback for requests built by RequestFactory: it receives the JSON response with the call's
 * RequestType, or the VolleyError on failure.
 */
package cz.peldedex.contracts.android.meditationeasy.factory;

import com.android.volley.VolleyError;

import cz.peldedex.contracts.android.meditationeasy.model.RequestType;

import org.json.JSONObject;

public interface RequestFactoryListener {
    void onSuccessResponse(JSONObject jsonResponse, RequestType requestType);
    void onErrorResponse(VolleyError error);
}
