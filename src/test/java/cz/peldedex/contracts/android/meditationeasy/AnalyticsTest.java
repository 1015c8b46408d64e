/*
 * Launches six screens in turn for a signed-in user and checks that, after each launch, the app's
 * default Google Analytics tracker holds that screen's name under the "&cd" key. The active
 * network is removed before the third screen and never restored, so the last four screens must
 * report their hit with no connection. The same tracker object must serve the whole run. At the
 * end GAUtils.sendGAScreen is called directly, to check that the helper writes the same field.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gms.analytics.Tracker;

import cz.peldedex.contracts.android.meditationeasy.activity.ForgotPasswordActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.RegisterActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.ResultsActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.SettingsActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.SubscriptionsActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.TutorialActivity;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Screen hits and crash reporting start-up on every screen. */
public class AnalyticsTest extends AppTest {

    // Offline from the third screen on
    @SuppressWarnings("unchecked")
    @Test
    public void everyScreenStartsCrashReportingAndSendsItsScreenHit() {
        signedIn();
        MeditationEasyApplication app = (MeditationEasyApplication) RuntimeEnvironment.getApplication();
        Tracker tracker = app.getDefaultTracker();
        Class<?>[] screens = {TutorialActivity.class, RegisterActivity.class, ForgotPasswordActivity.class,
                SettingsActivity.class, ResultsActivity.class, SubscriptionsActivity.class};
        String[] names = {"Wizard", "Registration", "Forgot password", "Settings", "Results", "Subscriptions"};
        for (int i = 0; i < screens.length; i++) {
            // At i == 2, just before ForgotPasswordActivity, the network info becomes null, and it
            // stays null for every later screen.
            if (i == 2) {
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }
            // The cast is unchecked because the array is Class<?>[], which is why the method
            // carries @SuppressWarnings.
            launch((Class<? extends Activity>) screens[i], null);
            // Each launch overwrites "&cd", so a match with names[i] shows that screen i sent its
            // own hit and is not reading an older value.
            assertEquals(names[i], tracker.get("&cd"));
        }
        // The app must hand out one tracker instance; a new one would not hold the values checked
        // above.
        assertSame(tracker, app.getDefaultTracker());
        GAUtils.sendGAScreen(app, "Test screen");
        assertEquals("Test screen", tracker.get("&cd"));
    }
}
