/*
 * Shows the three course offers (first half, second half, full course) and drives their in-app
 * purchase. getData reads the stored subscriptions into per-type flags and date strings, and
 * setupUI uses those flags to grey out sections the user already owns. A tap calls buy, which
 * records purchaseId and starts a store purchase through the inherited billingProcessor;
 * onProductPurchased then posts the purchase token to the server. The reply arrives in
 * onSuccessResponse or onErrorResponse. Both reset purchaseId and purchaseRequest and consume the
 * store purchase where the case calls for it, and a success also restarts MainActivity.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.github.johnpersano.supertoasts.SuperToast;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.model.Subscription;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.DimensUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONObject;

public class SubscriptionsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView back;
    private RelativeLayout progress;
    private RelativeLayout fullCourseWrapper;
    private TextView fullCourseDesc;
    private TextView fullCoursePrice;
    private FancyButton buyFullCourse;
    private FancyButton buyFirstPart;
    private FancyButton buySecondPart;
    private RelativeLayout firstCourseWrapper;
    private TextView firstCourseDesc;
    private TextView firstCoursePrice;
    private RelativeLayout secondCourseWrapper;
    private TextView secondCourseDesc;
    private TextView secondCoursePrice;
    /**
     * Result of the billing availability check made in buy; it is written only there.
     */
    private boolean isAvailable;
    /**
     * Server request built in onProductPurchased and added to the shared Volley queue; set back to
     * null once either response callback runs.
     */
    private JsonObjectRequest purchaseRequest;
    /**
     * Subscription type of the purchase in flight (0, 1 or 2, as in getData), or -1 when there is
     * none; onErrorResponse reads it to pick which product to consume.
     */
    private int purchaseId = -1;

    /**
     * Ownership flags and date strings filled by getData. A flag is true only when an unexpired
     * subscription of that type exists, while its date pair may come from an expired one.
     */
    private boolean fullCourse;
    private String fullCourseDate;
    private String fullCourseDateEnd;
    private boolean firstHalf;
    private String firstHalfDate;
    private String firstHalfDateEnd;
    private boolean secondHalf;
    private String secondHalfDate;
    private String secondHalfDateEnd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscriptions_activity);

        getData();
        getUI();
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        GAUtils.sendGAScreen((MeditationEasyApplication) getApplication(), "Subscriptions");
    }

    // Subscription types: 0 = first half, 1 = second half, 2 = full course
    private void getData() {
        // The flags are cleared before the scan. Any unexpired entry of a type sets its flag and
        // nothing clears it again, so one active entry among several expired ones still counts as
        // owned.
        ArrayList<Subscription> subscriptions = DBUtils.getSubscriptions();

        fullCourse = false;
        firstHalf = false;
        secondHalf = false;

        for (int i = 0; i < subscriptions.size(); i++) {

            if (subscriptions.get(i).getType() == 0) {
                if (!subscriptions.get(i).isExpired())
                    firstHalf = true;

                // The dates are overwritten by every entry of the type, expired or not, so the
                // last one in the list wins. With a first-half list of [active, expired],
                // firstHalf is true but the dates shown belong to the expired entry.
                firstHalfDate = subscriptions.get(i).createdAt();
                firstHalfDateEnd = subscriptions.get(i).expiresAt();
            }
            if (subscriptions.get(i).getType() == 1) {
                if (!subscriptions.get(i).isExpired())
                    secondHalf = true;

                secondHalfDate = subscriptions.get(i).createdAt();
                secondHalfDateEnd = subscriptions.get(i).expiresAt();
            }
            if (subscriptions.get(i).getType() == 2) {
                if (!subscriptions.get(i).isExpired())
                    fullCourse = true;
                fullCourseDate = subscriptions.get(i).createdAt();
                fullCourseDateEnd = subscriptions.get(i).expiresAt();
            }
        }
    }

    /**
     * Must run after setContentView and before setupUI, which dereferences every one of these
     * fields.
     */
    private void getUI() {
        back = (ImageView) findViewById(R.id.back_button);
        buyFullCourse = (FancyButton) findViewById(R.id.buy_full_course);
        fullCourseWrapper = (RelativeLayout) findViewById(R.id.full_course_wrapper);
        fullCourseDesc = (TextView) findViewById(R.id.full_course_description);
        fullCoursePrice = (TextView) findViewById(R.id.full_course_price);
        buyFirstPart = (FancyButton) findViewById(R.id.buy_first_part);

        firstCourseWrapper = (RelativeLayout) findViewById(R.id.first_course_wrapper);
        firstCourseDesc = (TextView) findViewById(R.id.first_course_description);
        firstCoursePrice = (TextView) findViewById(R.id.first_course_price);
        buySecondPart = (FancyButton) findViewById(R.id.buy_second_part);

        secondCourseWrapper = (RelativeLayout) findViewById(R.id.second_course_wrapper);
        secondCourseDesc = (TextView) findViewById(R.id.second_course_description);
        secondCoursePrice = (TextView) findViewById(R.id.second_part_price);

        progress = (RelativeLayout) findViewById(R.id.progress);
    }

    private void setupUI() {
        back.setOnClickListener(this);
        buyFullCourse.setOnClickListener(this);
        buyFirstPart.setOnClickListener(this);
        buySecondPart.setOnClickListener(this);

        // The full course wins: when it is owned, only its section is greyed out and the halves
        // stay buyable. Otherwise each owned half is greyed on its own, and the full-course offer
        // stays active even when both halves are owned.
        if (fullCourse) {
            disableFull(false);
        } else if (firstHalf && secondHalf) {
            disableFirstPart(false);
            disableSecondPart(false);
        } else if (firstHalf) {
            disableFirstPart(false);
        } else if (secondHalf)
            disableSecondPart(false);

    }

    /**
     * Puts the full-course button into a disabled "bought" state and fades its section to half
     * opacity. With hideButton true the button is also removed from the layout, but every call
     * here passes false.
     */
    private void disableFull(boolean hideButton) {
        buyFullCourse.setText(getString(R.string.bought));
        buyFullCourse.setEnabled(false);
        if (hideButton)
            buyFullCourse.setVisibility(View.GONE);
        buyFullCourse.setBackgroundColor(getResources().getColor(R.color.white));
        buyFullCourse.setBorderColor(getResources().getColor(R.color.darker_grey));
        buyFullCourse.setTextColor(getResources().getColor(R.color.darker_grey));
        buyFullCourse.setBorderWidth((int) DimensUtils.pxFromDp(this, 2));

        fullCourseWrapper.setAlpha(0.5f);

        // The start and end dates replace the description only when both are known; otherwise the
        // layout's own text stays.
        if (fullCourseDate != null && fullCourseDateEnd != null) {
            fullCourseDesc.setText(getString(R.string.subscription_started) + " " + fullCourseDate + "\n" +  getString(R.string.subscription_will_end) + " " + fullCourseDateEnd);
            fullCourseDesc.setTextColor(getResources().getColor(R.color.settings_item));
        }
        // INVISIBLE rather than GONE keeps the price's space, so the section does not reflow.
        fullCoursePrice.setVisibility(View.INVISIBLE);
    }

    /**
     * Same greyed-out "bought" treatment as disableFull, applied to the second-half section and
     * its dates.
     */
    private void disableSecondPart(boolean hideButton) {
        buySecondPart.setText(getString(R.string.bought));
        buySecondPart.setEnabled(false);
        if (hideButton)
            buySecondPart.setVisibility(View.GONE);
        buySecondPart.setBackgroundColor(getResources().getColor(R.color.white));
        buySecondPart.setBorderColor(getResources().getColor(R.color.darker_grey));
        buySecondPart.setTextColor(getResources().getColor(R.color.darker_grey));
        buySecondPart.setBorderWidth((int) DimensUtils.pxFromDp(this, 2));

        secondCourseWrapper.setAlpha(0.5f);

        if (secondHalfDate != null && secondHalfDateEnd != null) {
            secondCourseDesc.setText(getString(R.string.subscription_started) + " " + secondHalfDate + "\n" +  getString(R.string.subscription_will_end) + " " + secondHalfDateEnd);
            secondCourseDesc.setTextColor(getResources().getColor(R.color.settings_item));
        }
        secondCoursePrice.setVisibility(View.INVISIBLE);
    }

    /**
     * Same treatment, applied to the first-half section and its dates.
     */
    private void disableFirstPart(boolean hideButton) {
        buyFirstPart.setText(getString(R.string.bought));
        buyFirstPart.setEnabled(false);
        if (hideButton)
            buyFirstPart.setVisibility(View.GONE);
        buyFirstPart.setBackgroundColor(getResources().getColor(R.color.white));
        buyFirstPart.setBorderColor(getResources().getColor(R.color.darker_grey));
        buyFirstPart.setTextColor(getResources().getColor(R.color.darker_grey));
        buyFirstPart.setBorderWidth((int) DimensUtils.pxFromDp(this, 2));

        firstCourseWrapper.setAlpha(0.5f);

        if (firstHalfDate != null && firstHalfDateEnd != null) {
            firstCourseDesc.setText(getString(R.string.subscription_started) + " " + firstHalfDate + "\n" +  getString(R.string.subscription_will_end) + " " + firstHalfDateEnd);
            firstCourseDesc.setTextColor(getResources().getColor(R.color.settings_item));
        }
        firstCoursePrice.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts a store purchase for productId, or only shows a toast when the billing service is
     * unavailable. purchaseIdToSet is stored before the purchase begins so the error path can tell
     * which product to consume.
     */
    private void buy(int purchaseIdToSet, String productId) {

        isAvailable = BillingProcessor.isIabServiceAvailable(this);
        if (!isAvailable)
            SuperToast.create(this, getString(R.string.google_play_not_available), SuperToast.Duration.MEDIUM).show();
        else {
            purchaseId = purchaseIdToSet;
            billingProcessor.purchase(this, productId);
        }
    }

    @Override
    public void onClick(View v) {
        // Each buy button maps to a type id and product id: full course is 2 with "all", first
        // half 0 with "first_half", second half 1 with "second_half". The owned-flag checks make a
        // tap on an owned section do nothing.
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.buy_full_course:
                if (!fullCourse) {
                    buy(2, "all");
                }
                break;
            case R.id.buy_first_part:
                if (!firstHalf) {
                    buy(0, "first_half");
                }
                break;
            case R.id.buy_second_part:
                if (!secondHalf) {
                    buy(1, "second_half");
                }
                break;
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        super.onProductPurchased(productId, details);
        // The stored auth token is sent with the store's purchase token. The product id chooses
        // both the numeric type (2, 0 or 1) and the RequestType that onSuccessResponse later
        // switches on.
        String token = SharedPrefUtils.getInstance(this).loadToken();

        SmartLog.Log(SmartLog.LogLevel.DEBUG, "token", token);

        switch (details.productId) {
            case "all":
                if (details.purchaseToken != null)
                    purchaseRequest = RequestFactory.postPurchase(this, token, details.purchaseToken, 2, RequestType.PURCHASE_ALL,this);
                break;

            case "first_half":
                if (details.purchaseToken != null)
                    purchaseRequest = RequestFactory.postPurchase(this, token, details.purchaseToken, 0, RequestType.PURCHASE_FIRST_PART,this);
                break;

            case "second_half":
                if (details.purchaseToken != null)
                    purchaseRequest = RequestFactory.postPurchase(this, token, details.purchaseToken, 1, RequestType.PURCHASE_SECOND_PART,this);
                break;
        }

        SmartLog.Log(SmartLog.LogLevel.DEBUG, "purchaseRequest", purchaseRequest.toString());

        // The progress overlay stays up until one of the Volley callbacks hides it.
        MyRequestService.getRequestQueue().add(purchaseRequest);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // billingProcessor sees the purchase flow's activity result first; only results it does
        // not claim reach the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        progress.setVisibility(View.GONE);
        // Only an HTTP 400 reply consumes the pending store purchase, chosen by purchaseId. A
        // failure with no response, or any other status, leaves the purchase unconsumed, and
        // either way the in-flight state is reset below.
        if (error.networkResponse != null)
            if (error.networkResponse.statusCode == 400) {
                switch (purchaseId) {
                    case 0:
                        billingProcessor.consumePurchase("first_half");
                        break;
                    case 1:
                        billingProcessor.consumePurchase("second_half");
                        break;
                    case 2:
                        billingProcessor.consumePurchase("all");
                        break;
                }
            }
        purchaseRequest = null;
        purchaseId = -1;
        progress.setVisibility(View.GONE);
    }

    private void startMainActivity() {

        // NEW_TASK together with CLEAR_TASK replaces the whole task with a fresh MainActivity, so
        // back cannot return to this screen or anything below it.
        Intent intent = new Intent(SubscriptionsActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType type) {
        super.onSuccessResponse(response, type);

        progress.setVisibility(View.GONE);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "purchaseResponse", response.toString());

        // Here the product to consume is chosen by the answered request's type, not by purchaseId.
        switch (type) {
            case PURCHASE_ALL:
                billingProcessor.consumePurchase("all");
                break;
            case PURCHASE_FIRST_PART:
                billingProcessor.consumePurchase("first_half");
                break;
            case PURCHASE_SECOND_PART:
                billingProcessor.consumePurchase("second_half");
                break;
        }
        purchaseRequest = null;
        purchaseId = -1;
        // The overlay is shown again just before leaving, so it stays visible while MainActivity
        // starts and this activity finishes.
        progress.setVisibility(View.VISIBLE);
        startMainActivity();
    }
}
