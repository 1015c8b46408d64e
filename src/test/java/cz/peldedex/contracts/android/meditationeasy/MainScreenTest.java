/*
 * Robolectric tests for MainActivity: its tabs and toolbar, the download hint, the user request
 * that updates the subscription, recreation of its fragments, the rate dialog and the tips
 * buttons. The protected static helpers are also used by MeditationsListTest. fetchList reads one
 * language's list straight from the backend, and cacheFromBackend merges English and German and
 * caches them. setNetwork swaps the active network, playable gives media a ten-minute length, and
 * listRequests counts list requests in the backend log. Tests that don't need a fetch call
 * setNetwork(null) first, and then MainActivity sends no list request.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.SettingsActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.TutorialActivity;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.fragment.MainFragment;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.service.CacheMeditationsAsync;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (tabs, toolbar, download hint, GET user, rate dialog) and the tips. */
public class MainScreenTest extends AppTest {

    /**
     * Both languages are parsed, merged by DBUtils.mergeMeditations and written by
     * CacheMeditationsAsync; get() blocks until the task ends, so callers see the cached rows at
     * once.
     */
    protected static void cacheFromBackend(BackendStandIn.Account account) throws Exception {
        ArrayList<Week> en = ResponseFactory.parseMeditationsList(fetchList(account, "en"), "en");
        ArrayList<Week> de = ResponseFactory.parseMeditationsList(fetchList(account, "de"), "de");
        new CacheMeditationsAsync(DBUtils.mergeMeditations(en, de), null).execute().get();
    }

    /**
     * Calls the list endpoint with the account's token and an Accept-Language header that picks
     * the language, then parses the whole body as JSON; an error status makes getInputStream
     * throw.
     */
    protected static JSONObject fetchList(BackendStandIn.Account account, String lang) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/api/v1/meditations/?token=" + account.token).openConnection();
        c.setRequestProperty("Accept-Language", lang);
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Returns the previous active network so the caller can restore it; passing null makes the app
     * see no connection.
     */
    protected static NetworkInfo setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return before;
    }

    protected static void playable() {
        // Every source reports 600000 ms, ten minutes, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    protected static long listRequests(BackendStandIn.Account account) {
        // Only exact GET lines for this account's token count, so requests from other accounts or
        // to other endpoints are ignored.
        return backend.requests.stream().filter(r -> r.equals("GET /api/v1/meditations/?token=" + account.token)).count();
    }

    /**
     * Tabs carry custom TextViews, so the title is read from the custom view.
     */
    private static String tab(MainActivity main, int position) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        return ((TextView) tabs.getTabAt(position).getCustomView()).getText().toString();
    }

    // Tabs, toolbar buttons, download hint, GET user raising the subscription; no token logs out.
    @Test
    public void mainScreenWithPaidAccount() throws Exception {
        BackendStandIn.Account account = signedIn();
        // The backend holds a type 2 purchase while the stored subscription is 0, so the user
        // request at startup must raise it to 2.
        account.subscriptions.add(new BackendStandIn.Purchase(2, System.currentTimeMillis() / 1000));
        prefs().saveSubscription(0);
        // A downloaded audio file is created so the test can check that raising the subscription
        // leaves downloads in place.
        File kept = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1.audio_en");
        assertTrue(kept.createNewFile());
        MainActivity main = launch(MainActivity.class, null);

        assertEquals("DASHBOARD", tab(main, 0));
        assertEquals("MEDITATIONS", tab(main, 1));
        assertEquals("OVERVIEW", tab(main, 2));
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        main.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The hint shows until it is tapped; after 600 ms of idling it is gone and its dismissal
        // is stored.
        View hint = main.findViewById(R.id.download_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        idleFor(600);
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(prefs().loadDownloadHint());

        waitFor(() -> prefs().getSubscription() == 2);
        assertTrue(kept.exists());
        // With a paid subscription the sync button uses the enabled download icon.
        assertEquals(R.drawable.ic_cloud_download, shadowOf(((ImageButton) main.findViewById(R.id.sync_button)).getDrawable()).getCreatedFromResId());

        // Without a token MainActivity sends the user to TutorialActivity.
        prefs().saveToken(null);
        launch(MainActivity.class, null);
        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // GET user reporting the free tier deletes the cached data and files and fetches the list again.
    @Test
    public void dropToFreeTierClearsCacheAndRefetches() throws Exception {
        BackendStandIn.Account account = signedIn();
        // The cache is built while the account has subscription 2, so meditation 4 is cached as
        // full, not preview; then the purchase is cleared while the stored subscription stays 2.
        account.subscriptions.add(new BackendStandIn.Purchase(2, System.currentTimeMillis() / 1000));
        cacheFromBackend(account);
        assertFalse(DBUtils.getMeditationById(4).isPreview());
        account.subscriptions.clear();
        prefs().saveSubscription(2);
        File audio = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "4.audio_en");
        assertTrue(audio.createNewFile());

        // Launching offline with the request queue stopped sends nothing during startup. The
        // network is restored and the list requests counted before the queue starts, so the
        // requests after the drop can be counted exactly.
        NetworkInfo wifi = setNetwork(null);
        MyRequestService.getRequestQueue().stop();
        MainActivity main = launch(MainActivity.class, null);
        setNetwork(wifi);
        long fetched = listRequests(account);
        MyRequestService.getRequestQueue().start();
        // The user reply reports no subscription, -1, so the cached audio file is deleted and the
        // sync button shows the disabled icon.
        waitFor(() -> prefs().getSubscription() == -1);
        assertFalse(audio.exists());
        assertEquals(R.drawable.ic_cloud_download_disabled, shadowOf(((ImageButton) main.findViewById(R.id.sync_button)).getDrawable()).getCreatedFromResId());
        // The refetch adds two list requests, English and German, and the cache again holds 30
        // meditations, with meditation 4 now a preview.
        waitFor(() -> listRequests(account) == fetched + 2 && DBUtils.getAllCachedMeditations().size() == 30 && DBUtils.getMeditationById(4).isPreview());
    }

    // A recreated main screen uses its restored fragment and pages, also when its view is rebuilt.
    @Test
    public void recreatedMainScreenKeepsItsPages() {
        signedIn();
        setNetwork(null);
        // setup runs the activity to resumed; recreate destroys and rebuilds it, so MainActivity
        // must work with its restored fragment.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.recreate().get();
        // onPanelCollapsed is called before and after the fragment's view is rebuilt by detach and
        // attach; commitNow applies each transaction at once.
        main.onPanelCollapsed(null);
        MainFragment fragment = main.getMainFragment();
        main.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        main.onPanelCollapsed(null);
        idleFor(1000);
        View dashboard = fragment.getDashboardFragment().getView();
        waitFor(() -> dashboard.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        // The dashboard page must sit in the current pager and the lessons page must be attached,
        // so the rebuilt view holds live pages.
        assertSame(main.findViewById(R.id.pager), dashboard.getParent());
        assertTrue(fragment.getLessonsFragment().getView().isAttachedToWindow());
    }

    // The rate dialog comes once at 5, 10 and 15 viewed meditations, not below 5.
    @Test
    public void rateDialogAtFiveTenAndFifteenViews() throws Exception {
        BackendStandIn.Account account = signedIn();
        setNetwork(null);
        String message = RuntimeEnvironment.getApplication().getString(R.string.rate_app_message);
        // Views accumulate over the passes: each pass marks meditations 1 to viewed as seen once
        // and rebuilds the cache from the backend before launching.
        for (int viewed : new int[] {4, 5, 10, 15}) {
            for (int id = 1; id <= viewed; id++) {
                account.views.put(id, 1);
            }
            cacheFromBackend(account);
            // The latest dialog is kept before the launch so a new one can be told apart; at 4
            // views none has been shown yet.
            AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
            launch(MainActivity.class, null);
            AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
            if (viewed == 4) {
                assertNull(rate);
                continue;
            }
            // At 5, 10 and 15 views a new dialog with the rate message appears.
            assertTrue(rate != before);
            assertEquals(message, shadowOf(rate).getMessage().toString());
        }
        // Launching again at 15 views must show no further dialog, so the latest dialog stays the
        // same object.
        AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
        launch(MainActivity.class, null);
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    // The three tip buttons each show their own section only.
    @Test
    public void tipsButtonsSwitchSections() {
        signedIn();
        setNetwork(null);
        MainActivity main = launch(MainActivity.class, null);
        View tips = main.getMainFragment().getTipsFragment().getView();
        int[] sections = {R.id.tips1, R.id.tips2, R.id.tips3};
        // shown[i] is the index in sections that must be visible after buttons[i]: styles shows
        // tips2, postures shows tips3 and program shows tips1. Program is clicked twice, so a
        // repeated click must keep tips1.
        int[] buttons = {R.id.styles, R.id.postures, R.id.program, R.id.program};
        int[] shown = {1, 2, 0, 0};
        assertEquals(View.VISIBLE, tips.findViewById(R.id.tips1).getVisibility());
        for (int i = 0; i < buttons.length; i++) {
            tips.findViewById(buttons[i]).performClick();
            for (int s = 0; s < 3; s++) {
                assertEquals(s == shown[i] ? View.VISIBLE : View.GONE, tips.findViewById(sections[s]).getVisibility());
            }
        }
    }
}
