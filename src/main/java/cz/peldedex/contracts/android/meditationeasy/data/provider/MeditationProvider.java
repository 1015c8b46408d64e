/*
 * Serves five SQLite tables (meditations, weeks, views, myStyle and subscriptions) through a
 * content provider. Each call first maps its URI to a UriType, whose matcher entries are
 * registered when the enum is loaded. It then runs against one shared writable database, which
 * getDatabase opens lazily through DatabaseHelper; the helper hands table creation and upgrades to
 * MeditationContent. Item URIs that end in a numeric id become an "_id = ?" filter combined with
 * the caller's selection. Insert, update, delete and successful bulk inserts notify observers, and
 * batch and bulk work runs inside a transaction.
 */
package cz.peldedex.contracts.android.meditationeasy.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

/**
 * The {@link android.content.ContentProvider} for the MeditationProvider.
 * <p/>
 * Backend access to the MeditationProvider app database is provided by this class. All database
 * access from the MeditationProvider app should come through this {@link android.content.ContentProvider}.
 */
public final class MeditationProvider extends ContentProvider {

    public static final String AUTHORITY = "cz.peldedex.contracts.android.meditationeasy.provider.MeditationProvider";

    private static final String LOG_TAG = MeditationProvider.class.getSimpleName();

    private static final Uri INTEGRITY_CHECK_URI = Uri.parse("content://"  + AUTHORITY + "/integrityCheck");

    protected static final String DATABASE_NAME = "MeditationProvider.db";

    /**
     * Raising this makes DatabaseHelper.onUpgrade run on an existing database, with the old and
     * new numbers.
     */
    public static final int DATABASE_VERSION = 6;

    static final boolean ACTIVATE_ALL_LOGS = false;

    /**
     * Single shared handle, reopened by getDatabase whenever it is null or closed.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Defines URI Types
     */
    private enum UriType {
        /**
         * Each constant gives a path pattern, its table and its MIME type; the # variants match
         * one numeric id after the table name and map to the same table.
         */
        MEDITATIONS("meditations", "meditations", "vnd.android.cursor.dir/meditation-meditations"),
        MEDITATIONS_ID("meditations/#", "meditations", "vnd.android.cursor.item/meditation-meditations"),
        WEEKS("weeks", "weeks", "vnd.android.cursor.dir/meditation-weeks"),
        WEEKS_ID("weeks/#", "weeks", "vnd.android.cursor.item/meditation-weeks"),
        VIEWS("views", "views", "vnd.android.cursor.dir/meditation-views"),
        VIEWS_ID("views/#", "views", "vnd.android.cursor.item/meditation-views"),
        MY_STYLE("myStyle", "myStyle", "vnd.android.cursor.dir/meditation-mystyle"),
        MY_STYLE_ID("myStyle/#", "myStyle", "vnd.android.cursor.item/meditation-mystyle"),
        SUBSCRIPTIONS("subscriptions", "subscriptions", "vnd.android.cursor.dir/meditation-subscriptions"),
        SUBSCRIPTIONS_ID("subscriptions/#", "subscriptions", "vnd.android.cursor.item/meditation-subscriptions");

        private String mTableName;
        private String mType;

        UriType(String uriFragment, String tableName, String type) {
            mTableName = tableName;
            mType = type;
            // The ordinal is the match code, so matchUri can turn a code back into its constant;
            // both sides use the ordinal, so reordering constants keeps them consistent.
            sUriMatcher.addURI(AUTHORITY, uriFragment, ordinal());
        }

        String getTableName() {
            return mTableName;
        }

        String getType() {
            return mType;
        }
    }

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Runs after sUriMatcher is assigned, so loading the enum here registers all patterns;
        // matchUri calls the matcher before it touches UriType and would otherwise see no entries.
        UriType.values(); // Call this to force creation of Uri entries.
    }

    private static UriType matchUri(Uri uri) {
        int code = sUriMatcher.match(uri);
        // UriMatcher returns NO_MATCH (-1) for an unknown URI, which becomes an
        // IllegalArgumentException; getEnumConstants is in declaration order, so the index equals
        // the ordinal.
        if (code >= 0) {
            return UriType.class.getEnumConstants()[code];
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Not a connection but a generally accessible database handle that is
     * synchronized at the application level so that calls from all threads are
     * synchronized.
     *
     * @param context the context.
     * @return the database.
     */
    public synchronized SQLiteDatabase getDatabase(Context context) {
        // Synchronized, so concurrent first calls open the database only once.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = new DatabaseHelper(context, DATABASE_NAME).getWritableDatabase();
            if (mDatabase != null) {
                mDatabase.setLockingEnabled(true);
            }
        }
        return mDatabase;
    }

    /**
     * The {@link android.database.sqlite.SQLiteOpenHelper} for this app. Its primary
     * responsibility is to create the database the first time we access it, and handle
     * method overloads for creating and upgrading our database.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Passes no cursor factory, and DATABASE_VERSION as the version.
         */
        DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(LOG_TAG, "Creating MeditationProvider database");
            // Creates all five tables on a fresh database.
            MeditationContent.Meditations.createTable(db);
            MeditationContent.Weeks.createTable(db);
            MeditationContent.Views.createTable(db);
            MeditationContent.MyStyle.createTable(db);
            MeditationContent.Subscriptions.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each table upgrades itself from oldVersion to newVersion; the provider adds no
            // migration logic of its own.
            MeditationContent.Meditations.upgradeTable(db, oldVersion, newVersion);
            MeditationContent.Weeks.upgradeTable(db, oldVersion, newVersion);
            MeditationContent.Views.upgradeTable(db, oldVersion, newVersion);
            MeditationContent.MyStyle.upgradeTable(db, oldVersion, newVersion);
            MeditationContent.Subscriptions.upgradeTable(db, oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // An unknown URI throws before the database is touched.
        UriType uriType = matchUri(uri);

        SQLiteDatabase db = getDatabase(getContext());
        Context context = getContext();

        int delCount = -1;
        switch (uriType) {
            case MEDITATIONS_ID:
            case WEEKS_ID:
            case VIEWS_ID:
            case MY_STYLE_ID:
            case SUBSCRIPTIONS_ID:
                // For meditations/5 the path segments are [meditations, 5], so index 1 is the row
                // id.
                final String id = uri.getPathSegments().get(1);
                // The id becomes the first argument, matching the _id placeholder that whereWithId
                // puts first.
                delCount = db.delete(uriType.getTableName(), whereWithId(selection), addIdToSelectionArgs(id, selectionArgs));
                break;
            case MEDITATIONS:
            case WEEKS:
            case VIEWS:
            case MY_STYLE:
            case SUBSCRIPTIONS:
                delCount = db.delete(uriType.getTableName(), selection, selectionArgs);
                break;
            default:
                break;
        }
        // Observers are notified even when no row was deleted.
        context.getContentResolver().notifyChange(uri, null);
        return delCount;
    }

    @Override
    public String getType(Uri uri) {
        UriType uriType = matchUri(uri);
        // Unknown URIs throw here instead of returning null.
        return uriType.getType();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        UriType uriType = matchUri(uri);

        SQLiteDatabase db = getDatabase(getContext());
        Context context = getContext();

        switch (uriType) {
            case MEDITATIONS:
            case WEEKS:
            case VIEWS:
            case MY_STYLE:
            case SUBSCRIPTIONS:
                // "foo" is passed as the null-column hack, used only when values is empty; a
                // failed insert returns -1 and yields a null Uri rather than an exception.
                final long recordId = db.insert(uriType.getTableName(), "foo", values);
                Uri resultUri = (recordId == -1 ? null : ContentUris.withAppendedId(uri, recordId));
                context.getContentResolver().notifyChange(uri, null);
                return resultUri;
            default:
                // Item URIs cannot be inserted into and throw here.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase(getContext());
        // Operations call back into insert, update and delete, which reuse the same mDatabase
        // handle and so run inside this transaction.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing results and i lets an operation use back-references to earlier results.
                results[i] = operations.get(i).apply(this, results, i);
                // Lets other threads use the database between operations; when it yields, the work
                // so far is committed and a new transaction begins.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Without setTransactionSuccessful, as when an operation throws, endTransaction rolls
            // back the uncommitted work.
            db.endTransaction();
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        UriType uriType = matchUri(uri);
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        int count;

        // All rows go through one compiled statement inside one transaction; clearBindings resets
        // every parameter to null before the next row is bound.
        db.beginTransaction();
        try {
            switch (uriType) {
                case MEDITATIONS:
                    final SQLiteStatement statement = db.compileStatement(MeditationContent.Meditations.getBulkInsertString());
                    for (ContentValues cv : values) {
                        MeditationContent.Meditations.bindValuesInBulkInsert(statement, cv);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    db.setTransactionSuccessful();
                    // The count is the number of values given, not a number measured from the
                    // database.
                    count = values.length;
                    break;
                case WEEKS:
                    final SQLiteStatement statement2 = db.compileStatement(MeditationContent.Weeks.getBulkInsertString());
                    for (ContentValues cv : values) {
                        MeditationContent.Weeks.bindValuesInBulkInsert(statement2, cv);
                        statement2.execute();
                        statement2.clearBindings();
                    }
                    statement2.close();
                    db.setTransactionSuccessful();
                    count = values.length;
                    break;
                case VIEWS:
                    final SQLiteStatement statement3 = db.compileStatement(MeditationContent.Views.getBulkInsertString());
                    for (ContentValues cv : values) {
                        MeditationContent.Views.bindValuesInBulkInsert(statement3, cv);
                        statement3.execute();
                        statement3.clearBindings();
                    }
                    statement3.close();
                    db.setTransactionSuccessful();
                    count = values.length;
                    break;
                case MY_STYLE:
                    final SQLiteStatement statement4 = db.compileStatement(MeditationContent.MyStyle.getBulkInsertString());
                    for (ContentValues cv : values) {
                        MeditationContent.MyStyle.bindValuesInBulkInsert(statement4, cv);
                        statement4.execute();
                        statement4.clearBindings();
                    }
                    statement4.close();
                    db.setTransactionSuccessful();
                    count = values.length;
                    break;
                case SUBSCRIPTIONS:
                    final SQLiteStatement statement5 = db.compileStatement(MeditationContent.Subscriptions.getBulkInsertString());
                    for (ContentValues cv : values) {
                        MeditationContent.Subscriptions.bindValuesInBulkInsert(statement5, cv);
                        statement5.execute();
                        statement5.clearBindings();
                    }
                    statement5.close();
                    db.setTransactionSuccessful();
                    count = values.length;
                    break;
                default:
                    // Throwing here, or from execute, skips setTransactionSuccessful, so
                    // endTransaction discards the rows and no change notification is sent.
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } finally {
            db.endTransaction();
        }

        context.getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        UriType uriType = matchUri(uri);

        SQLiteDatabase db = getDatabase(getContext());

        Cursor c = null;
        switch (uriType) {
            case MEDITATIONS_ID:
            case WEEKS_ID:
            case VIEWS_ID:
            case MY_STYLE_ID:
            case SUBSCRIPTIONS_ID:
                String id = uri.getPathSegments().get(1);
                // The caller's selection and arguments are kept and narrowed to the one id;
                // grouping and having are not supported.
                c = db.query(uriType.getTableName(), projection, whereWithId(selection), addIdToSelectionArgs(id, selectionArgs), null, null, sortOrder);
                break;
            case MEDITATIONS:
            case WEEKS:
            case VIEWS:
            case MY_STYLE:
            case SUBSCRIPTIONS:
                c = db.query(uriType.getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                break;
        }
        // Registers the cursor for change notifications on the queried URI, which the write
        // methods trigger.
        if ((c != null) && !isTemporary()) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * With selection "views > ?" this returns "_id = ? AND (views > ?)", and with null it returns
     * just "_id = ?". The parentheses keep an OR in the caller's selection from escaping the id
     * filter.
     */
    private String whereWithId(String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id");
        sb.append(" = ?");

        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }

        return sb.toString();
    }

    /**
     * Puts the id in front of the caller's arguments, to line up with whereWithId: id "7" and
     * ["3"] give ["7", "3"], and null arguments give just ["7"].
     */
    private String[] addIdToSelectionArgs(String id, String[] selectionArgs) {
        if (selectionArgs == null) {
            return new String[] { id };
        } else {
            int newLength = selectionArgs.length + 1;
            String[] newSelectionArgs = new String[newLength];
            newSelectionArgs[0] = id;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
            return newSelectionArgs;
        }
    }

    /**
     * Same URI handling as delete: item URIs add the id filter, collection URIs pass the selection
     * through, and observers are notified whatever the count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        UriType uriType = matchUri(uri);

        SQLiteDatabase db = getDatabase(getContext());
        Context context = getContext();

        int updateCount = -1;
        switch (uriType) {
            case MEDITATIONS_ID:
            case WEEKS_ID:
            case VIEWS_ID:
            case MY_STYLE_ID:
            case SUBSCRIPTIONS_ID:
                final String id = uri.getPathSegments().get(1);
                updateCount = db.update(uriType.getTableName(), values, whereWithId(selection), addIdToSelectionArgs(id, selectionArgs));
                break;
            case MEDITATIONS:
            case WEEKS:
            case VIEWS:
            case MY_STYLE:
            case SUBSCRIPTIONS:
                updateCount = db.update(uriType.getTableName(), values, selection, selectionArgs);
                break;
            default:
                break;
        }

        context.getContentResolver().notifyChange(uri, null);
        return updateCount;
    }


    /**
     * No database work happens here; the database is opened through getDatabase by the first call
     * that needs it.
     */
    @Override
    public boolean onCreate() {
        return true;
    }
}
