/*
 * Checks the base screen's meditation re-cache request and the two background tasks that store its
 * answer. AnswerProbe records each answer the base class handles, recache parses the newest one,
 * CacheMeditationsAsync writes the parsed weeks as local rows, and UpdateLocalMeditationsAsync
 * merges a later answer into those rows.
 */
package cz.peldedex.contracts.android.meditationeasy;

import cz.peldedex.contracts.android.meditationeasy.activity.LanguageActivity;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.model.AsyncId;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.service.CacheMeditationsAsync;
import cz.peldedex.contracts.android.meditationeasy.service.UpdateLocalMeditationsAsync;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The public calls nothing in the app starts. */
public class PublicCallsTest extends AppTest {

    /** A screen that keeps the answers the base activity receives. */
    public static class AnswerProbe extends LanguageActivity {
        /**
         * Filled after the base class has handled each answer, so a new entry means that handling
         * is done.
         */
        final List<JSONObject> answers = new ArrayList<>();

        @Override
        public void onSuccessResponse(JSONObject response, RequestType type) {
            super.onSuccessResponse(response, type);
            answers.add(response);
        }
    }

    /**
     * Notes the answer count first and waits for it to grow, so it parses the answer to this
     * request rather than an older one.
     */
    private static ArrayList<Week> recache(AnswerProbe screen, int language, String lang) {
        int before = screen.answers.size();
        screen.recacheMeditationsData(language);
        waitFor(() -> screen.answers.size() > before);
        return ResponseFactory.parseMeditationsList(screen.answers.get(before), lang);
    }

    @Test
    public void recacheAsksInLanguageAndUpdateWritesRemoteDataOntoLocalRows() {
        BackendStandIn.Account account = signedIn();
        AnswerProbe screen = launch(AnswerProbe.class, null);

        // The answer to code 1 parses with "de" into German week names.
        assertEquals("Woche 1: Atem", recache(screen, 1, "de").get(0).getName("de"));
        // The account token travels in the GET query string.
        assertTrue(backend.requests.contains("GET /api/v1/meditations/?token=" + account.token));
        ArrayList<Week> local = recache(screen, 5, "en");
        assertEquals("Week 1: Breath", local.get(0).getName("en"));

        // Array slots let the callbacks set flags, since captured locals must be effectively
        // final.
        boolean[] cached = new boolean[2];
        new CacheMeditationsAsync(local, (id, data) -> cached[0] = true).execute();
        waitFor(() -> cached[0]);
        Meditation before = DBUtils.getMeditationById(2);
        assertEquals(0, before.getViews());
        assertFalse(before.isDownloaded());

        // The backend now reports 4 views for meditation 2, which the next answer carries.
        account.views.put(2, 4);
        ArrayList<Week> remote = recache(screen, 0, "en");
        // The flag is set only when the callback reports UPDATE_LOCAL_MEDITATIONS.
        new UpdateLocalMeditationsAsync((id, data) -> cached[1] = id == AsyncId.UPDATE_LOCAL_MEDITATIONS, local, remote).execute();
        waitFor(() -> cached[1]);
        // The remote views replace the local 0 for meditation 2 while meditation 1 stays 0;
        // afterwards no row is queued and 30 count as downloaded.
        assertEquals(4, DBUtils.getMeditationById(2).getViews());
        assertEquals(0, DBUtils.getMeditationById(1).getViews());
        assertTrue(DBUtils.getDownloadQueue().isEmpty());
        assertEquals(30, DBUtils.getDownloadedMeditations().size());
    }
}
