/*
 * MeditationView records one view of a meditation as a row in the provider's Views table.
 * toContentValues writes only the meditation id, leaving the row id out, and fromCursor reads both
 * the row id and the meditation id from the cursor's current row.
 */
package cz.peldedex.contracts.android.meditationeasy.model;

import android.content.ContentValues;
import android.database.Cursor;

import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;

public class MeditationView {
    private int id;
    private int meditationId;

    public MeditationView(int meditationId) {
        this.meditationId = meditationId;
    }

    public MeditationView(int id, int meditationId) {
        this.id = id;
        this.meditationId = meditationId;
    }

    public ContentValues toContentValues(){
        ContentValues values = new ContentValues();
        values.put(MeditationContent.Views.Columns.MEDITATION_ID.getName(), meditationId);
        return values;
    }

    public static MeditationView fromCursor(Cursor cursor){
        int meditationId = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Views.Columns.MEDITATION_ID.getName()));
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Views.Columns.ID.getName()));
        return new MeditationView(id, meditationId);
    }

    public int getMeditationId() {
        return meditationId;
    }

    public int getId() {
        return id;
    }
}
