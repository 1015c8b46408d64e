/*
 * Shared base for the app's screens. onCreate sets up crash reporting, the recent-apps task card,
 * a one-time language choice taken from the device locale, the billing processor and the default
 * font. Subclasses inherit the request and billing callbacks. A language change flows from
 * languageDialog through changeLanguage, which saves the choice, into openWithNewLanguage, which
 * rewrites the resource locale and restarts the target activity. Network failures pass through
 * responseError, which toasts or logs by Volley error type and returns the error body as JSON so
 * subclasses can read field messages.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.Crashlytics;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactoryListener;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.service.DownloadService;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.FileUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.NetworkUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity for all others
 */
public class BaseActivity extends AppCompatActivity implements RequestFactoryListener, BillingProcessor.IBillingHandler {

    /**
     * Created in onCreate with this activity as its handler and released in onDestroy; it is
     * public so subclasses can start purchases.
     */
    public BillingProcessor billingProcessor;

    /**
     * Cast in onCreate and read in onDestroy to reach the running download service.
     */
    private MeditationEasyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is started before the rest of setup so that failures later in onCreate are
        // reported.
        Fabric.with(this, new Crashlytics());

        app = (MeditationEasyApplication) getApplication();

        // TaskDescription exists only from API 21, so older devices keep the default recent-apps
        // card.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(R.string.app_name), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), getResources().getColor(R.color.colorPrimary));
            setTaskDescription(taskDescription);
        }

        // Runs only until the detected flag is saved, so a language picked later in the dialog is
        // never overwritten by the device locale.
        if (!SharedPrefUtils.getInstance(this).loadLangDetected()) {
            String lang = Locale.getDefault().getLanguage();
            // Only a German device locale maps to German; every other language, for example "fr",
            // falls back to English.
            switch (lang) {
                case "en":
                    SharedPrefUtils.getInstance(this).saveLang("en");
                    break;
                case "de":
                    SharedPrefUtils.getInstance(this).saveLang("de");
                    break;
                default:
                    SharedPrefUtils.getInstance(this).saveLang("en");
                    break;
            }
            SharedPrefUtils.getInstance(this).saveLangDetected();
        }

        SmartLog.Log(SmartLog.LogLevel.DEBUG, "detectedLang", Locale.getDefault().getLanguage());
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "savedLang", SharedPrefUtils.getInstance(this).loadLang());

        //Initialize Payments module
        billingProcessor = new BillingProcessor(this, getString(R.string.license_key), this);

        // Sets the app-wide default font, which reaches inflated views through the context wrapped
        // in attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/OpenSans-Regular.ttf").setFontAttrId(R.attr.fontPath).build());

    }

    /**
     * Show language dialog
     *
     * @param clazz Activity class
     */
    public void languageDialog(final Class clazz) {
        // Array order matters: the tapped index goes to changeLanguage, where 0 means English and
        // 1 means German.
        final String[] choices = new String[]{getString(R.string.english), getString(R.string.german)};

        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);

        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                changeLanguage(which, clazz);
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Open activity with new language
     *
     * @param lang          Language
     * @param context       Context
     * @param clazz         Activity class
     * @param clearBackTask Are we clearing back stack?
     */
    public static void openWithNewLanguage(String lang, Activity context, Class clazz, boolean clearBackTask) {
        // Updating the shared Resources configuration affects views inflated afterwards, which is
        // why the target activity is started again below.
        Locale locale = new Locale(lang);
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);

        Intent i = new Intent(context, clazz);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (clearBackTask) {
            // setFlags replaces the CLEAR_TOP added above, so with clearBackTask the intent
            // carries only NEW_TASK and CLEAR_TASK and the old stack is emptied.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(i);
        // Zero enter and exit animations make the restart look like an in-place refresh.
        context.overridePendingTransition(0, 0);
    }

    /**
     * Change language to selected language
     *
     * @param whichLanguage Int which represents language selected in language dialog
     * @param clazz         Activity class
     */
    public void changeLanguage(int whichLanguage, Class clazz) {
        // Starts as English, so an index other than 0 or 1 still yields a valid language, though
        // nothing is saved in that case.
        String lang = "en";

        switch (whichLanguage) {
            case 0:
                //Default language is English
                SharedPrefUtils.getInstance(this).saveLang("en");
                lang = "en";
                break;
            case 1:
                SharedPrefUtils.getInstance(this).saveLang("de");
                lang = "de";
                break;
        }

        // clearBackTask is false, so the back stack stays and CLEAR_TOP brings an existing
        // instance of clazz to the top.
        openWithNewLanguage(lang, this, clazz, false);
    }

    /**
     * Log out
     *
     * @param fromTutorial Relaunch the tutorial after logout?
     */
    public void logout(boolean fromTutorial) {
        // Remove saved token
        SharedPrefUtils.getInstance(this).deleteUserData();
        //Stop download service
        stopService(new Intent(this, DownloadService.class));
        //Clear cached data and files
        DBUtils.purgeDB();
        // The order is data first, then cached entries, then the app's external files directory.
        DBUtils.deleteCached();
        FileUtils.deleteDir(this.getExternalFilesDir(null));
        //Relaunch tutorial only if requested
        if (fromTutorial) {
            // The tutorial always reopens in English on a fresh task, whatever language was saved.
            openWithNewLanguage("en", this, TutorialActivity.class, true);
        }
        // Finishes this activity whether or not the tutorial was launched.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection opened in onCreate.
        if (billingProcessor != null)
            billingProcessor.release();

        // Cancels any running download and then stops the service, so destroying this activity
        // ends downloads.
        if (app.getDownloadService() != null) {
            app.getDownloadService().cancelDownload();
        }

        stopService(new Intent(this, DownloadService.class));

        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context is what lets the Calligraphy config from onCreate apply fonts
        // to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // Request factory listener and its methods
    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        // The default only logs. Subclasses override it, switch on requestType and call super
        // first to keep this log.
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "response", String.valueOf(response));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Logs the parsed body; responseError also shows the timeout toast when it applies.
        SmartLog.Log(SmartLog.LogLevel.ERROR, "jsonResponse", String.valueOf(responseError(error, this)));
    }

    /**
     * Parse VolleyError to JSONObject and do analyze its error if there are any problems with network communication
     *
     * @param error   Volley Error
     * @param context Context
     * @return JSON object from error
     */
    public static JSONObject responseError(VolleyError error, Context context) {
        // NoConnectionError is tested here before NetworkError below because in Volley it extends
        // NetworkError. The toast appears only when a connection exists yet the request still
        // failed.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            if (context != null)
                if (NetworkUtils.isConnected(context))
                    SuperToast.create(context, context.getString(R.string.exception_network_timeout), SuperToast.Duration.MEDIUM, Style.getStyle(Style.RED)).show();
        } else if (error instanceof AuthFailureError) {
            SmartLog.Log(SmartLog.LogLevel.ERROR, "AuthFailureError", error.toString());
        } else if (error instanceof ServerError) {
            SmartLog.Log(SmartLog.LogLevel.ERROR, "ServerError", error.toString());
        } else if (error instanceof NetworkError) {
            SmartLog.Log(SmartLog.LogLevel.ERROR, "NetworkError", error.toString());
        } else if (error instanceof ParseError) {
            SmartLog.Log(SmartLog.LogLevel.ERROR, "ParseError", error.toString());
        }

        // Stays null when error is null, has no response body, or has a body that is not a JSON
        // object (for example an HTML page), so callers must handle null.
        JSONObject jsonError = null;

        if (error != null) {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    SmartLog.Log(SmartLog.LogLevel.ERROR, "error", new String(error.networkResponse.data));
                    // new String decodes the body with the platform default charset.
                    jsonError = new JSONObject(new String(error.networkResponse.data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonError;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        SmartLog.Log(SmartLog.LogLevel.INFO, "onProductPurchased", "now");
        // Logs the purchase under the product id as the tag, followed by its order id and raw
        // response data.
        SmartLog.Log(SmartLog.LogLevel.DEBUG, productId, details.toString());
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "orderId", details.orderId);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "responseData", details.purchaseInfo.responseData);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        SmartLog.Log(SmartLog.LogLevel.INFO, "onPurchaseHistoryRestored", "now");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        SmartLog.Log(SmartLog.LogLevel.ERROR, "onBillingError", Integer.toString(errorCode));
        // error may be null, so only the code is logged in every case.
        if (error != null)
            SmartLog.Log(SmartLog.LogLevel.ERROR, "onBillingError", error.toString());
    }

    @Override
    public void onBillingInitialized() {
        SmartLog.Log(SmartLog.LogLevel.INFO, "onBillingInitialized", "now");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor consumes results from its own purchase flow; all other results
        // reach the normal handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Recache meditation data when there is a change of language
     *
     * @param whichLanguage Position of the language item from language dialog
     */
    public void recacheMeditationsData(int whichLanguage) {
        // Uses the same index mapping as changeLanguage, but nothing is saved here; only the
        // language of the request changes.
        String lang = "en";
        switch (whichLanguage) {
            case 0:
                lang = "en";
                break;
            case 1:
                lang = "de";
                break;
        }

        // Built with the saved token and queued on the shared Volley queue, with this activity
        // passed in for the results.
        final JsonObjectRequest jsonObjectRequest = RequestFactory.getMeditationsWithLanguage(this, this, SharedPrefUtils.getInstance(this).loadToken(), lang);
        MyRequestService.getRequestQueue().add(jsonObjectRequest);
    }
}
