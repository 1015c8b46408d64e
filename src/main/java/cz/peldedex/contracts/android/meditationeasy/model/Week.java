/*
 * Represents a week of the program with English and German names and, optionally, its list of
 * meditations. Rows of the weeks table map to it through toContentValues and fromCursor. Only the
 * id and the two names are stored in the row. fromCursor builds a week whose meditations are null,
 * so setMeditations must be called before getMeditations or getMeditationById is used on it.
 */
package cz.peldedex.contracts.android.meditationeasy.model;

import android.content.ContentValues;
import android.database.Cursor;

import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;

import java.util.ArrayList;

public class Week {
    int id;
    String nameEn;
    String nameDe;

    /**
     * Stays null after the three-argument constructor until setMeditations is called.
     */
    ArrayList<Meditation> meditations;

    public Week(int id, String nameEn, String nameDe) {
        this.id = id;
        this.nameEn = nameEn;
        this.nameDe = nameDe;
    }

    public Week(int id, String nameEn, String nameDe, ArrayList<Meditation> meditations) {
        this.id = id;
        this.nameEn = nameEn;
        this.nameDe = nameDe;
        this.meditations = meditations;
    }


    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(MeditationContent.Weeks.Columns.ID.getName(), id);
        values.put(MeditationContent.Weeks.Columns.NAME_EN.getName(), nameEn);
        values.put(MeditationContent.Weeks.Columns.NAME_DE.getName(), nameDe);
        return values;
    }

    public static Week fromCursor(Cursor cursor) {
        String nameEn = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Weeks.Columns.NAME_EN.getName()));
        String nameDe = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Weeks.Columns.NAME_DE.getName()));
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Weeks.Columns.ID.getName()));

        return new Week(id, nameEn, nameDe);
    }

    public int getId() {
        return id;
    }

    /**
     * Only the exact codes "en" and "de" match, so "EN" or "de_DE" fall through to the empty
     * string. A null locale throws NullPointerException.
     */
    public String getName(String locale) {
        if (locale.equals("en")) {
            return nameEn;
        } else if (locale.equals("de")) {
            return nameDe;
        }

        return "";
    }

    public ArrayList<Meditation> getMeditations() {
        return meditations;
    }

    public void setMeditations(ArrayList<Meditation> meditations) {
        this.meditations = meditations;
    }

    /**
     * Linear scan that returns the first meditation with a matching id, or null if none matches.
     * It throws NullPointerException when meditations has not been set.
     */
    public Meditation getMeditationById(int id) {
        for (Meditation meditation : meditations) {
            if (meditation.getId() == id) {
                return meditation;
            }
        }
        return null;
    }


}
