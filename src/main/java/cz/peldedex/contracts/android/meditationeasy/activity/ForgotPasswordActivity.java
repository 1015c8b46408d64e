/*
 * Screen where the user enters an email address to request a password-renewal link. The renew
 * button queues the request on the shared Volley queue and shows a spinner. A successful response
 * shows a confirmation toast and hides the spinner. A failure goes through the base class
 * handling, which logs the parsed error body, and then hides the spinner.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.johnpersano.supertoasts.SuperToast;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText email;
    private Button renew;
    private RelativeLayout progress;
    private ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_activity);

        getUI();
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GAUtils.sendGAScreen((MeditationEasyApplication) getApplication(), "Forgot password");
    }

    private void setupUI() {
        renew.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    private void getUI() {
        email = (EditText) findViewById(R.id.email);
        renew = (Button) findViewById(R.id.renew);
        progress = (RelativeLayout) findViewById(R.id.progress);
        back = (ImageView) findViewById(R.id.back_button);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.renew:
                // There is no local validation; the text is sent exactly as typed, even when it is
                // empty.
                JsonObjectRequest jsonObjectRequest = RequestFactory.renewPassword(this, email.getText().toString(), this);
                MyRequestService.getRequestQueue().add(jsonObjectRequest);
                // The spinner stays visible until one of the response callbacks hides it.
                progress.setVisibility(View.VISIBLE);
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        // super keeps the base debug log of the response.
        super.onSuccessResponse(response, requestType);

        switch (requestType) {
            case RENEW_PASSWORD:
                // Only RENEW_PASSWORD is handled; any other request type would leave the spinner
                // visible.
                SuperToast.create(this, getString(R.string.renew_link_sent), SuperToast.Duration.MEDIUM).show();
                progress.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base handler parses and logs the error body and toasts on a timeout while the device
        // is online; no field error is shown on this screen.
        super.onErrorResponse(error);
        progress.setVisibility(View.GONE);
    }
}
