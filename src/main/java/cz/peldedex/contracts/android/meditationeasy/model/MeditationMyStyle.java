/*
 * MeditationMyStyle pairs a meditation id with an int state and maps it to the provider's MyStyle
 * table. toContentValues writes only the meditation id and the state, and fromCursor reads back
 * the row id as well.
 */
package cz.peldedex.contracts.android.meditationeasy.model;

import android.content.ContentValues;
import android.database.Cursor;

import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;

public class MeditationMyStyle {
    private int id;
    private int meditationId;
    private int state;

    /**
     * id stays 0 here, and toContentValues never writes it, so this form fits rows that do not yet
     * have an id.
     */
    public MeditationMyStyle(int meditationId, int state) {
        this.meditationId = meditationId;
        this.state = state;
    }

    public MeditationMyStyle(int id, int meditationId, int state) {
        this.id = id;
        this.meditationId = meditationId;
        this.state = state;
    }

    public ContentValues toContentValues(){
        ContentValues values = new ContentValues();
        values.put(MeditationContent.MyStyle.Columns.MEDITATION_ID.getName(), meditationId);
        values.put(MeditationContent.MyStyle.Columns.STATE.getName(), state);
        return values;
    }

    /**
     * Needs the ID, MEDITATION_ID and STATE columns in the projection; getColumnIndexOrThrow
     * throws if any is missing.
     */
    public static MeditationMyStyle fromCursor(Cursor cursor){
        int meditationId = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.MyStyle.Columns.MEDITATION_ID.getName()));
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.MyStyle.Columns.ID.getName()));
        int state = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.MyStyle.Columns.STATE.getName()));

        return new MeditationMyStyle(id, meditationId, state);
    }

    public int getState() {
        return state;
    }

    public int getMeditationId() {
        return meditationId;
    }

    public int getId() {
        return id;
    }
}
