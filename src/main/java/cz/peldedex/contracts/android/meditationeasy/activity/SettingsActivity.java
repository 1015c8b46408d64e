/*
 * Shows the signed-in user's account screen and routes its taps to other screens or server
 * requests. The screen holds name, email, language, account tier, avatar, purchased programs and
 * the size of downloaded content. onCreate first queues a user request, then binds views and fills
 * them from SharedPrefUtils; the user reply later fills the program line. Server replies arrive
 * through onSuccessResponse and onErrorResponse, which both touch the progress overlay shown for a
 * password reset. Downloaded-content size is computed off the main thread on start, and again
 * whenever the offline-content screen returns RESULT_OK.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.johnpersano.supertoasts.SuperToast;
import com.squareup.picasso.Picasso;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.model.Subscription;
import cz.peldedex.contracts.android.meditationeasy.model.User;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.FileUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.MD5Util;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult for the offline-content screen;
     * onActivityResult matches on it to know a returned result belongs to that screen.
     */
    private static final int OFFLINE_CONTENT = 5;
    private ImageView back;
    private Button extendSubs;
    private TextView actualLanguage;
    private TextView forgotPassword;
    private LinearLayout language;
    private RelativeLayout progress;
    private TextView username;
    private TextView email;
    private TextView logout;
    private LinearLayout sendFeedback;
    private LinearLayout offlineContentWrapper;
    private CircleImageView avatar;
    private ImageView avatarBg;
    private ImageView avatarFg;
    private TextView accountType;
    private TextView offlineContent;
    /**
     * Last subscription list received from the user reply; it is set only in displaySubscriptions.
     */
    private ArrayList<Subscription> subscriptions;
    private TextView currentProgram;
    private LinearLayout programWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // The request is queued before the views are bound. This works because Volley delivers its
        // callback on the main thread, so it cannot run until onCreate has returned and getUI has
        // filled the fields.
        getData();
        getUI();
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GAUtils.sendGAScreen((MeditationEasyApplication) getApplication(), "Settings");
    }

    private void getData() {
        // Authenticated with the stored token; the reply is handled in onSuccessResponse under
        // GET_USER, or in onErrorResponse if it fails.
        JsonObjectRequest jsObjRequest = RequestFactory.getUser(this, this, SharedPrefUtils.getInstance(this).loadToken());
        MyRequestService.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Measures the app's external files folder on a background thread, then shows the result after
     * a further one-second delay with a fade-in. setupUI calls it, and so does a RESULT_OK return
     * from offline content. Each call starts its own task, so the last task to finish sets the
     * text.
     */
    private void getAppSize() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return FileUtils.readableFolderSize(getExternalFilesDir(""));
            }

            @Override
            protected void onPostExecute(final String folderSize) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        YoYo.with(Techniques.FadeIn).duration(500).playOn(offlineContent);
                        // The size comes back as a string. Exactly "0" means the folder holds
                        // nothing, so the nothing-downloaded label replaces it; any other value is
                        // shown as returned.
                        if (!folderSize.equals("0")) {
                            offlineContent.setText(folderSize);
                        } else {
                            offlineContent.setText(getString(R.string.nothing_downloaded));
                        }
                    }
                }, 1000);
            }
        }.execute();
    }

    private void getUI() {
        language = (LinearLayout) findViewById(R.id.language_wrapper);
        actualLanguage = (TextView) findViewById(R.id.actual_language);
        forgotPassword = (TextView) findViewById(R.id.reset_password);
        progress = (RelativeLayout) findViewById(R.id.progress);
        username = (TextView) findViewById(R.id.username);
        email = (TextView) findViewById(R.id.email);
        extendSubs = (Button) findViewById(R.id.extend_subscription);
        back = (ImageView) findViewById(R.id.back_button);
        logout = (TextView) findViewById(R.id.logout);
        sendFeedback = (LinearLayout) findViewById(R.id.send_feedback);
        avatar = (CircleImageView) findViewById(R.id.avatar);
        avatarBg = (ImageView) findViewById(R.id.avatar_bg);
        avatarFg = (ImageView) findViewById(R.id.avatar_fg);
        accountType = (TextView) findViewById(R.id.account_type);
        offlineContent = (TextView) findViewById(R.id.offline_content);
        currentProgram = (TextView) findViewById(R.id.current_program);
        programWrapper = (LinearLayout) findViewById(R.id.current_program_wrapper);
        offlineContentWrapper = (LinearLayout) findViewById(R.id.offline_content_wrapper);
    }

    private void setupUI() {
        // Only "de" and "en" are mapped to labels; any other stored code leaves the label as the
        // layout set it.
        switch (SharedPrefUtils.getInstance(this).loadLang()) {
            case "de":
                actualLanguage.setText(getString(R.string.german));
                break;
            case "en":
                actualLanguage.setText(getString(R.string.english));
                break;
        }
        // Name and email come from the locally stored profile, not from the user request still in
        // flight.
        username.setText(SharedPrefUtils.getInstance(this).loadFirstName() + " " + SharedPrefUtils.getInstance(this).loadLastName());
        email.setText(SharedPrefUtils.getInstance(this).loadEmail());
        extendSubs.setOnClickListener(this);
        language.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        back.setOnClickListener(this);
        logout.setOnClickListener(this);
        sendFeedback.setOnClickListener(this);
        programWrapper.setOnClickListener(this);
        offlineContentWrapper.setOnClickListener(this);
        // Free is the default; the block below overrides label, colour and avatar frames when a
        // subscription is stored.
        accountType.setText(R.string.free_account);

        // -1 is treated as no subscription; any other stored value switches the screen to the
        // premium look.
        if (SharedPrefUtils.getInstance(this).getSubscription() != -1) {
            avatarBg.setImageDrawable(getResources().getDrawable(R.drawable.avatar_meditate_premiumaccount));
            avatarFg.setImageDrawable(getResources().getDrawable(R.drawable.avatarcircle_meditate_premiumaccount));
            accountType.setText(R.string.premium_account);
            accountType.setTextColor(getResources().getColor(R.color.premium_account));
        }

        // The avatar is looked up by the MD5 hex of the stored email, which is the key the
        // Gravatar service uses. s=204 asks for a 204-pixel image, and d=404 asks for an error
        // instead of a generic image when the email has no avatar.
        String hash = MD5Util.md5Hex(SharedPrefUtils.getInstance(SettingsActivity.this).loadEmail());
        String gurl = "http://www.gravatar.com/avatar/" + hash + "?s=204&d=404";
        Picasso.get().load(gurl).noFade().into(avatar);

        getAppSize();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.language_wrapper:
                startActivity(new Intent(this, LanguageActivity.class));
                break;
            case R.id.extend_subscription:
            // Both the extend button and the current-program row open the same subscriptions
            // screen.
            case R.id.current_program_wrapper:
                startActivity(new Intent(this, SubscriptionsActivity.class));
                break;
            case R.id.reset_password:
                // Sends a password-renewal request for the stored email. The overlay shown next is
                // hidden again in onSuccessResponse under RENEW_PASSWORD, or in onErrorResponse.
                JsonObjectRequest jsObjRequest = RequestFactory.renewPassword(this, SharedPrefUtils.getInstance(this).loadEmail(), this);
                MyRequestService.getRequestQueue().add(jsObjRequest);
                progress.setVisibility(View.VISIBLE);
                break;
            case R.id.logout:
                // Logout runs only after the user confirms; the negative button just dismisses the
                // dialog.
                new AlertDialog.Builder(this).setMessage(R.string.confirm_logout).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout(false);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
                break;
            case R.id.send_feedback:
                // A mailto URI with ACTION_SENDTO limits the chooser to email apps; the address
                // and subject come from resources, and the body starts empty.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.feedback_email), null));
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
                i.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(i, ""));
                break;
            case R.id.offline_content_wrapper:
                // Started for a result so that returning with RESULT_OK recalculates the shown
                // size.
                startActivityForResult(new Intent(this, OfflineContentActivity.class), OFFLINE_CONTENT);
                break;
        }
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        // The base handler runs first for every reply; only the two request types below get
        // screen-specific handling, and any other type is ignored here.
        super.onSuccessResponse(response, requestType);
        switch (requestType) {
            case RENEW_PASSWORD:
                SuperToast.create(SettingsActivity.this, getString(R.string.renew_link_sent), SuperToast.Duration.MEDIUM).show();
                progress.setVisibility(View.GONE);
                break;
            case GET_USER:
                User user = ResponseFactory.parseUser(response);
                // A null parse result leaves the program line unchanged and stores nothing.
                if (user != null) {
                    User.saveSubscriptions(user.getSubscriptions());
                    displaySubscriptions(user);
                }
                break;
        }
    }

    /**
     * Builds a comma-separated list of purchased program labels and shows it after 1.5 seconds.
     * Types 0, 1 and 2 map to first part, second part and complete program; any other type is
     * skipped. For types [0, 2] the result is the first-part label, ", ", then the
     * complete-program label. With no matching types the preview label is shown instead.
     */
    private void displaySubscriptions(User user) {
        String result = "";
        ArrayList<String> subs = new ArrayList<>();
        subscriptions = user.getSubscriptions();
        for (Subscription s : subscriptions) {
            if (s.getType() == 0) subs.add(getString(R.string.first_part));
            if (s.getType() == 1) subs.add(getString(R.string.second_part));
            if (s.getType() == 2) subs.add(getString(R.string.complete_program));
        }

        for (int i = 0; i < subs.size(); i++) {
            result += subs.get(i);
            // The separator goes only between items, so a single label has no trailing comma.
            if (i + 1 < subs.size()) {
                result += ", ";
            }
        }

        if (subs.size() == 0) {
            result = getString(R.string.preview);
        }

        final String finalSubscriptionsString = result;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                YoYo.with(Techniques.FadeIn).duration(500).playOn(currentProgram);
                currentProgram.setText(finalSubscriptionsString);
            }
        }, 1500);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Hides the overlay for any failed request, including a failed user fetch where it was
        // never shown.
        progress.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case OFFLINE_CONTENT:
                // Only RESULT_OK triggers a recount; a cancelled return keeps the previous size.
                if (resultCode == RESULT_OK) {
                    getAppSize();
                }
        }
    }
}
