/*
 * Signs a user in through Instagram inside a web view. The web view loads the auth page and
 * catches the redirect address. The account id and first name are read from that address's query,
 * and the id is posted to the server through the shared Volley queue. The reply decides the next
 * step: an empty object sends the id, name and a hide-password flag back to the caller as the
 * result, and any other reply logs the user in and opens the main screen. instagramId and
 * firstname are written in the web callback and read later in the response handler.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;

import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.model.User;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;

import org.json.JSONObject;

/**
 * Instagram sign-in in a web view. The address Instagram finally redirects to carries the
 * account's id and first name; the app then asks its server whether that account exists.
 */
public class InstagramLoginActivity extends BaseActivity {

    private WebView webView;
    private RelativeLayout progress;
    private String instagramId, firstname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instagram_login_activity);

        progress = (RelativeLayout) findViewById(R.id.progress);
        ((ImageView) findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the redirect address is intercepted. Returning true keeps the web view from
                // loading it, while returning false lets every other address load normally.
                if (url.startsWith(getString(R.string.instagram_redirect_url))) {
                    Uri uri = Uri.parse(url);
                    // getQueryParameter gives null when the parameter is absent, and that null is
                    // stored in the field and used as it is below.
                    instagramId = uri.getQueryParameter(RegisterActivity.INSTAGRAM_ID);
                    firstname = uri.getQueryParameter(RegisterActivity.FIRSTNAME);
                    // The activity is passed both as the Context and as the listener, so the reply
                    // arrives in the response methods of this class.
                    MyRequestService.getRequestQueue().add(RequestFactory.postInstagramLogin(InstagramLoginActivity.this, instagramId, InstagramLoginActivity.this));
                    progress.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getString(R.string.instagram_auth_url));
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        super.onSuccessResponse(response, requestType);

        switch (requestType) {
            case POST_INSTAGRAM_LOGIN:
                // An empty JSON object means no account exists yet for this Instagram login.
                if (response.toString().equals("{}")) {
                    // The extras use RegisterActivity's keys and reach only a caller that started
                    // this screen for a result.
                    Intent data = new Intent();
                    data.putExtra(RegisterActivity.INSTAGRAM_ID, instagramId);
                    data.putExtra(RegisterActivity.FIRSTNAME, firstname);
                    data.putExtra(RegisterActivity.HIDE_PASSWORD, true);
                    setResult(RESULT_OK, data);
                } else {
                    User.login(this, ResponseFactory.parseUser(response));

                    Intent intent = new Intent(this, MainActivity.class);
                    // With a new, cleared task the main screen becomes the only activity, so Back
                    // cannot return to the sign-in screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                // finish runs on both branches. Request types other than POST_INSTAGRAM_LOGIN fall
                // through the switch and do nothing.
                finish();
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Hiding the overlay makes the web view usable again after a failed request.
        progress.setVisibility(View.GONE);
    }
}
