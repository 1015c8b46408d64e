/*
 * Reports screen views to Google Analytics through the tracker held by the application object:
 * sendGAScreen fetches that tracker, sets its screen name, then sends a screen-view hit.
 */
package cz.peldedex.contracts.android.meditationeasy.utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;

public class GAUtils {

    public static Tracker getTracker(MeditationEasyApplication meditationEasyApplication) {
        return meditationEasyApplication.getDefaultTracker();
    }

    public static void sendGAScreen(MeditationEasyApplication meditationEasyApplication, String screenName) {
        Tracker GAtracker = getTracker(meditationEasyApplication);
        // The screen name is set on the tracker before the hit is built, because the screen-view
        // hit takes its screen name from the tracker.
        GAtracker.setScreenName(screenName);
        GAtracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
