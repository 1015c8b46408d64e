/*
 * Drives the meditation content provider only through the application's ContentResolver, then
 * reads results back through DBUtils, so each test checks that provider writes and DBUtils queries
 * agree. The meditation helper builds rows with known flag and download columns, count wraps a
 * full-table or single-row query, and fails expects a rejected call. The tests cover insert,
 * bulkInsert, update, delete and applyBatch on the meditation, week, view, my-style and
 * subscription tables, plus URI rejection, rollback of failed bulk writes and the DBUtils
 * selections and purges. Each test's counts include every row, so each assumes it starts with
 * empty tables.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationProvider;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.MeditationMyStyle;
import cz.peldedex.contracts.android.meditationeasy.model.MeditationView;
import cz.peldedex.contracts.android.meditationeasy.model.Subscription;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;

import java.util.ArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The content provider's five tables through the app's ContentResolver. */
public class ProviderTest extends AppTest {

    /**
     * Every provider call in this class goes through this one resolver, obtained from the
     * application class.
     */
    private static ContentResolver cr() {
        return MeditationEasyApplication.ContentResolver();
    }

    /**
     * Starts from the model's own ContentValues for the given id and views, then forces the four
     * flag columns to 0 and sets both download columns, so each row begins with known values;
     * meditation(2, 3, 1, 1) is a row with 3 views downloaded in both languages.
     */
    private static ContentValues meditation(int id, int views, int downloadedEn, int downloadedDe) {
        ContentValues values = new Meditation(id, 1, "M" + id, null, null, null, null, null, null, null, null, null, null, null, null, null,
                10, views, false, false, false, 0, 0, 0, 0, false, false, false, "").toContentValues();
        for (String flag : new String[]{"is_favorite", "was_played", "is_my_style", "preview"}) {
            values.put(flag, 0);
        }
        values.put("downloaded_en", downloadedEn);
        values.put("downloaded_de", downloadedDe);
        return values;
    }

    /**
     * No projection, selection or sort, so the count covers every row the URI matches;
     * try-with-resources closes the cursor even if getCount throws.
     */
    private static int count(Uri uri) {
        try (Cursor c = cr().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Passes only on IllegalArgumentException; if the call returns, fail throws an AssertionError,
     * which this catch does not take, so the test fails.
     */
    private static void fails(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void fiveTablesQueryInsertUpdateDeleteBulkAndBatch() throws Exception {
        assertEquals(2, cr().bulkInsert(MeditationContent.Meditations.CONTENT_URI, new ContentValues[]{meditation(1, 0, 0, 0), meditation(2, 3, 1, 1)}));
        // Insert returns the row URI, the table URI with the new row's id appended, here 1.
        assertEquals(ContentUris.withAppendedId(MeditationContent.Weeks.CONTENT_URI, 1), cr().insert(MeditationContent.Weeks.CONTENT_URI, new Week(1, "Breath", "Atem").toContentValues()));
        // The returned row URI is kept so this view row can be deleted by it later.
        Uri view = cr().insert(MeditationContent.Views.CONTENT_URI, new MeditationView(2).toContentValues());
        cr().insert(MeditationContent.MyStyle.CONTENT_URI, new MeditationMyStyle(2, 1).toContentValues());
        assertEquals(2, cr().bulkInsert(MeditationContent.Subscriptions.CONTENT_URI, new ContentValues[]{new Subscription(7, 2, 1000).toContentValues(), new Subscription(8, 0, 1000).toContentValues()}));
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(MeditationContent.Meditations.CONTENT_URI).withValues(meditation(3, 0, 1, 0)).build());
        // The batch mixes tables, adding meditation 3 and removing subscription 8, and applyBatch
        // yields one result per operation, hence 2.
        batch.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(MeditationContent.Subscriptions.CONTENT_URI, 8)).build());
        assertEquals(2, cr().applyBatch(MeditationProvider.AUTHORITY, batch).length);

        // Three rows: ids 1 and 2 from the bulk insert and 3 from the batch.
        assertEquals(3, DBUtils.getAllCachedMeditations().size());
        assertEquals("Atem", DBUtils.getWeekById(1).getName("de"));
        assertEquals(2, DBUtils.getViewsBuffer().get(0).getMeditationId());
        assertEquals(1, DBUtils.getMyStyleBuffer().get(0).getState());
        // Subscription 8 was removed by the batch, so the first remaining row is 7, whose
        // constructor value 2 comes back as its type.
        assertEquals(2, DBUtils.getSubscriptions().get(0).getType());

        ContentValues views = new ContentValues();
        views.put(MeditationContent.Meditations.Columns.VIEWS.getName(), 9);
        // An id URI limits the update to that one row, so meditation 2 keeps its 3 views.
        assertEquals(1, cr().update(ContentUris.withAppendedId(MeditationContent.Meditations.CONTENT_URI, 1), views, null, null));
        assertEquals(9, DBUtils.getMeditationById(1).getViews());
        assertEquals(3, DBUtils.getMeditationById(2).getViews());
        assertEquals(1, count(ContentUris.withAppendedId(MeditationContent.Meditations.CONTENT_URI, 2)));
        assertEquals(1, cr().delete(view, null, null));
        assertTrue(DBUtils.getViewsBuffer().isEmpty());
        // Row 8 is already gone, so deleting it again reports 0 rows rather than failing.
        assertEquals(0, cr().delete(ContentUris.withAppendedId(MeditationContent.Subscriptions.CONTENT_URI, 8), null, null));
        assertEquals(1, count(MeditationContent.Subscriptions.CONTENT_URI));

        // A week with an existing id is refused: insert returns null and the first row's names
        // stay instead of being replaced.
        assertNull(cr().insert(MeditationContent.Weeks.CONTENT_URI, new Week(1, "Again", "Nochmal").toContentValues()));
        assertEquals("Breath", DBUtils.getWeekById(1).getName("en"));
    }

    // Provider URI matching, per-row id URIs and bulk insert counts; a failed batch or bulk insert keeps nothing
    @Test
    public void uriMatchingAndAllOrNothingWrites() throws Exception {
        // "users" is not a table path of the provider, so both query and insert must reject it.
        Uri unknown = Uri.withAppendedPath(MeditationContent.CONTENT_URI, "users");
        fails(() -> cr().query(unknown, null, null, null, null));
        fails(() -> cr().insert(unknown, new ContentValues()));
        // Row URIs need a numeric id; a text segment is rejected.
        fails(() -> cr().delete(Uri.withAppendedPath(MeditationContent.Weeks.CONTENT_URI, "x"), null, null));
        // Inserts are accepted only on table URIs, not on a row URI.
        fails(() -> cr().insert(ContentUris.withAppendedId(MeditationContent.Weeks.CONTENT_URI, 1), new ContentValues()));
        // The URI is checked before the values: even an empty array sent to a row URI is rejected.
        fails(() -> cr().bulkInsert(ContentUris.withAppendedId(MeditationContent.Views.CONTENT_URI, 1), new ContentValues[0]));

        // An empty array on a valid table URI is no error and adds 0 rows.
        assertEquals(0, cr().bulkInsert(MeditationContent.Views.CONTENT_URI, new ContentValues[0]));
        try {
            // The second row repeats id 1, the call throws, and the count below is 0, so the first
            // row was undone as well.
            cr().bulkInsert(MeditationContent.Meditations.CONTENT_URI, new ContentValues[]{meditation(1, 0, 0, 0), meditation(1, 0, 0, 0)});
            fail("duplicate id accepted");
        } catch (RuntimeException expected) {
        }
        assertEquals(0, count(MeditationContent.Meditations.CONTENT_URI));

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            batch.add(ContentProviderOperation.newInsert(MeditationContent.Subscriptions.CONTENT_URI).withValues(new Subscription(4, 0, 1000).toContentValues()).build());
        }
        try {
            cr().applyBatch(MeditationProvider.AUTHORITY, batch);
            fail("duplicate id accepted");
        } catch (OperationApplicationException expected) {
        }
        // The failed batch leaves no row, its first insert included.
        assertEquals(0, count(MeditationContent.Subscriptions.CONTENT_URI));

        ContentValues week = new Week(2, "W", "W").toContentValues();
        cr().bulkInsert(MeditationContent.Weeks.CONTENT_URI, new ContentValues[]{week, new Week(3, "X", "X").toContentValues()});
        ContentValues renamed = new ContentValues();
        renamed.put(MeditationContent.Weeks.Columns.NAME_EN.getName(), "Y");
        // Both the id and the selection must match: row 3 still has name_en X, so one row changes,
        // while row 2 has W and the same update changes nothing.
        assertEquals(1, cr().update(ContentUris.withAppendedId(MeditationContent.Weeks.CONTENT_URI, 3), renamed, "name_en = ?", new String[]{"X"}));
        assertEquals(0, cr().update(ContentUris.withAppendedId(MeditationContent.Weeks.CONTENT_URI, 2), renamed, "name_en = ?", new String[]{"X"}));
        assertEquals("W", DBUtils.getWeekById(2).getName("en"));
        assertEquals(1, count(ContentUris.withAppendedId(MeditationContent.Weeks.CONTENT_URI, 3)));
    }

    // DBUtils: downloaded, download queue, viewed count; deleteCached keeps the buffers and subscriptions, purgeDB empties all
    @Test
    public void dbUtilsSelectionsAndPurge() {
        // Rows as (id, views, en, de): 1 viewed twice and downloaded in both languages, 2 only in
        // English, 3 viewed once and only in German, 4 in neither.
        cr().bulkInsert(MeditationContent.Meditations.CONTENT_URI, new ContentValues[]{
                meditation(1, 2, 1, 1), meditation(2, 0, 1, 0), meditation(3, 1, 0, 1), meditation(4, 0, 0, 0)});
        cr().insert(MeditationContent.Weeks.CONTENT_URI, new Week(1, "W", "W").toContentValues());
        cr().insert(MeditationContent.Views.CONTENT_URI, new MeditationView(1).toContentValues());
        cr().insert(MeditationContent.MyStyle.CONTENT_URI, new MeditationMyStyle(1, 1).toContentValues());
        cr().insert(MeditationContent.Subscriptions.CONTENT_URI, new Subscription(1, 0, 1000).toContentValues());

        // Only a row downloaded in both languages counts, so of the four only meditation 1.
        assertEquals(1, DBUtils.getDownloadedMeditations().size());
        assertEquals(1, DBUtils.getDownloadedMeditations().get(0).getId());
        // The queue holds the other three, 2, 3 and 4 in id order, including rows downloaded in
        // one language.
        ArrayList<Meditation> queue = DBUtils.getDownloadQueue();
        assertEquals(3, queue.size());
        assertEquals(2, queue.get(0).getId());
        assertEquals(4, queue.get(2).getId());
        // Meditations 1 and 3 have views above zero, hence 2.
        assertEquals(2, DBUtils.getViewedMeditationsCount());
        assertNull(DBUtils.getMeditationById(5));

        // deleteCached empties meditations and weeks but keeps the view and my-style buffers and
        // the subscriptions; purgeDB below empties those too.
        DBUtils.deleteCached();
        assertEquals(0, DBUtils.getAllCachedMeditations().size());
        assertEquals(0, DBUtils.getAllCachedWeeks().size());
        assertEquals(1, DBUtils.getViewsBuffer().size());
        assertEquals(1, DBUtils.getMyStyleBuffer().size());
        assertEquals(1, DBUtils.getSubscriptions().size());
        DBUtils.purgeDB();
        assertTrue(DBUtils.getViewsBuffer().isEmpty() && DBUtils.getMyStyleBuffer().isEmpty() && DBUtils.getSubscriptions().isEmpty());
    }

    // A row read as a Meditation, changed and written back keeps its favorite and played flags
    @Test
    public void favoriteAndPlayedFlagsSurviveWriteBack() {
        ContentValues values = meditation(1, 0, 0, 0);
        // Set after the helper zeroed them, so the row starts as favorite and played.
        values.put("is_favorite", 1);
        values.put("was_played", 1);
        cr().insert(MeditationContent.Meditations.CONTENT_URI, values);
        Meditation m = DBUtils.getMeditationById(1);
        m.addOneView();
        // The whole model is written back after addOneView; the flags still being set shows its
        // ContentValues carry them.
        cr().update(ContentUris.withAppendedId(MeditationContent.Meditations.CONTENT_URI, 1), m.toContentValues(), null, null);
        m = DBUtils.getMeditationById(1);
        assertEquals(1, m.getViews());
        assertTrue(m.isFavorite() && m.isWasPlayed());
    }
}
