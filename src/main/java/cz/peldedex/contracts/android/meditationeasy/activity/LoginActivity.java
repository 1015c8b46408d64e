/*
 * Email and password login screen. A login click checks the email and queues a login request on
 * the shared Volley queue while a progress overlay is shown. On success the returned user is
 * stored through User.login and the main screen replaces the task. On failure the overlay is
 * hidden, and for an HTTP status of 400 or above the server's "error" text is shown in a dialog.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.model.User;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. It sends email and password and opens the main screen for the returned user.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText email, password;
    private Button login;
    private TextView forgotPassword;
    private RelativeLayout progress;
    private ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // getUI must run first, because setupUI uses the views it looks up.
        getUI();
        setupUI();
    }

    private void getUI() {
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        login = (Button) findViewById(R.id.login);
        forgotPassword = (TextView) findViewById(R.id.forgot_password);
        progress = (RelativeLayout) findViewById(R.id.progress);
        back = (ImageView) findViewById(R.id.back_button);
    }

    private void setupUI() {
        login.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                // A malformed email is refused on the field before anything is sent.
                if (!StringUtils.isValidEmail(email.getText().toString())) {
                    email.setError(getString(R.string.invalid_email));
                    break;
                }
                // Only the email is validated; the password is sent as typed, even when it is
                // empty.
                MyRequestService.getRequestQueue().add(RequestFactory.login(this, this, email.getText().toString(), password.getText().toString()));
                // The overlay stays visible until onErrorResponse hides it; on success the
                // activity finishes instead.
                progress.setVisibility(View.VISIBLE);
                break;
            case R.id.forgot_password:
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        super.onSuccessResponse(response, requestType);

        switch (requestType) {
            case LOGIN:
                // The parsed user is passed to User.login before the main screen is started.
                User.login(this, ResponseFactory.parseUser(response));

                Intent intent = new Intent(this, MainActivity.class);
                // Clearing the task means Back from the main screen does not return to login.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        progress.setVisibility(View.GONE);

        NetworkResponse networkResponse = error.networkResponse;
        // A null networkResponse, which Volley gives when no reply arrived (for example a timeout
        // or no connection), or a status below 400, shows no dialog; the only result is the hidden
        // overlay.
        if (networkResponse != null && networkResponse.statusCode >= 400) {
            String text = "";
            // If the body cannot be read or has no "error" key, the JSONException is caught and
            // the dialog shows an empty text.
            try {
                text = responseError(error, this).getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new MaterialDialog.Builder(this)
                    .content(text)
                    .positiveText(R.string.ok)
                    .show();
        }
    }
}
