/*
 * Registration screen that collects email, first name and password and passes them, with a
 * newsletter flag, to CompleteRegistrationActivity instead of submitting them itself. Other
 * controls open login, a language choice, local terms and privacy pages, or an Instagram login
 * whose result extras are sent on to the same completion screen. Server replies arrive in
 * onSuccessResponse and onErrorResponse. A REGISTER success opens the confirmation screen, while a
 * POST_FB_LOGIN reply either continues registration or logs the user in. An HTTP 409 error opens
 * account merging, and any other error of 400 or more shows the server's message.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.model.User;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Extra key set to true on the Facebook continuation path, where no password is collected on
     * this screen.
     */
    public static final String HIDE_PASSWORD = "hide_password";
    /**
     * Request code that onActivityResult matches to recognise the Instagram login result.
     */
    private static final int INSTAGRAM_LOGIN = 56463;
    private EditText email;
    private Button signUp, instagramLogin;
    private RelativeLayout progress;
    private TextView loginText, language, terms, privacy, firstName, password;
    /**
     * Language code, loaded once in onCreate, that picks the localized terms and privacy pages.
     */
    private String lang;
    private String fbEmail, fbFirstname, fbLastname;

    /**
     * Extra keys put into the intents sent to CompleteRegistrationActivity; the receiving screens
     * must use the same strings.
     */
    public static final String EMAIL = "email";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String PASSWORD = "password";
    public static final String FB_ID = "fb_id";
    public static final String SHOW_NEWSLETTER = "show_newsletter";
    public static final String INSTAGRAM_ID = "instagram_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);

        lang = SharedPrefUtils.getInstance(this).loadLang();

        getUI();
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GAUtils.sendGAScreen((MeditationEasyApplication) getApplication(), "Registration");
    }

    private void getUI() {
        email = (EditText) findViewById(R.id.email);
        signUp = (Button) findViewById(R.id.signup);
        progress = (RelativeLayout) findViewById(R.id.progress);
        loginText = (TextView) findViewById(R.id.already_have_account);
        language = (TextView) findViewById(R.id.language);
        terms = (TextView) findViewById(R.id.terms);
        privacy = (TextView) findViewById(R.id.privacy);
        instagramLogin = (Button) findViewById(R.id.instagram_login);
        firstName = (TextView) findViewById(R.id.firstname);
        password = (TextView) findViewById(R.id.password);
    }

    private void setupUI() {
        // getActionBar can return null, so the up arrow is enabled only when an action bar exists.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        signUp.setOnClickListener(this);
        loginText.setOnClickListener(this);
        language.setOnClickListener(this);
        terms.setOnClickListener(this);
        privacy.setOnClickListener(this);
        instagramLogin.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the screen. Every item is reported as handled, because both return
        // paths give true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle bundle;

        switch(v.getId()) {
            case R.id.signup:
                // Sign-up makes no server call here; the typed values and SHOW_NEWSLETTER=true go
                // to CompleteRegistrationActivity.
                intent = new Intent(this, CompleteRegistrationActivity.class);

                bundle = new Bundle();
                bundle.putString(EMAIL, email.getText().toString());
                bundle.putString(FIRSTNAME, firstName.getText().toString());
                bundle.putString(PASSWORD, password.getText().toString());
                bundle.putBoolean(SHOW_NEWSLETTER, true);

                intent.putExtras(bundle);

                startActivity(intent);
                break;

            case R.id.language:
                languageDialog(RegisterActivity.class);
                break;

            case R.id.already_have_account:
                // This screen finishes after opening login, so pressing back does not return to
                // registration.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;

            case R.id.terms:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", "file:///android_asset/html/terms_and_conditions_"+lang+".html");
                startActivity(intent);
                break;

            case R.id.privacy:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", "file:///android_asset/html/privacy_policy_"+lang+".html");
                startActivity(intent);
                break;

            case R.id.instagram_login:
                instagramLogin();
                break;

        }
    }

    private void instagramLogin() {
        startActivityForResult(new Intent(this, InstagramLoginActivity.class), INSTAGRAM_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful Instagram result continues. Its extras are copied unchanged into the
        // completion intent, so they must already use the keys that screen reads.
        if (requestCode == INSTAGRAM_LOGIN && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, CompleteRegistrationActivity.class);
            intent.putExtras(data.getExtras());
            startActivity(intent);
        }
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType type) {
        super.onSuccessResponse(response, type);

        Intent intent = new Intent(this, RegistrationConfirmActivity.class);

        switch (type) {
            case REGISTER:
                // The "email" key matches what RegistrationConfirmActivity reads when it resends
                // the mail.
                intent.putExtra("email", email.getText().toString());
                startActivity(intent);
                progress.setVisibility(View.GONE);
                break;

            case POST_FB_LOGIN:

                // An empty JSON object body is taken to mean there is no account yet. Registration
                // then continues with the Facebook details and the cached token as FB_ID. Any
                // other body is parsed as a user and logged in.
                if (response.toString().equals("{}")) {

                    Intent completeRegistrationIntent = new Intent(this, CompleteRegistrationActivity.class);
                    completeRegistrationIntent.putExtra(EMAIL, fbEmail);
                    completeRegistrationIntent.putExtra(LASTNAME, fbLastname);
                    completeRegistrationIntent.putExtra(FIRSTNAME, fbFirstname);
                    completeRegistrationIntent.putExtra(HIDE_PASSWORD, true);
                    completeRegistrationIntent.putExtra(FB_ID, SharedPrefUtils.getInstance(this).getFbTokenCache());
                    startActivity(completeRegistrationIntent);
                    progress.setVisibility(View.GONE);

                } else {

                    User user = ResponseFactory.parseUser(response);
                    User.login(this, user);

                    startMainActivity();

                }

                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);

        NetworkResponse networkResponse = error.networkResponse;
        // Progress is hidden before branching, so every error path stops the spinner.
        progress.setVisibility(View.GONE);

        String text = "";

        // A 409 opens account merging with the typed email. Other statuses of 400 or more show the
        // server's "error" field, and if that field cannot be read the dialog shows empty text. A
        // missing network response or a status below 400 only hides the progress indicator.
        if (networkResponse != null && networkResponse.statusCode == 409) {
            Intent intent = new Intent(this, MergeAccountsActivity.class);
            intent.putExtra("email", email.getText().toString());
            startActivity(intent);

        } else if (networkResponse != null && networkResponse.statusCode >= 400) {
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

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity below, so back from the main screen
        // cannot return to registration.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
