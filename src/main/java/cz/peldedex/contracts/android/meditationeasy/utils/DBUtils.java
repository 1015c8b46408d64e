package cz.peldedex.contracts.android.meditationeasy.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.MeditationMyStyle;
import cz.peldedex.contracts.android.meditationeasy.model.MeditationView;
import cz.peldedex.contracts.android.meditationeasy.model.Subscription;
import cz.peldedex.contracts.android.meditationeasy.model.Week;

import java.util.ArrayList;

/**
 * Reads and writes the cached tables through the app's ContentResolver. Every list comes back in
 * ascending _id order, and every cursor is closed before returning.
 */
public class DBUtils {

    private static final String ORDER_BY_ID = "_id ASC";

    private static final String MED_ID = MeditationContent.Meditations.Columns.ID.getName();
    private static final String MED_WEEK_ID = MeditationContent.Meditations.Columns.WEEK_ID.getName();
    private static final String MED_VIEWS = MeditationContent.Meditations.Columns.VIEWS.getName();
    private static final String MED_MY_STYLE = MeditationContent.Meditations.Columns.IS_MY_STYLE.getName();
    private static final String MED_DOWNLOADED_EN = MeditationContent.Meditations.Columns.DOWNLOADED_EN.getName();
    private static final String MED_DOWNLOADED_DE = MeditationContent.Meditations.Columns.DOWNLOADED_DE.getName();

    private static ContentResolver cr() {
        return MeditationEasyApplication.ContentResolver();
    }

    /**
     * Empties every table. Used on logout.
     */
    public static void purgeDB() {
        deleteCached();
        cr().delete(MeditationContent.Views.CONTENT_URI, null, null);
        cr().delete(MeditationContent.MyStyle.CONTENT_URI, null, null);
        cr().delete(MeditationContent.Subscriptions.CONTENT_URI, null, null);
    }

    /**
     * Empties the weeks and meditations tables only.
     */
    public static void deleteCached() {
        cr().delete(MeditationContent.Weeks.CONTENT_URI, null, null);
        cr().delete(MeditationContent.Meditations.CONTENT_URI, null, null);
    }

    /**
     * Builds one list from the English and German replies. The English weeks and meditations are
     * kept, and the German week of the same id and its meditation of the same id fill in the
     * German fields. Null entries are skipped; a null English list gives an empty list.
     */
    public static ArrayList<Week> mergeMeditations(ArrayList<Week> en, ArrayList<Week> de) {
        ArrayList<Week> merged = new ArrayList<>();
        if (en == null) {
            return merged;
        }
        for (Week weekEn : en) {
            if (weekEn == null) {
                continue;
            }
            Week weekDe = null;
            if (de != null) {
                for (Week w : de) {
                    if (w != null && w.getId() == weekEn.getId()) {
                        weekDe = w;
                        break;
                    }
                }
            }
            ArrayList<Meditation> meditations = new ArrayList<>();
            if (weekEn.getMeditations() != null) {
                for (Meditation m : weekEn.getMeditations()) {
                    if (m == null) {
                        continue;
                    }
                    Meditation mDe = (weekDe == null || weekDe.getMeditations() == null) ? null : weekDe.getMeditationById(m.getId());
                    if (mDe != null) {
                        m.setNameDe(mDe.getName("de"));
                        m.setDescriptionDe(mDe.getDescription("de"));
                        m.setPreparationDe(mDe.getPreparation("de"));
                        m.setRecommendationDe(mDe.getRecommendation("de"));
                        m.setAudioFileOnlineDe(mDe.getOnlineAudioFile("de"));
                        m.setThumbFileDe(mDe.getOnlineThumbFile("de"));
                        m.setThumbFileCroppedDe(mDe.getThumbFileCropped("de"));
                    }
                    meditations.add(m);
                }
            }
            merged.add(new Week(weekEn.getId(), weekEn.getName("en"), weekDe == null ? null : weekDe.getName("de"), meditations));
        }
        return merged;
    }

    public static ArrayList<Subscription> getSubscriptions() {
        ArrayList<Subscription> list = new ArrayList<>();
        Cursor c = cr().query(MeditationContent.Subscriptions.CONTENT_URI, MeditationContent.Subscriptions.PROJECTION, null, null, ORDER_BY_ID);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    list.add(Subscription.fromCursor(c));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }

    public static ArrayList<Meditation> getAllCachedMeditations() {
        return queryMeditations(null, null);
    }

    /**
     * Meditations with both the English and the German audio marked downloaded.
     */
    public static ArrayList<Meditation> getDownloadedMeditations() {
        return queryMeditations(MED_DOWNLOADED_EN + " != ? AND " + MED_DOWNLOADED_DE + " != ?", new String[]{"0", "0"});
    }

    /**
     * Number of cached meditations played at least once (views above 0).
     */
    public static int getViewedMeditationsCount() {
        return queryMeditations(MED_VIEWS + " > ?", new String[]{"0"}).size();
    }

    /**
     * Null when no cached meditation has this id.
     */
    public static Meditation getMeditationById(int id) {
        ArrayList<Meditation> list = queryMeditations(MED_ID + " = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Null when no cached week has this id. The week comes without meditations.
     */
    public static Week getWeekById(int id) {
        ArrayList<Week> list = queryWeeks(MeditationContent.Weeks.Columns.ID.getName() + " = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Every row of the views table, oldest first: the views not yet sent to the server.
     */
    public static ArrayList<MeditationView> getViewsBuffer() {
        ArrayList<MeditationView> list = new ArrayList<>();
        Cursor c = cr().query(MeditationContent.Views.CONTENT_URI, MeditationContent.Views.PROJECTION, null, null, ORDER_BY_ID);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    list.add(MeditationView.fromCursor(c));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }

    /**
     * Every row of the myStyle table, oldest first: the changes not yet sent to the server.
     */
    public static ArrayList<MeditationMyStyle> getMyStyleBuffer() {
        ArrayList<MeditationMyStyle> list = new ArrayList<>();
        Cursor c = cr().query(MeditationContent.MyStyle.CONTENT_URI, MeditationContent.MyStyle.PROJECTION, null, null, ORDER_BY_ID);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    list.add(MeditationMyStyle.fromCursor(c));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }

    /**
     * Cached meditations missing the English or the German download, by ascending id.
     */
    public static ArrayList<Meditation> getDownloadQueue() {
        return queryMeditations(MED_DOWNLOADED_EN + " = ? OR " + MED_DOWNLOADED_DE + " = ?", new String[]{"0", "0"});
    }

    /**
     * Weeks come without meditations; LoadCachedMeditationsAsync attaches them.
     */
    public static ArrayList<Week> getAllCachedWeeks() {
        return queryWeeks(null, null);
    }

    public static ArrayList<Meditation> getCachedMeditationsByWeekId(int weekId) {
        return queryMeditations(MED_WEEK_ID + " = ?", new String[]{String.valueOf(weekId)});
    }

    /**
     * Filter 1 keeps my-style meditations, 2 keeps unplayed ones (views 0), any other value keeps
     * all of the week.
     */
    public static ArrayList<Meditation> getCachedMeditationsByWeekIdFilter(int weekId, int filter) {
        String weekArg = String.valueOf(weekId);
        switch (filter) {
            case 1:
                return queryMeditations(MED_WEEK_ID + " = ? AND " + MED_MY_STYLE + " != ?", new String[]{weekArg, "0"});
            case 2:
                return queryMeditations(MED_WEEK_ID + " = ? AND " + MED_VIEWS + " = ?", new String[]{weekArg, "0"});
            default:
                return getCachedMeditationsByWeekId(weekId);
        }
    }

    /**
     * Clears both downloaded flags on every meditation, after the audio files were deleted.
     */
    public static void setAudioNotDownloaded() {
        ContentValues values = new ContentValues();
        values.put(MED_DOWNLOADED_EN, 0);
        values.put(MED_DOWNLOADED_DE, 0);
        cr().update(MeditationContent.Meditations.CONTENT_URI, values, null, null);
    }

    private static ArrayList<Meditation> queryMeditations(String selection, String[] args) {
        ArrayList<Meditation> list = new ArrayList<>();
        Cursor c = cr().query(MeditationContent.Meditations.CONTENT_URI, MeditationContent.Meditations.PROJECTION, selection, args, ORDER_BY_ID);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    list.add(Meditation.fromCursor(c));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }

    private static ArrayList<Week> queryWeeks(String selection, String[] args) {
        ArrayList<Week> list = new ArrayList<>();
        Cursor c = cr().query(MeditationContent.Weeks.CONTENT_URI, MeditationContent.Weeks.PROJECTION, selection, args, ORDER_BY_ID);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    list.add(Week.fromCursor(c));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }
}
