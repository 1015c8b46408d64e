/*
 * Keeps app-wide state in one object that the framework creates. onCreate stores that object in a
 * static field, so the static Context() and ContentResolver() accessors can reach it from code
 * that has no Context of its own. The download service, downloading flag and language are plain
 * fields that other classes set and read with no locking. getDefaultTracker builds the tracker on
 * first use.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import cz.peldedex.contracts.android.meditationeasy.service.DownloadService;

/**
 * The running application. It holds the app-wide state: the registered download service, the
 * downloading flag, the current language and the analytics tracker.
 */
public class MeditationEasyApplication extends Application {

    private static MeditationEasyApplication instance;

    private DownloadService downloadService;
    private boolean isDownloadingNow;
    private String lang;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is assigned only here, so before onCreate has run Context() returns null and
        // ContentResolver() throws a NullPointerException.
        instance = this;
    }

    public static Context Context() {
        return instance;
    }

    public static ContentResolver ContentResolver() {
        return instance.getContentResolver();
    }

    public DownloadService getDownloadService() {
        return downloadService;
    }

    public void setDownloadService(DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    public boolean isDownloadingNow() {
        return isDownloadingNow;
    }

    public void setIsDownloadingNow(boolean isDownloadingNow) {
        this.isDownloadingNow = isDownloadingNow;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * The shared analytics tracker, created on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        // Because the method is synchronized, two threads calling it first at the same time still
        // create only one tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("");
        }
        return tracker;
    }
}
