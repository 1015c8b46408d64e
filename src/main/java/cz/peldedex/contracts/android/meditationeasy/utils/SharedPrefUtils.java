/*
 * Stores the user's profile, session token, language and app flags in one private
 * SharedPreferences file, behind a single lazily created instance. Every save method writes
 * through one shared editor and commits synchronously, while the loaders read each key with its
 * own default. deleteUserData clears the account, language, playback, subscription and hint keys
 * in one commit, but leaves the first-launch and rating flags in place.
 */
package cz.peldedex.contracts.android.meditationeasy.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {

    /**
     * Because this name is public, other code can open the same preferences file directly.
     */
    public static final String APPLICATION_PREFERENCES = "cz.peldedex.contracts.android.meditationeasy.preferences";

    private static final String PREFERENCES_EMAIL = "email";
    private static final String PREFERENCES_FIRST_NAME = "first_name";
    private static final String PREFERENCES_LAST_NAME = "last_name";
    private static final String PREFERENCES_ID = "id";
    public static final String PREFERENCES_TOKEN = "token";
    private static final String PREFERENCES_FB_TOKEN_CACHE = "fb_token_cache";
    private static final String PREFERENCES_LANG = "lang";
    private static final String PREFERENCES_LAST_MEDITATION_PLAYED = "last_meditation_played";
    private static final String PREFERENCES_SUBSCRIPTIONS = "subscriptions";
    private static final String PREFERENCES_LANG_DETECTED = "lang_detected";
    private static final String PREFERENCES_DOWNLOAD_HINT = "download_hint";

    /**
     * deleteUserData does not remove these keys, so they remain after the user's data is cleared.
     */
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String RATE_AT_5_VIEWS_SHOWN = "rate_at_5_views_shown";
    private static final String RATE_AT_10_VIEWS_SHOWN = "rate_at_10_views_shown";
    private static final String RATE_AT_15_VIEWS_SHOWN = "rate_at_15_views_shown";

    public static final String DEFAULT_LANG = "en";
    public static final String SECOND_LANG = "de";

    private SharedPreferences sharedPreferences;
    /**
     * One editor is created in the constructor and reused by every save method, so each commit
     * writes all changes queued on it so far.
     */
    private SharedPreferences.Editor editor;

    /**
     * Held for the life of the process; the context passed on the first getInstance call decides
     * which preferences object is bound.
     */
    private static SharedPrefUtils sharedPrefUtils;

    /**
     * Later calls ignore their context argument and return the existing instance.
     */
    public static SharedPrefUtils getInstance(Context context) {
        if (sharedPrefUtils == null) {
            sharedPrefUtils = new SharedPrefUtils(context);
        }
        return sharedPrefUtils;
    }

    private SharedPrefUtils(Context context) {
        sharedPreferences = context.getSharedPreferences(APPLICATION_PREFERENCES, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void saveToken(String token) {
        editor.putString(PREFERENCES_TOKEN, token);
        // commit() writes to disk synchronously and returns whether it succeeded; the result is
        // ignored here.
        editor.commit();
    }

    public String loadToken() {
        // Returns null when no token has been saved, and again after deleteUserData.
        return sharedPreferences.getString(PREFERENCES_TOKEN, null);
    }

    public void saveEmail(String email) {
        editor.putString(PREFERENCES_EMAIL, email);
        editor.commit();
    }

    public String loadEmail() {
        return sharedPreferences.getString(PREFERENCES_EMAIL, null);
    }

    public void saveFirstName(String firstName) {
        editor.putString(PREFERENCES_FIRST_NAME, firstName);
        editor.commit();
    }

    public void saveLastName(String lastName) {
        editor.putString(PREFERENCES_LAST_NAME, lastName);
        editor.commit();
    }

    public void saveUserId(int id) {
        editor.putInt(PREFERENCES_ID, id);
        editor.commit();
    }

    public void saveLastMeditationId(int id){
        editor.putInt(PREFERENCES_LAST_MEDITATION_PLAYED, id);
        editor.commit();
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    public int getLastMeditationId(){
        return sharedPreferences.getInt(PREFERENCES_LAST_MEDITATION_PLAYED, 0);
    }

    public String getFbTokenCache() {
        return sharedPreferences.getString(PREFERENCES_FB_TOKEN_CACHE, null);
    }

    public void saveFbTokenCache(String fbTokenCache) {
        editor.putString(PREFERENCES_FB_TOKEN_CACHE, fbTokenCache);
        editor.commit();
    }

    public void saveSubscription(int subscriptions) {
        editor.putInt(PREFERENCES_SUBSCRIPTIONS, subscriptions);
        editor.commit();
    }

    public int getSubscription() {
        // Returns -1 when no subscription value has been stored, which keeps it apart from a saved
        // 0.
        return sharedPreferences.getInt(PREFERENCES_SUBSCRIPTIONS, -1);
    }

    public void saveDownloadHint(boolean hint) {
        editor.putBoolean(PREFERENCES_DOWNLOAD_HINT, hint);
        editor.commit();
    }

    public boolean loadDownloadHint() {
        return sharedPreferences.getBoolean(PREFERENCES_DOWNLOAD_HINT, false);
    }

    public String loadLang() {
        // Falls back to DEFAULT_LANG ("en") when no language is saved, including after
        // deleteUserData removes it.
        return sharedPreferences.getString(PREFERENCES_LANG, DEFAULT_LANG);
    }

    public void saveLang(String lang) {
        SmartLog.Log(SmartLog.LogLevel.INFO, "saving lang", lang);
        editor.putString(PREFERENCES_LANG, lang);
        editor.commit();
    }

    public String loadFirstName() {
        // Returns an empty string rather than null when unset, unlike the email and token loaders.
        return sharedPreferences.getString(PREFERENCES_FIRST_NAME, "");
    }

    public String loadLastName() {
        return sharedPreferences.getString(PREFERENCES_LAST_NAME, "");
    }

    public boolean loadLangDetected() {
        return sharedPreferences.getBoolean(PREFERENCES_LANG_DETECTED, false);
    }

    /**
     * Only ever sets the flag to true; it reads as false again only after deleteUserData removes
     * the key.
     */
    public void saveLangDetected() {
        editor.putBoolean(PREFERENCES_LANG_DETECTED, true);
        editor.commit();
    }

    public void deleteUserData() {
        // All removals are queued on the editor and applied together by the single commit at the
        // end.
        editor.remove(PREFERENCES_EMAIL);
        editor.remove(PREFERENCES_FIRST_NAME);
        editor.remove(PREFERENCES_LAST_NAME);
        editor.remove(PREFERENCES_ID);
        editor.remove(PREFERENCES_TOKEN);
        editor.remove(PREFERENCES_FB_TOKEN_CACHE);
        editor.remove(PREFERENCES_LANG);
        editor.remove(PREFERENCES_LAST_MEDITATION_PLAYED);
        editor.remove(PREFERENCES_SUBSCRIPTIONS);
        editor.remove(PREFERENCES_LANG_DETECTED);
        editor.remove(PREFERENCES_DOWNLOAD_HINT);
        editor.commit();
    }

    /**
     * Stores false, so loadFirstLaunch returns true only until this has been called once.
     */
    public void saveFirstLaunch() {
        editor.putBoolean(FIRST_LAUNCH, false);
        editor.commit();
    }

    public boolean loadFirstLaunch() {
        // Defaults to true when the key is absent, which is how a fresh install reads as a first
        // launch.
        return sharedPreferences.getBoolean(FIRST_LAUNCH, true);
    }

    /**
     * Each rating flag defaults to false until its setter stores a value.
     */
    public boolean loadRateAt5ViewsShown() {
        return sharedPreferences.getBoolean(RATE_AT_5_VIEWS_SHOWN, false);
    }

    public boolean loadRateAt10ViewsShown() {
        return sharedPreferences.getBoolean(RATE_AT_10_VIEWS_SHOWN, false);
    }

    public boolean loadRateAt15ViewsShown() {
        return sharedPreferences.getBoolean(RATE_AT_15_VIEWS_SHOWN, false);
    }

    public void setRateAt5ViewsShown(boolean ratedAt5Views) {
        editor.putBoolean(RATE_AT_5_VIEWS_SHOWN, ratedAt5Views);
        editor.commit();
    }

    public void setRateAt10ViewsShown(boolean ratedAt10Views) {
        editor.putBoolean(RATE_AT_10_VIEWS_SHOWN, ratedAt10Views);
        editor.commit();
    }

    public void setRateAt15ViewsShown(boolean ratedAt15Views) {
        editor.putBoolean(RATE_AT_15_VIEWS_SHOWN, ratedAt15Views);
        editor.commit();
    }

}
