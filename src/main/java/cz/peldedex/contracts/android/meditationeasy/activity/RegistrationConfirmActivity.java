/*
 * Screen shown after registration that lets the user ask for the confirmation mail again. The
 * address arrives as the "email" extra. Pressing resend sends a signup request carrying only that
 * email, and a REGISTER success shows a toast that the mail was sent. Back simply closes the
 * screen.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.github.johnpersano.supertoasts.SuperToast;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;

import org.json.JSONObject;

public class RegistrationConfirmActivity extends BaseActivity implements View.OnClickListener {

    private Button resend;
    private ImageView back;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_confirm_activity);

        Bundle extras = getIntent().getExtras();

        // Without extras, email stays null and resend then sends a null address.
        if (extras != null) {
            email = extras.getString("email");
        }

        getUI();
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GAUtils.sendGAScreen((MeditationEasyApplication) getApplication(), "Check mail");
    }

    private void getUI() {
        resend = (Button) findViewById(R.id.resend);
        back = (ImageView) findViewById(R.id.back);
    }

    private void setupUI() {
        back.setOnClickListener(this);
        resend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.resend:
                // Only the email is supplied; the four nulls leave the other signup fields unset.
                // This activity is passed in, and its REGISTER branch handles the reply.
                JsonObjectRequest jsonObjectRequest = RequestFactory.signup(this, email, null, null, null, null, this);
                MyRequestService.getRequestQueue().add(jsonObjectRequest);
                break;

            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType type) {
        super.onSuccessResponse(response, type);
        switch (type) {
            case REGISTER:
                // The toast is the only feedback. The screen stays open, so the user can resend
                // again.
                SuperToast.create(this, getString(R.string.registration_email_sent), SuperToast.Duration.MEDIUM).show();
                break;
        }
    }
}
