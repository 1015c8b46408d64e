/*
 * Screen that finishes a sign-up started through Instagram or Facebook, prefilled from a link's
 * query parameters or from intent extras. The claim button sends a completion request. On success
 * it logs the user in and shows the newsletter panel, whose yes and no buttons send a newsletter
 * request; that request's success opens the main screen on a fresh task. With show_newsletter set,
 * the completion request is sent straight from setupUI. Errors are read from the JSON body to show
 * a dialog and per-field messages, and afterwards only the fields that have errors stay editable.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.johnpersano.supertoasts.SuperToast;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.model.User;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Complete registration - via Instagram or Facebook
 */
public class CompleteRegistrationActivity extends BaseActivity implements View.OnClickListener {

    private EditText firstname, email, password;
    private RelativeLayout progress, newsletterWrapper;
    private Button claimPassword, ok;
    private ImageView back;
    private AppCompatCheckBox newsletter;
    private TextView noThanks;

    /**
     * Filled once in onCreate from either the link URI or the extras, never both; unset values
     * stay null or false.
     */
    private String instagramId, emailFromURL, firstnameFromURL, passwordValue, fbId;
    private boolean hidePassword, showNewsletter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_registration_activity);

        // A link URI takes precedence over extras. Through a link only email and firstname are
        // read, so the password stays visible and no social id is sent.
        if (getIntent().getData() != null) {
            Uri data = getIntent().getData();
            emailFromURL = data.getQueryParameter("email");
            firstnameFromURL = data.getQueryParameter("firstname");
        } else if (getIntent().getExtras() != null) {
            emailFromURL = getIntent().getExtras().getString("email");
            firstnameFromURL = getIntent().getExtras().getString("firstname");
            hidePassword = getIntent().getExtras().getBoolean("hide_password");
            instagramId = getIntent().getExtras().getString("instagram_id");
            passwordValue = getIntent().getExtras().getString("password");
            showNewsletter = getIntent().getExtras().getBoolean("show_newsletter");
            fbId = getIntent().getExtras().getString("fb_id");
        }

        getUI();
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GAUtils.sendGAScreen((MeditationEasyApplication) getApplication(), "Claim password");
    }

    private void getUI() {
        firstname = (EditText) findViewById(R.id.firstname);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        progress = (RelativeLayout) findViewById(R.id.progress);
        claimPassword = (Button) findViewById(R.id.claim_password);
        back = (ImageView) findViewById(R.id.back_button);
        newsletterWrapper = (RelativeLayout) findViewById(R.id.newsletter_wrapper);
        ok = (Button) findViewById(R.id.ok);
        noThanks = (TextView) findViewById(R.id.no_thanks);
    }

    private void setupUI() {
        claimPassword.setOnClickListener(this);
        back.setOnClickListener(this);
        ok.setOnClickListener(this);
        noThanks.setOnClickListener(this);

        if (emailFromURL != null && !emailFromURL.isEmpty()) {
            email.setText(emailFromURL);
            //if email is set it is forbidden to set other one
            email.setEnabled(false);
        }

        // Unlike email, an empty firstname is still set and locked.
        if (firstnameFromURL != null) {
            firstname.setText(firstnameFromURL);
            firstname.setEnabled(false);
        }

        if (hidePassword) {
            password.setVisibility(View.GONE);
        }

        // When hidePassword is set the field is hidden, but any passed password is still filled in
        // and sent with the request.
        if (passwordValue != null) {
            password.setText(passwordValue);
        }

        // Sends the completion at once, without subscribing, using the prefilled fields; the
        // newsletter panel appears only when the response succeeds.
        if (showNewsletter) {
            completeRegistration(false);
            progress.setVisibility(View.VISIBLE);

            // Runs 350 ms later on the main thread; if no view has focus by then, hideKeyboard
            // does nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            }, 350);
        }
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        // super keeps the base debug log of the response.
        super.onSuccessResponse(response, requestType);

        switch (requestType) {
            case COMPLETE_REGISTRATION:
                // Logs in with the parsed user, then swaps the spinner for the newsletter
                // question.
                User.login(this, ResponseFactory.parseUser(response));

                progress.setVisibility(View.GONE);
                newsletterWrapper.setVisibility(View.VISIBLE);
                break;
            case NEWSLETTER:
                // A successful newsletter request, whether the answer was yes or no, leads to the
                // main screen.
                startMainActivity();
                break;
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task means back from the main screen cannot return to registration.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Null when the response has no body or the body is not JSON.
        JSONObject responseError = responseError(error, this);

        progress.setVisibility(View.GONE);
        newsletterWrapper.setVisibility(View.GONE);

        SmartLog.Log(SmartLog.LogLevel.ERROR, "jsonError", String.valueOf(responseError));

        // A general "error" message is shown in a dialog, separately from the per-field messages
        // below.
        if (responseError != null && responseError.has("error")) {
            String errorMessage = null;
            try {
                errorMessage = responseError.getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new MaterialDialog.Builder(this)
                    .content(errorMessage)
                    .show();
        }

        // Only the first message in each field's array is used; for example, {"email":["taken"]}
        // puts "taken" on the email field.
        String emailError = null, passwordError = null, firstnameError = null;
        try {
            if (responseError == null) {
                // There is no parsable body, so a generic toast appears and every field ends up
                // without an error and locked.
                SuperToast.create(this, "ServerError", 0).show();
            } else {
                if (responseError.has("email")) {
                    emailError = responseError.getJSONArray("email").getString(0);
                }

                if (responseError.has("password")) {
                    passwordError = responseError.getJSONArray("password").getString(0);
                }

                if (responseError.has("firstname")) {
                    firstnameError = responseError.getJSONArray("firstname").getString(0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Fields with an error are unlocked for correction and the rest are cleared and locked, so
        // after a failure only the flagged fields can be edited.
        if (emailError != null) {
            email.setError(emailError);
            email.setEnabled(true);
        } else {
            email.setError(null);
            email.setEnabled(false);
        }

        if (passwordError != null) {
            password.setError(passwordError);
            password.setEnabled(true);
        } else {
            password.setError(null);
            password.setEnabled(false);
        }

        if (firstnameError != null) {
            firstname.setError(firstnameError);
            firstname.setEnabled(true);
        } else {
            firstname.setError(null);
            firstname.setEnabled(false);
        }
    }

    private void hideKeyboard() {
        // A focused view is needed for its window token.
        View view = this.getCurrentFocus();
        if (view != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void completeRegistration(boolean subscribeToNewsletter) {
        // Sends the current field texts together with the Instagram and Facebook ids from the
        // extras, which are null when they were not passed.
        final JsonObjectRequest jsonObjectRequest = RequestFactory.completeRegistration(this, email.getText().toString(), firstname.getText().toString(), password.getText().toString(), instagramId, fbId, subscribeToNewsletter, this);
        MyRequestService.getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the newsletter panel; a second back leaves the screen.
        if (newsletterWrapper.getVisibility() == View.VISIBLE) {
            newsletterWrapper.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.claim_password:

                // Old field errors are cleared before the new attempt; onErrorResponse sets them
                // again if it fails.
                email.setError(null);
                firstname.setError(null);
                password.setError(null);

                progress.setVisibility(View.VISIBLE);

                // hide keyboard
                hideKeyboard();

                completeRegistration(false);

                break;
            case R.id.no_thanks:
                //subscribe to newsletter with No
                progress.setVisibility(View.VISIBLE);
                putNewsletter(false);
                break;
            case R.id.ok:
                //subscribe to newsletter with Yes
                progress.setVisibility(View.VISIBLE);
                putNewsletter(true);
                break;
            case R.id.back_button:
                //Close activity
                finish();
                break;
        }
    }

    private void putNewsletter(boolean subscribe) {
        // Authenticated with the saved token; the result arrives in onSuccessResponse as
        // NEWSLETTER or in onErrorResponse.
        JsonObjectRequest jsonObjectRequest = RequestFactory.putNewsletter(this, subscribe, SharedPrefUtils.getInstance(this).loadToken(), this);
        MyRequestService.getRequestQueue().add(jsonObjectRequest);

        progress.setVisibility(View.VISIBLE);
    }
}
