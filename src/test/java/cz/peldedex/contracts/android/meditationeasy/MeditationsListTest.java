/*
 * Robolectric tests of the meditations list: English and German lists are fetched, merged and
 * cached, then shown by week in an ExpandableListView with filters, and a tapped row plays. The
 * file also checks the adapter's view recycling, DBUtils.mergeMeditations and ResponseFactory
 * parsing directly. list() reaches the view through MainActivity's main and lessons fragments, and
 * row() idles the main looper before reading a row. Request counts come from
 * MainScreenTest.listRequests, and a full fetch is two requests, one per language.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.adapter.MeditationsListAdapter;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meditations list. */
public class MeditationsListTest extends AppTest {

    private static ExpandableListView list(MainActivity main) {
        return main.getMainFragment().getLessonsFragment().getView().findViewById(R.id.meditationsList);
    }

    /**
     * position counts the list's child views, not data: position 1 is the first week and 2 its
     * first meditation shown.
     */
    private static String row(ExpandableListView list, int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    // English and German lists merged, cached and shown by week; the filters; a tap plays it.
    @Test
    public void listFiltersAndTap() {
        BackendStandIn.Account account = signedIn();
        // Meditation 2 is in my style and meditation 1 has been viewed once; the filter counts
        // below rely on both.
        account.myStyle.add(2);
        account.views.put(1, 1);
        MainScreenTest.playable();
        MainActivity main = launch(MainActivity.class, null);
        ExpandableListView list = list(main);
        // Ten week groups must be shown, after two list requests, one for each language.
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 10);
        assertEquals(2, MainScreenTest.listRequests(account));
        assertEquals("Atemzüge zählen", DBUtils.getMeditationById(1).getName("de"));
        assertEquals("Woche 1: Atem", DBUtils.getWeekById(1).getName("de"));
        assertEquals("Week 1", row(list, 1, R.id.week_number));
        assertEquals("Week 1: Breath", row(list, 1, R.id.name));
        assertEquals("Counting Breaths", row(list, 2, R.id.name));

        // Unplayed hides the viewed Counting Breaths and leaves 2 in week 1, All shows all 3, and
        // My style shows only Belly Breathing; each pass waits for the week's child count before
        // reading the first row.
        int[] filters = {R.id.filter_unplayed, R.id.filter_all, R.id.filter_my_style};
        String[] first = {"Belly Breathing", "Counting Breaths", "Belly Breathing"};
        int[] count = {2, 3, 1};
        for (int i = 0; i < 3; i++) {
            list.findViewById(filters[i]).performClick();
            int expected = count[i];
            waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == expected);
            assertEquals(first[i], row(list, 2, R.id.name));
        }

        // My style is still the filter, so row 2 is Belly Breathing; tapping it puts it in the
        // player and stores id 2 as the last meditation.
        list.performItemClick(list.getChildAt(2), 2, 0);
        idleFor(600);
        assertEquals("Belly Breathing", ((TextView) main.getAudioPlayerFragment().getView().findViewById(R.id.player_title)).getText().toString());
        assertEquals(2, SharedPrefUtils.getInstance(main).getLastMeditationId());
    }

    // A later fetch (a subscription change) asks for English again and keeps the chosen filter.
    @Test
    public void refetchTakesBothLanguagesAndKeepsTheFilter() {
        BackendStandIn.Account account = signedIn();
        MainActivity main = launch(MainActivity.class, null);
        ExpandableListView list = list(main);
        waitFor(() -> MainScreenTest.listRequests(account) == 2 && DBUtils.getAllCachedMeditations().size() == 30);
        list.findViewById(R.id.filter_unplayed).performClick();
        // Meditation 3 gets 5 views on the backend. subscriptionChanged fetches both languages
        // again, making 4 requests. The unplayed filter stays on, so week 1 shows 2 meditations.
        account.views.put(3, 5);
        main.getMainFragment().getLessonsFragment().subscriptionChanged();
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0 && list.getExpandableListAdapter().getChildrenCount(0) == 2);
        assertEquals(4, MainScreenTest.listRequests(account));
        assertEquals(5, DBUtils.getMeditationById(3).getViews());
    }

    // A recycled view of the other week layout is not bound as it is; a row without thumbnail drops the old one.
    @Test
    public void recycledRowsShowTheirOwnWeekAndThumbnail() throws Exception {
        BackendStandIn.Account account = signedIn();
        ArrayList<Week> de = ResponseFactory.parseMeditationsList(MainScreenTest.fetchList(account, "de"), "de");
        // Dropping German week 10 leaves a week with no German name, and clearing the merged week
        // 2 leaves a week without meditations.
        de.remove(9);
        ArrayList<Week> weeks = DBUtils.mergeMeditations(ResponseFactory.parseMeditationsList(MainScreenTest.fetchList(account, "en"), "en"), de);
        weeks.get(1).getMeditations().clear();
        prefs().saveLang("de");
        ExpandableListView parent = new ExpandableListView(RuntimeEnvironment.getApplication());
        MeditationsListAdapter adapter = new MeditationsListAdapter(RuntimeEnvironment.getApplication(), weeks);
        parent.setAdapter(adapter);
        // Group 1 builds a view of another layout; passed as convertView for group 0 it is not
        // bound as it is, so the German week name shows, and group 1 given group 0's view returns
        // a view without week_number.
        View week = adapter.getGroupView(0, true, adapter.getGroupView(1, false, null, parent), parent);
        assertEquals("Woche 1: Atem", ((TextView) week.findViewById(R.id.name)).getText().toString());
        assertNull(adapter.getGroupView(1, false, week, parent).findViewById(R.id.week_number));

        // The first row's thumbnail is set by hand; rebinding the row to week 10's first
        // meditation, which has no thumbnail, must clear it.
        View row = adapter.getChildView(0, 0, false, null, parent);
        ImageView thumb = row.findViewById(R.id.thumb);
        thumb.setImageResource(R.drawable.ic_lock_small);
        adapter.getChildView(9, 0, true, row, parent);
        assertNull(thumb.getDrawable());
    }

    // Offline nothing is fetched and the (empty) cache is shown.
    @Test
    public void offlineShowsOnlyTheCache() {
        BackendStandIn.Account account = signedIn();
        // With no network no request is sent, and the empty cache gives zero groups.
        MainScreenTest.setNetwork(null);
        ExpandableListView list = list(launch(MainActivity.class, null));
        waitFor(() -> list.getExpandableListAdapter() != null);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(0, MainScreenTest.listRequests(account));
    }

    // mergeMeditations pairs weeks and meditations by id, whatever their order, and leaves unmatched ones English-only.
    @Test
    public void mergePairsByIdNotPosition() throws Exception {
        BackendStandIn.Account account = signedIn();
        ArrayList<Week> en = ResponseFactory.parseMeditationsList(MainScreenTest.fetchList(account, "en"), "en");
        ArrayList<Week> de = ResponseFactory.parseMeditationsList(MainScreenTest.fetchList(account, "de"), "de");
        // German weeks are reversed, the first of them, week 10, is removed and each week's
        // meditations are reversed, so no position matches English any more.
        Collections.reverse(de);
        de.remove(0);
        for (Week week : de) {
            Collections.reverse(week.getMeditations());
        }
        ArrayList<Week> merged = DBUtils.mergeMeditations(en, de);

        assertEquals(10, merged.size());
        Week second = merged.get(1);
        assertEquals("Week 2: Body", second.getName("en"));
        assertEquals("Woche 2: Körper", second.getName("de"));
        Meditation shoulders = second.getMeditations().get(1);
        assertEquals("Relaxing the Shoulders", shoulders.getName("en"));
        assertEquals("Schultern entspannen", shoulders.getName("de"));
        // The German audio address comes from the German meditation with id 5, wherever it sat.
        assertTrue(shoulders.getOnlineAudioFile("de").endsWith("/de/5.mp3"));
        assertNull(merged.get(9).getName("de"));
        assertNull(merged.get(9).getMeditations().get(0).getName("de"));
        // A null English list merges to an empty result.
        assertTrue(DBUtils.mergeMeditations(null, de).isEmpty());
    }

    // A meditation the reply gives without a required field is left out of its week, the others kept.
    @Test
    public void unreadableMeditationIsLeftOut() throws Exception {
        JSONObject reply = MainScreenTest.fetchList(signedIn(), "en");
        // Removing views from week 1's second meditation makes it unreadable; the week keeps the
        // other two, the second of which is id 3.
        reply.getJSONArray("weeks").getJSONObject(0).getJSONArray("meditations").getJSONObject(1).remove("views");
        ArrayList<Meditation> week = ResponseFactory.parseMeditationsList(reply, "en").get(0).getMeditations();
        assertEquals(2, week.size());
        assertEquals(3, week.get(1).getId());
    }
}
