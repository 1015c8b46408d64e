/*
 * Drives the dashboard fragment of the main screen and ResultsActivity. The data comes from an
 * account whose views and "my style" picks are set on the test backend and copied into the app's
 * cache by MainScreenTest.cacheFromBackend. The main screen is launched with the network removed,
 * so what it shows has to come from that cache. Loading finishes in the background, so the helpers
 * idle and poll the main looper until the dashboard's scroll view is visible or the results body
 * percent appears. Each test then checks texts, colors, layout sizes, the player title and the
 * started intents.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.ResultsActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.SubscriptionsActivity;
import cz.peldedex.contracts.android.meditationeasy.fragment.DashboardFragment;
import cz.peldedex.contracts.android.meditationeasy.utils.DimensUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard and the results screen. */
public class DashboardTest extends AppTest {

    /**
     * The cast fails with ClassCastException if the id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static MainActivity mainOffline() {
        // Order matters: playable meditations first, then no network, then the launch, so the
        // activity starts offline.
        MainScreenTest.playable();
        MainScreenTest.setNetwork(null);
        return launch(MainActivity.class, null);
    }

    private static View dashboard(MainActivity main) {
        View view = main.getMainFragment().getDashboardFragment().getView();
        // The one-second clock advance releases delayed posts before polling. waitFor then idles
        // and sleeps until the scroll view shows, failing after 15 s.
        idleFor(1000);
        waitFor(() -> view.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        return view;
    }

    private static ResultsActivity results(String bodyPercent) {
        ResultsActivity results = launch(ResultsActivity.class, null);
        View root = results.getWindow().getDecorView();
        // Polling for the expected body percent doubles as the check. A wrong value times out
        // instead of failing an equality.
        waitFor(() -> text(root, R.id.element_body_text).equals(bodyPercent));
        return results;
    }

    // Counts, minutes, difficulty bars, finished week; continue plays the last one; results opens.
    @Test
    public void dashboardShowsProgressAndContinues() throws Exception {
        BackendStandIn.Account account = signedIn();
        // Views map meditation id to play count: ids 1 (twice), 2, 3 and 13. That gives four
        // distinct meditations, and "4" is asserted, not the five plays.
        account.views.put(1, 2);
        account.views.put(2, 1);
        account.views.put(3, 1);
        account.views.put(13, 1);
        MainScreenTest.cacheFromBackend(account);
        // With last id 13 the start button reads "Continue", and clicking it plays meditation 13,
        // titled "One Point".
        prefs().saveLastMeditationId(13);
        MainActivity main = mainOffline();
        View view = dashboard(main);

        assertEquals("4", text(view, R.id.meditationsDone));
        assertEquals("58", text(view, R.id.meditatedTotalMinutes));
        // One unit is a tenth of a 118dp column in pixels. The expected heights are 3, 1 and 0
        // units, truncated. For example, at density 1: 11.8 px per unit, light (int)35.4 = 35,
        // medium 11.
        float line = DimensUtils.pxFromDp(main, 118) / 10;
        assertEquals((int) (line * 3), view.findViewById(R.id.difficulty_light).getLayoutParams().height);
        assertEquals((int) line, view.findViewById(R.id.difficulty_medium).getLayoutParams().height);
        assertEquals(0, view.findViewById(R.id.difficulty_hard).getLayoutParams().height);
        int done = main.getResources().getColor(R.color.dashboard_completed);
        // Week 1 is finished and week 5 is not. Meditation 13 is marked done and 14 is not.
        assertEquals(done, ((TextView) view.findViewById(R.id.week1)).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.darker_grey), ((TextView) view.findViewById(R.id.week5)).getCurrentTextColor());
        assertEquals(done, ((ColorDrawable) view.findViewById(R.id.meditation13).getBackground()).getColor());
        assertEquals(main.getResources().getColor(R.color.light_grey), ((ColorDrawable) view.findViewById(R.id.meditation14).getBackground()).getColor());

        assertEquals("Continue", text(view, R.id.start_button));
        view.findViewById(R.id.start_button).performClick();
        // The clock advance lets the player fragment appear, since the app posts it with a delay.
        idleFor(600);
        assertEquals("One Point", text(main.getAudioPlayerFragment().getView(), R.id.player_title));

        view.findViewById(R.id.results_button).performClick();
        assertEquals(ResultsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // With nothing played "start" plays meditation 1, and does nothing while it is not cached.
    @Test
    public void startPlaysTheFirstMeditationOnlyWhenCached() throws Exception {
        // With no views and nothing cached, the button offers the first lesson, but a click leaves
        // the player fragment null.
        BackendStandIn.Account account = signedIn();
        MainActivity main = mainOffline();
        View view = dashboard(main);
        assertEquals("Start the first lesson", text(view, R.id.start_button));
        view.findViewById(R.id.start_button).performClick();
        idleFor(600);
        assertNull(main.getAudioPlayerFragment());

        // Once cached, a fresh MainActivity is needed for the dashboard to see the data. Start
        // then plays meditation 1, "Counting Breaths".
        MainScreenTest.cacheFromBackend(account);
        main = launch(MainActivity.class, null);
        dashboard(main).findViewById(R.id.start_button).performClick();
        idleFor(600);
        assertEquals("Counting Breaths", text(main.getAudioPlayerFragment().getView(), R.id.player_title));
    }

    // A load that ends while the dashboard is detached lets the next one start when it is shown again.
    @Test
    public void loadEndingWhileDetachedDoesNotBlockTheNext() {
        signedIn();
        MainActivity main = mainOffline();
        dashboard(main);
        DashboardFragment fragment = main.getMainFragment().getDashboardFragment();
        // A load is started and the fragment is removed at once. The 100 ms advance lets that load
        // end while detached. After re-adding, dashboard() times out unless a new load runs and
        // shows the scroll view.
        fragment.getData();
        fragment.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        idleFor(100);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        dashboard(main);
    }

    // The bars take their percent of the laid-out width, also when the cache is read before the first layout.
    @Test
    public void elementBarsScaleToTheLaidOutWidth() throws Exception {
        BackendStandIn.Account account = signedIn();
        account.myStyle.add(1);
        MainScreenTest.cacheFromBackend(account);
        // Only create() runs, then a sleep and an idle let the cached data arrive before start,
        // resume and visible lay out the view. This covers data read before the width is known.
        ActivityController<ResultsActivity> controller = Robolectric.buildActivity(ResultsActivity.class).create();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        View root = controller.start().resume().visible().get().getWindow().getDecorView();
        waitFor(() -> text(root, R.id.element_body_text).equals("20%"));
        int width = root.findViewById(R.id.refer_bar_width).getWidth();
        // Bar width is percent times a hundredth of the reference width, truncated. For example,
        // with 20% and width 1000, the bar is 200.
        assertEquals((int) (20 * (width / 100.0)), root.findViewById(R.id.element_body).getLayoutParams().width);
        // The activity triangle's image is let in, so that no load is left for the next test.
        waitFor(() -> {
            // The triangle image arrives asynchronously. Advancing the clock on each poll lets it
            // land, so no load spills into the next test.
            idleFor(250);
            return ((ImageView) root.findViewById(R.id.triangle_5)).getDrawable() != null;
        });
    }

    // Element bars in percent of my-style meditations, activity triangles, lock for a free account below 30.
    @Test
    public void resultsOfMyStyleLockedForFreeAccount() throws Exception {
        BackendStandIn.Account account = signedIn();
        // Three my-style picks (1, 7, 2) are expected to give body 40%, breath 20% and mind 0%.
        account.myStyle.add(1);
        account.myStyle.add(7);
        account.myStyle.add(2);
        // Twelve viewed meditations, below 30, keep a free account's results locked.
        for (int id = 1; id <= 12; id++) {
            account.views.put(id, 1);
        }
        MainScreenTest.cacheFromBackend(account);
        ResultsActivity results = results("40%");
        View root = results.getWindow().getDecorView();
        assertEquals("20%", text(root, R.id.element_breath_text));
        assertEquals("0%", text(root, R.id.element_mind_text));
        assertEquals("1", text(root, R.id.imagination_value));
        assertEquals("1", text(root, R.id.feeling_value));
        assertEquals("1", text(root, R.id.observation_value));
        assertEquals(results.getResources().getColor(R.color.white), ((TextView) root.findViewById(R.id.imagination_text)).getCurrentTextColor());
        waitFor(() -> {
            idleFor(250);
            return ((ImageView) root.findViewById(R.id.triangle_5)).getDrawable() != null;
        });
        // Only triangle_5 gets an image; triangle_1 stays empty.
        assertNull(((ImageView) root.findViewById(R.id.triangle_1)).getDrawable());

        // The lock is shown and its button opens the subscriptions screen.
        assertEquals(View.VISIBLE, root.findViewById(R.id.lock).getVisibility());
        assertEquals("Buy a subscription", text(root, R.id.lock_button));
        root.findViewById(R.id.lock_button).performClick();
        assertEquals(SubscriptionsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // The lock label follows the subscription, the full program shows the build-up, 30 viewed unlock.
    @Test
    public void lockFollowsSubscriptionUntilThirtyViewed() throws Exception {
        BackendStandIn.Account account = signedIn();
        account.myStyle.add(1);
        for (int id = 1; id <= 12; id++) {
            account.views.put(id, 1);
        }
        MainScreenTest.cacheFromBackend(account);
        // Subscription 0 offers the second part and 1 offers the first part. Each pass launches a
        // new ResultsActivity, so the label is read from fresh preferences.
        String[] labels = {"Buy the second part", "Buy the first part"};
        for (int subscription = 0; subscription < 2; subscription++) {
            prefs().saveSubscription(subscription);
            assertEquals(labels[subscription], text(results("20%").getWindow().getDecorView(), R.id.lock_button));
        }
        // Subscription 2 hides the buy button and shows the build-up percent.
        prefs().saveSubscription(2);
        View root = results("20%").getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.lock_button).getVisibility());
        assertEquals("40%", text(root, R.id.building_text));

        // Views for 13–30 bring the total to 30 while subscription 2 is still saved. Re-caching
        // then removes the lock.
        for (int id = 13; id <= 30; id++) {
            account.views.put(id, 1);
        }
        MainScreenTest.cacheFromBackend(account);
        assertEquals(View.GONE, results("20%").findViewById(R.id.lock).getVisibility());
    }
}
