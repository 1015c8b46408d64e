/*
 * Holds one stored subscription: its id, a type code and a creation time in seconds since the
 * epoch. fromCursor and toContentValues map it to and from rows of the subscriptions table. The
 * remaining methods turn the creation time into month/day/year text or an expiry check. The expiry
 * moment is the creation time plus 182 days for types 0 and 1, plus 365 days for type 2, and plus
 * nothing for any other type.
 */
package cz.peldedex.contracts.android.meditationeasy.model;

import android.content.ContentValues;
import android.database.Cursor;

import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Subscription {
    private int id;
    private int type;
    /**
     * Seconds since the epoch; every date method multiplies it by 1000 to get the milliseconds
     * that Date expects.
     */
    private int createdAt;

    public Subscription(int id, int type, int createdAt) {
        this.id = id;
        this.type = type;
        this.createdAt = createdAt;
    }


    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getCreatedAt() {
        return createdAt;
    }


    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(MeditationContent.Subscriptions.Columns.ID.getName(), id);
        values.put(MeditationContent.Subscriptions.Columns.TYPE.getName(), type);
        values.put(MeditationContent.Subscriptions.Columns.CREATED_AT.getName(), createdAt);
        return values;
    }

    /**
     * Reads only the row the cursor is already positioned on, so the caller must move it first.
     * getColumnIndexOrThrow throws IllegalArgumentException if any of the three columns is missing
     * from the projection.
     */
    public static Subscription fromCursor(Cursor data) {
        int id = data.getInt(data.getColumnIndexOrThrow(MeditationContent.Subscriptions.Columns.ID.getName()));
        int type = data.getInt(data.getColumnIndexOrThrow(MeditationContent.Subscriptions.Columns.TYPE.getName()));
        int createdAt = data.getInt(data.getColumnIndexOrThrow(MeditationContent.Subscriptions.Columns.CREATED_AT.getName()));
        return new Subscription(id, type, createdAt);
    }

    public String createdAt() {
        // The 1000L makes the product a long; a timestamp like 1,600,000,000 times an int 1000
        // would overflow int arithmetic.
        long createdAtMillis = createdAt * 1000L;
        Date date = new Date(createdAtMillis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Both the Calendar and the formatter use the device's default time zone, so the same
        // timestamp can print as different days on different devices.
        SimpleDateFormat formatter
                = new SimpleDateFormat("MM/dd/yyyy");
        return formatter.format(cal.getTime());
    }



    public String expiresAt() {
        long createdAtMillis = createdAt * 1000L;
        Date date = new Date(createdAtMillis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        SimpleDateFormat formatter
                = new SimpleDateFormat("MM/dd/yyyy");

        // Types 0 and 1 run for half a year, type 2 for a full year
        switch (type) {
            case 0:
            case 1:
                // Example: a subscription created on 1 January of a non-leap year expires 182 days
                // later, on 2 July.
                cal.add(Calendar.DAY_OF_MONTH, 182);
                break;
            case 2:
                cal.add(Calendar.DAY_OF_MONTH, 365);
                break;
            // An unknown type gets no offset, so the printed expiry date equals the creation date.
            default:
                break;
        }
        return formatter.format(cal.getTime());
    }

    /**
     * Repeats the offset switch from expiresAt, so a change to the durations must be made in both
     * methods to keep the shown date and this check in agreement.
     */
    public boolean isExpired() {
        long createdAtMillis = createdAt * 1000L;
        Date date = new Date(createdAtMillis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        switch (type) {
            case 0:
            case 1:
                cal.add(Calendar.DAY_OF_MONTH, 182);
                break;
            case 2:
                cal.add(Calendar.DAY_OF_MONTH, 365);
                break;
            default:
                break;
        }
        Date currentDate = new Date();

        // before is strict, so the subscription counts as expired only once the current time is
        // past the expiry moment.
        return cal.getTime().before(currentDate);
    }



}
