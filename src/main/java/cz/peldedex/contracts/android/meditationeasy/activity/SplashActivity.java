/*
 * Acts as the launch entry. onCreate logs the signing-key hash, calls openWithNewLanguage with the
 * stored language and TutorialActivity, and finishes itself. The remaining methods handle a
 * two-step download of the meditation list. An English request comes first, and its reply triggers
 * a German one. Both lists are then merged and cached in the background, after which MainActivity
 * is started in a fresh task. The lang field carries state between those steps, so it must start
 * as "en" for the sequence to reach caching.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;

import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.model.AsyncId;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.service.AsyncTaskListener;
import cz.peldedex.contracts.android.meditationeasy.service.CacheMeditationsAsync;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements AsyncTaskListener {

    /**
     * Language of the request in flight; onSuccessResponse flips it from "en" to "de" after the
     * first reply.
     */
    String lang = "en";
    private ArrayList<Week> weeksEn;
    private ArrayList<Week> weeksDe;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        printKeyHash(this);
        openWithNewLanguage(SharedPrefUtils.getInstance(this).loadLang(), this, TutorialActivity.class, false);
        // finish() removes the splash right after the next screen is requested, so going back does
        // not return to it.
        finish();
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        super.onSuccessResponse(response, requestType);
        switch (requestType) {
            case MEDITATIONS_LIST_LANG:
                // A null body ends the sequence: no retry is made and no further request is sent.
                if (response != null) {
                    if(lang.equals("en")) {
                        weeksEn = ResponseFactory.parseMeditationsList(response, lang);
                        // Switching lang before the second request makes the next reply land in
                        // the German branch.
                        lang = "de";
                        getMeditationsData();
                    } else if(lang.equals("de")) {
                        weeksDe = ResponseFactory.parseMeditationsList(response, lang);
                        // Merging needs both lists, which is why caching waits for the German
                        // reply; weeksEn was filled by the earlier step.
                        cacheMeditations(DBUtils.mergeMeditations(weeksEn, weeksDe));
                    }
                }
                break;
        }
    }

    private void getMeditationsData() {
        JsonObjectRequest jsObjRequest = RequestFactory.getMeditationsWithLanguage(this, getApplicationContext(), SharedPrefUtils.getInstance(this).loadToken(), lang);
        MyRequestService.getRequestQueue().add(jsObjRequest);
    }

    private void cacheMeditations(ArrayList<Week> meditations) {
        // Runs on the shared thread pool rather than the default serial executor, so it does not
        // queue behind other AsyncTasks; completion arrives in onFinished.
        new CacheMeditationsAsync(meditations, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startMainActivity() {
        Intent intent = new Intent(this,MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity already in the task, so pressing back from
        // MainActivity leaves the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onFinished(AsyncId asyncId, String rawContent) {
        switch (asyncId) {
            case CACHE_MEDITATIONS:
                startMainActivity();
                break;
        }
    }

    /**
     * Computes the SHA-1 digest of each signing certificate, Base64-encodes it and logs it along
     * with the package name. With several signatures only the last key is returned. Any failure is
     * logged and null is returned.
     */
    public static String printKeyHash(Activity context) {
        PackageInfo packageInfo;
        String key = null;
        try {
            //getting application package name, as defined in manifest
            String packageName = context.getApplicationContext().getPackageName();

            //Retrieving package info
            packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);

            Log.d("Package Name=", context.getApplicationContext().getPackageName());

            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT adds a trailing line break to the string.
                key = new String(Base64.encode(md.digest(), Base64.DEFAULT));

                Log.d("Key Hash=", key);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("Name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("No such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

        return key;
    }
}
