/*
 * Defines the SQLite schema for five tables, one per nested class, each of which extends the
 * abstract outer class. Each nested class holds its table name, a content URI made from the shared
 * base URI plus its table name, MIME type strings, a Columns enum, a projection, its DDL, its
 * upgrade rules and its bulk-insert helpers. Each Columns enum fixes the column order: getIndex
 * returns the ordinal, and PROJECTION, CREATE TABLE, the INSERT text and the bind positions all
 * follow that same order. bindValuesInBulkInsert fills the 1-based placeholders of the statement
 * text from getBulkInsertString, one ContentValues row per call. upgradeTable rebuilds a table
 * empty when the old version is below 1. For higher versions, three tables keep their rows while
 * Weeks and Meditations are rebuilt empty, and a downgrade throws.
 */
package cz.peldedex.contracts.android.meditationeasy.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import cz.peldedex.contracts.android.meditationeasy.data.provider.util.ColumnMetadata;

@SuppressWarnings({"SameParameterValue", "unused"})
public abstract class MeditationContent {

    public static final Uri CONTENT_URI = Uri.parse("content://" + MeditationProvider.AUTHORITY);

    // Table that pairs a meditation id with an integer state, keyed by _id.
    public static final class MyStyle extends MeditationContent {

        public static final String TABLE_NAME = "myStyle";
        /**
         * Qualified with MeditationContent because the bare name here would refer to this class's
         * own CONTENT_URI, which is still being declared; the result is the base URI plus
         * /myStyle.
         */
        public static final Uri CONTENT_URI = Uri.parse(MeditationContent.CONTENT_URI + "/" + TABLE_NAME);
        /**
         * Written as a literal rather than built from TABLE_NAME as in the other classes, so it
         * reads mystyle in lower case while the table is myStyle, and renaming the table leaves it
         * unchanged.
         */
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/meditation-mystyle";
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/meditation-mystyle";

        private static final String LOG_TAG = "MeditationContent$MyStyle";

        /**
         * Constant order matters: getIndex returns the ordinal, so ID is 0, MEDITATION_ID 1 and
         * STATE 2, matching PROJECTION positions; inserting or moving a constant shifts every
         * later index.
         */
        public enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            MEDITATION_ID("meditation_id", "integer"),
            STATE("state", "integer");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                // The zero-based ordinal, which equals the column's position in PROJECTION and so
                // in any cursor whose columns follow PROJECTION.
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }
        }

        /**
         * Listed in enum order, so PROJECTION[c.getIndex()] is c's name for every column c.
         */
        public static final String[] PROJECTION = new String[]{
                Columns.ID.getName(),
                Columns.MEDITATION_ID.getName(),
                Columns.STATE.getName()
        };

        public static void createTable(SQLiteDatabase db) {
            // Produces CREATE TABLE myStyle (_id integer, meditation_id integer, state integer,
            // PRIMARY KEY (_id)); with no IF NOT EXISTS, so it fails on an existing table and the
            // upgrade path drops the table first.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + Columns.ID.getName() + " " + Columns.ID.getType() + ", "
                    + Columns.MEDITATION_ID.getName() + " " + Columns.MEDITATION_ID.getType() + ", "
                    + Columns.STATE.getName() + " " + Columns.STATE.getType()
                    + ", PRIMARY KEY (" + Columns.ID.getName() + ")"
                    + ");");
        }

        /**
         * For any old version of 1 or more, no schema change is applied and rows are kept; only a
         * downgrade reaches the exception.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version below 1 leaves no usable schema: the table is dropped (IF EXISTS tolerates
            // its absence) and rebuilt empty, e.g. 0 to 3 loses all rows.
            if (oldVersion < 1) {

                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to "
                        + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                return;
            }

            // E.g. 2 to 4: oldVersion becomes 4, so the check below passes and the data stays.
            if (oldVersion < newVersion) {
                // No schema changes between versions for this table
                oldVersion = newVersion;
            }

            // Only reachable when oldVersion is greater than newVersion, e.g. 5 to 3 throws.
            if (oldVersion != newVersion) {
                throw new IllegalStateException(
                        "Error upgrading the database to version " +
                                newVersion);
            }
        }

        /**
         * The column list and its three placeholders are in enum order; placeholder n receives the
         * value bound at index n by bindValuesInBulkInsert, so the two methods must change
         * together.
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( "
                    + Columns.ID.getName() + ", "
                    + Columns.MEDITATION_ID.getName() + ", "
                    + Columns.STATE.getName()
                    + " ) VALUES (?, ?, ?)";
        }

        /**
         * Precondition: values holds all three keys. getAsLong returns null for a missing or
         * unconvertible value, and unboxing that null for bindLong throws NullPointerException.
         * Because _id is bound explicitly, the caller must supply it.
         */
        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            stmt.bindLong(1, values.getAsLong(Columns.ID.getName()));
            stmt.bindLong(2, values.getAsLong(Columns.MEDITATION_ID.getName()));
            stmt.bindLong(3, values.getAsLong(Columns.STATE.getName()));
        }

        /**
         * Only static members are used; the private constructor prevents instances.
         */
        private MyStyle() {
        }
    }

    // Same layout as MyStyle with two columns, _id and meditation_id. Here the MIME types are
    // built from TABLE_NAME, giving vnd.android.cursor.item/meditation-views.
    public static final class Views extends MeditationContent {

        public static final String TABLE_NAME = "views";
        public static final Uri CONTENT_URI = Uri.parse(MeditationContent.CONTENT_URI + "/" + TABLE_NAME);
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/meditation-" + TABLE_NAME;
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/meditation-" + TABLE_NAME;

        private static final String LOG_TAG = "MeditationContent$Views";

        /**
         * ID has index 0 and MEDITATION_ID has index 1.
         */
        public enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            MEDITATION_ID("meditation_id", "integer");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }
        }

        public static final String[] PROJECTION = new String[]{
                Columns.ID.getName(),
                Columns.MEDITATION_ID.getName()
        };

        public static void createTable(SQLiteDatabase db) {
            // Yields CREATE TABLE views (_id integer, meditation_id integer, PRIMARY KEY (_id));
            // the comma before PRIMARY KEY comes from the constraint fragment, so the last column
            // line carries none.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + Columns.ID.getName() + " " + Columns.ID.getType() + ", "
                    + Columns.MEDITATION_ID.getName() + " " + Columns.MEDITATION_ID.getType()
                    + ", PRIMARY KEY (" + Columns.ID.getName() + ")"
                    + ");");
        }

        /**
         * Same policy as MyStyle: below 1 the table is rebuilt empty, upward upgrades keep rows,
         * and downgrades throw.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1) {

                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to "
                        + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                return;
            }

            if (oldVersion < newVersion) {
                // No schema changes between versions for this table
                oldVersion = newVersion;
            }

            if (oldVersion != newVersion) {
                throw new IllegalStateException(
                        "Error upgrading the database to version " +
                                newVersion);
            }
        }

        /**
         * Builds INSERT INTO views ( _id, meditation_id ) VALUES (?, ?).
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( "
                    + Columns.ID.getName() + ", "
                    + Columns.MEDITATION_ID.getName()
                    + " ) VALUES (?, ?)";
        }

        /**
         * Both values are required longs; a missing key throws when it is unboxed.
         */
        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            stmt.bindLong(1, values.getAsLong(Columns.ID.getName()));
            stmt.bindLong(2, values.getAsLong(Columns.MEDITATION_ID.getName()));
        }

        private Views() {
        }
    }

    // Three integer columns: _id, type and created_at. created_at is stored as an integer, so
    // inserts need a value that getAsLong can return as a long.
    public static final class Subscriptions extends MeditationContent {

        public static final String TABLE_NAME = "subscriptions";
        public static final Uri CONTENT_URI = Uri.parse(MeditationContent.CONTENT_URI + "/" + TABLE_NAME);
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/meditation-" + TABLE_NAME;
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/meditation-" + TABLE_NAME;

        private static final String LOG_TAG = "MeditationContent$Subscriptions";

        public enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            TYPE("type", "integer"),
            CREATED_AT("created_at", "integer");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }
        }

        public static final String[] PROJECTION = new String[]{
                Columns.ID.getName(),
                Columns.TYPE.getName(),
                Columns.CREATED_AT.getName()
        };

        public static void createTable(SQLiteDatabase db) {
            // CREATE TABLE subscriptions (_id integer, type integer, created_at integer, PRIMARY
            // KEY (_id));
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + Columns.ID.getName() + " " + Columns.ID.getType() + ", "
                    + Columns.TYPE.getName() + " " + Columns.TYPE.getType() + ", "
                    + Columns.CREATED_AT.getName() + " " + Columns.CREATED_AT.getType()
                    + ", PRIMARY KEY (" + Columns.ID.getName() + ")"
                    + ");");
        }

        /**
         * For any old version of 1 or more, subscription rows are never touched; a matching
         * version falls straight through both checks.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1) {

                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to "
                        + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                return;
            }

            if (oldVersion < newVersion) {
                // No schema changes between versions for this table
                oldVersion = newVersion;
            }

            if (oldVersion != newVersion) {
                throw new IllegalStateException(
                        "Error upgrading the database to version " +
                                newVersion);
            }
        }

        static String getBulkInsertString() {
            // Three placeholders, in the same order as the bind indexes 1 to 3 below.
            return "INSERT INTO " + TABLE_NAME + " ( "
                    + Columns.ID.getName() + ", "
                    + Columns.TYPE.getName() + ", "
                    + Columns.CREATED_AT.getName()
                    + " ) VALUES (?, ?, ?)";
        }

        /**
         * Binds _id, type and created_at at positions 1 to 3; each key must be present, or the
         * null from getAsLong fails on unboxing.
         */
        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            stmt.bindLong(1, values.getAsLong(Columns.ID.getName()));
            stmt.bindLong(2, values.getAsLong(Columns.TYPE.getName()));
            stmt.bindLong(3, values.getAsLong(Columns.CREATED_AT.getName()));
        }

        private Subscriptions() {
        }
    }

    // Weeks table with an English name and a German name in text columns.
    public static final class Weeks extends MeditationContent {

        public static final String TABLE_NAME = "weeks";
        public static final Uri CONTENT_URI = Uri.parse(MeditationContent.CONTENT_URI + "/" + TABLE_NAME);
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/meditation-" + TABLE_NAME;
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/meditation-" + TABLE_NAME;

        private static final String LOG_TAG = "MeditationContent$Weeks";

        public enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            NAME_EN("name_en", "text"),
            NAME_DE("name_de", "text");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }
        }

        public static final String[] PROJECTION = new String[]{
                Columns.ID.getName(),
                Columns.NAME_EN.getName(),
                Columns.NAME_DE.getName()
        };

        public static void createTable(SQLiteDatabase db) {
            // CREATE TABLE weeks (_id integer, name_en text, name_de text, PRIMARY KEY (_id));
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + Columns.ID.getName() + " " + Columns.ID.getType() + ", "
                    + Columns.NAME_EN.getName() + " " + Columns.NAME_EN.getType() + ", "
                    + Columns.NAME_DE.getName() + " " + Columns.NAME_DE.getType()
                    + ", PRIMARY KEY (" + Columns.ID.getName() + ")"
                    + ");");
        }

        /**
         * Unlike the three tables above, every version increase rebuilds this table, so it is left
         * empty afterwards, e.g. 2 to 3 drops all weeks.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1) {

                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to "
                        + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                return;
            }

            // No log is written on this path, unlike the below-1 path above.
            if (oldVersion < newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
                // Marks the upgrade as done so the check below passes.
                oldVersion = newVersion;
            }

            // Thrown only for a downgrade, since the two branches above handle every other case.
            if (oldVersion != newVersion) {
                throw new IllegalStateException(
                        "Error upgrading the database to version " +
                                newVersion);
            }

        }

        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( "
                    + Columns.ID.getName() + ", "
                    + Columns.NAME_EN.getName() + ", "
                    + Columns.NAME_DE.getName()
                    + " ) VALUES (?, ?, ?)";
        }

        /**
         * _id must be present. A missing or null name is stored as an empty string, because
         * SQLiteStatement.bindString rejects null, so queries see '' rather than NULL.
         */
        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            stmt.bindLong(1, values.getAsLong(Columns.ID.getName()));
            String textForStmt = values.getAsString(Columns.NAME_EN.getName());
            if (textForStmt == null) {
                textForStmt = "";
            }
            stmt.bindString(2, textForStmt);
            // The same local is reused; the English value is already bound before this read
            // overwrites it.
            textForStmt = values.getAsString(Columns.NAME_DE.getName());
            if (textForStmt == null) {
                textForStmt = "";
            }
            stmt.bindString(3, textForStmt);
        }

        private Weeks() {
        }
    }

    // Main content table with 29 columns: text fields in en/de pairs, file reference texts,
    // integer attributes and a text updated_at.
    public static final class Meditations extends MeditationContent {

        public static final String TABLE_NAME = "meditations";
        public static final Uri CONTENT_URI = Uri.parse(MeditationContent.CONTENT_URI + "/" + TABLE_NAME);
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/meditation-" + TABLE_NAME;
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/meditation-" + TABLE_NAME;

        private static final String LOG_TAG = "MeditationContent$Meditations";

        /**
         * This order drives getIndex, PROJECTION, CREATE TABLE, the INSERT text and the bind
         * indexes. A bind index is the ordinal plus one, e.g. LENGTH has ordinal 16 and bind index
         * 17.
         */
        public enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            WEEK_ID("week_id", "integer"),
            NAME_EN("name_en", "text"),
            NAME_DE("name_de", "text"),
            DESCRIPTION_EN("description_en", "text"),
            DESCRIPTION_DE("description_de", "text"),
            PREPARATION_EN("preparation_en", "text"),
            PREPARATION_DE("preparation_de", "text"),
            RECOMMENDATION_EN("recommendation_en", "text"),
            RECOMMENDATION_DE("recommendation_de", "text"),
            /**
             * The audio pair lists DE before EN, unlike the other pairs. Every list below follows
             * the same order, so AUDIO_FILE_ONLINE_DE is bound at 11 and AUDIO_FILE_ONLINE_EN at
             * 12.
             */
            AUDIO_FILE_ONLINE_DE("audio_file_online_de", "text"),
            AUDIO_FILE_ONLINE_EN("audio_file_online_en", "text"),
            THUMB_FILE_EN("thumb_file_en", "text"),
            THUMB_FILE_CROPPED_EN("thumb_file_cropped_en", "text"),
            THUMB_FILE_DE("thumb_file_de", "text"),
            THUMB_FILE_CROPPED_DE("thumb_file_cropped_de", "text"),
            LENGTH("length", "integer"),
            VIEWS("views", "integer"),
            IS_FAVORITE("is_favorite", "integer"),
            WAS_PLAYED("was_played", "integer"),
            IS_MY_STYLE("is_my_style", "integer"),
            POSTURE("posture", "integer"),
            ELEMENT("element", "integer"),
            DIFFICULTY("difficulty", "integer"),
            ACTIVITY("activity", "integer"),
            PREVIEW("preview", "integer"),
            DOWNLOADED_EN("downloaded_en", "integer"),
            DOWNLOADED_DE("downloaded_de", "integer"),
            /**
             * Stored as text, not integer, so it is bound with bindString, and a missing value
             * becomes ''.
             */
            UPDATED_AT("updated_at", "text");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }
        }

        /**
         * The 29 names in enum order.
         */
        public static final String[] PROJECTION = new String[]{
                Columns.ID.getName(),
                Columns.WEEK_ID.getName(),
                Columns.NAME_EN.getName(),
                Columns.NAME_DE.getName(),
                Columns.DESCRIPTION_EN.getName(),
                Columns.DESCRIPTION_DE.getName(),
                Columns.PREPARATION_EN.getName(),
                Columns.PREPARATION_DE.getName(),
                Columns.RECOMMENDATION_EN.getName(),
                Columns.RECOMMENDATION_DE.getName(),
                Columns.AUDIO_FILE_ONLINE_DE.getName(),
                Columns.AUDIO_FILE_ONLINE_EN.getName(),
                Columns.THUMB_FILE_EN.getName(),
                Columns.THUMB_FILE_CROPPED_EN.getName(),
                Columns.THUMB_FILE_DE.getName(),
                Columns.THUMB_FILE_CROPPED_DE.getName(),
                Columns.LENGTH.getName(),
                Columns.VIEWS.getName(),
                Columns.IS_FAVORITE.getName(),
                Columns.WAS_PLAYED.getName(),
                Columns.IS_MY_STYLE.getName(),
                Columns.POSTURE.getName(),
                Columns.ELEMENT.getName(),
                Columns.DIFFICULTY.getName(),
                Columns.ACTIVITY.getName(),
                Columns.PREVIEW.getName(),
                Columns.DOWNLOADED_EN.getName(),
                Columns.DOWNLOADED_DE.getName(),
                Columns.UPDATED_AT.getName()
        };

        public static void createTable(SQLiteDatabase db) {
            // The UPDATED_AT line has no trailing comma because the ", PRIMARY KEY" fragment
            // supplies it; a column appended at the end needs ", " added after UPDATED_AT.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + Columns.ID.getName() + " " + Columns.ID.getType() + ", "
                    + Columns.WEEK_ID.getName() + " " + Columns.WEEK_ID.getType() + ", "
                    + Columns.NAME_EN.getName() + " " + Columns.NAME_EN.getType() + ", "
                    + Columns.NAME_DE.getName() + " " + Columns.NAME_DE.getType() + ", "
                    + Columns.DESCRIPTION_EN.getName() + " " + Columns.DESCRIPTION_EN.getType() + ", "
                    + Columns.DESCRIPTION_DE.getName() + " " + Columns.DESCRIPTION_DE.getType() + ", "
                    + Columns.PREPARATION_EN.getName() + " " + Columns.PREPARATION_EN.getType() + ", "
                    + Columns.PREPARATION_DE.getName() + " " + Columns.PREPARATION_DE.getType() + ", "
                    + Columns.RECOMMENDATION_EN.getName() + " " + Columns.RECOMMENDATION_EN.getType() + ", "
                    + Columns.RECOMMENDATION_DE.getName() + " " + Columns.RECOMMENDATION_DE.getType() + ", "
                    + Columns.AUDIO_FILE_ONLINE_DE.getName() + " " + Columns.AUDIO_FILE_ONLINE_DE.getType() + ", "
                    + Columns.AUDIO_FILE_ONLINE_EN.getName() + " " + Columns.AUDIO_FILE_ONLINE_EN.getType() + ", "
                    + Columns.THUMB_FILE_EN.getName() + " " + Columns.THUMB_FILE_EN.getType() + ", "
                    + Columns.THUMB_FILE_CROPPED_EN.getName() + " " + Columns.THUMB_FILE_CROPPED_EN.getType() + ", "
                    + Columns.THUMB_FILE_DE.getName() + " " + Columns.THUMB_FILE_DE.getType() + ", "
                    + Columns.THUMB_FILE_CROPPED_DE.getName() + " " + Columns.THUMB_FILE_CROPPED_DE.getType() + ", "
                    + Columns.LENGTH.getName() + " " + Columns.LENGTH.getType() + ", "
                    + Columns.VIEWS.getName() + " " + Columns.VIEWS.getType() + ", "
                    + Columns.IS_FAVORITE.getName() + " " + Columns.IS_FAVORITE.getType() + ", "
                    + Columns.WAS_PLAYED.getName() + " " + Columns.WAS_PLAYED.getType() + ", "
                    + Columns.IS_MY_STYLE.getName() + " " + Columns.IS_MY_STYLE.getType() + ", "
                    + Columns.POSTURE.getName() + " " + Columns.POSTURE.getType() + ", "
                    + Columns.ELEMENT.getName() + " " + Columns.ELEMENT.getType() + ", "
                    + Columns.DIFFICULTY.getName() + " " + Columns.DIFFICULTY.getType() + ", "
                    + Columns.ACTIVITY.getName() + " " + Columns.ACTIVITY.getType() + ", "
                    + Columns.PREVIEW.getName() + " " + Columns.PREVIEW.getType() + ", "
                    + Columns.DOWNLOADED_EN.getName() + " " + Columns.DOWNLOADED_EN.getType() + ", "
                    + Columns.DOWNLOADED_DE.getName() + " " + Columns.DOWNLOADED_DE.getType() + ", "
                    + Columns.UPDATED_AT.getName() + " " + Columns.UPDATED_AT.getType()
                    + ", PRIMARY KEY (" + Columns.ID.getName() + ")"
                    + ");");
            // Creates the indexes meditations_name_en and meditations_name_de, which can only come
            // after the table exists. DROP TABLE removes a table's indexes with it, so createTable
            // can run again after a drop without an index name clash.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_" + Columns.NAME_EN.getName() + " on " + TABLE_NAME + "(" + Columns.NAME_EN.getName() + ");");
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_" + Columns.NAME_DE.getName() + " on " + TABLE_NAME + "(" + Columns.NAME_DE.getName() + ");");
        }

        /**
         * Same policy as Weeks: below 1, or on any version increase, the table and its two indexes
         * are rebuilt empty; downgrades throw.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1) {

                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to "
                        + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                return;
            }

            // E.g. 4 to 5 drops every meditation row, including columns such as is_favorite and
            // was_played; none of their values are carried over.
            if (oldVersion < newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
                oldVersion = newVersion;
            }

            if (oldVersion != newVersion) {
                throw new IllegalStateException(
                        "Error upgrading the database to version " +
                                newVersion);
            }

        }

        /**
         * The column list mirrors the enum; the placeholder at position n takes the value bound at
         * index n.
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( "
                    + Columns.ID.getName() + ", "
                    + Columns.WEEK_ID.getName() + ", "
                    + Columns.NAME_EN.getName() + ", "
                    + Columns.NAME_DE.getName() + ", "
                    + Columns.DESCRIPTION_EN.getName() + ", "
                    + Columns.DESCRIPTION_DE.getName() + ", "
                    + Columns.PREPARATION_EN.getName() + ", "
                    + Columns.PREPARATION_DE.getName() + ", "
                    + Columns.RECOMMENDATION_EN.getName() + ", "
                    + Columns.RECOMMENDATION_DE.getName() + ", "
                    + Columns.AUDIO_FILE_ONLINE_DE.getName() + ", "
                    + Columns.AUDIO_FILE_ONLINE_EN.getName() + ", "
                    + Columns.THUMB_FILE_EN.getName() + ", "
                    + Columns.THUMB_FILE_CROPPED_EN.getName() + ", "
                    + Columns.THUMB_FILE_DE.getName() + ", "
                    + Columns.THUMB_FILE_CROPPED_DE.getName() + ", "
                    + Columns.LENGTH.getName() + ", "
                    + Columns.VIEWS.getName() + ", "
                    + Columns.IS_FAVORITE.getName() + ", "
                    + Columns.WAS_PLAYED.getName() + ", "
                    + Columns.IS_MY_STYLE.getName() + ", "
                    + Columns.POSTURE.getName() + ", "
                    + Columns.ELEMENT.getName() + ", "
                    + Columns.DIFFICULTY.getName() + ", "
                    + Columns.ACTIVITY.getName() + ", "
                    + Columns.PREVIEW.getName() + ", "
                    + Columns.DOWNLOADED_EN.getName() + ", "
                    + Columns.DOWNLOADED_DE.getName() + ", "
                    + Columns.UPDATED_AT.getName()
                    + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }

        /**
         * Integer columns (indexes 1, 2 and 17 to 28) must be present, or unboxing throws. Text
         * columns (indexes 3 to 16 and 29) fall back to '' when missing or null.
         */
        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            stmt.bindLong(1, values.getAsLong(Columns.ID.getName()));
            stmt.bindLong(2, values.getAsLong(Columns.WEEK_ID.getName()));
            // Each text value goes into the reused local, is defaulted, and is bound before the
            // next read overwrites it.
            String textForStmt = values.getAsString(Columns.NAME_EN.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(3, textForStmt);
            textForStmt = values.getAsString(Columns.NAME_DE.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(4, textForStmt);
            textForStmt = values.getAsString(Columns.DESCRIPTION_EN.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(5, textForStmt);
            textForStmt = values.getAsString(Columns.DESCRIPTION_DE.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(6, textForStmt);
            textForStmt = values.getAsString(Columns.PREPARATION_EN.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(7, textForStmt);
            textForStmt = values.getAsString(Columns.PREPARATION_DE.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(8, textForStmt);
            textForStmt = values.getAsString(Columns.RECOMMENDATION_EN.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(9, textForStmt);
            textForStmt = values.getAsString(Columns.RECOMMENDATION_DE.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(10, textForStmt);
            textForStmt = values.getAsString(Columns.AUDIO_FILE_ONLINE_DE.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(11, textForStmt);
            textForStmt = values.getAsString(Columns.AUDIO_FILE_ONLINE_EN.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(12, textForStmt);
            textForStmt = values.getAsString(Columns.THUMB_FILE_EN.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(13, textForStmt);
            textForStmt = values.getAsString(Columns.THUMB_FILE_CROPPED_EN.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(14, textForStmt);
            textForStmt = values.getAsString(Columns.THUMB_FILE_DE.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(15, textForStmt);
            textForStmt = values.getAsString(Columns.THUMB_FILE_CROPPED_DE.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(16, textForStmt);
            // From here through index 28, every value is a required long.
            stmt.bindLong(17, values.getAsLong(Columns.LENGTH.getName()));
            stmt.bindLong(18, values.getAsLong(Columns.VIEWS.getName()));
            stmt.bindLong(19, values.getAsLong(Columns.IS_FAVORITE.getName()));
            stmt.bindLong(20, values.getAsLong(Columns.WAS_PLAYED.getName()));
            stmt.bindLong(21, values.getAsLong(Columns.IS_MY_STYLE.getName()));
            stmt.bindLong(22, values.getAsLong(Columns.POSTURE.getName()));
            stmt.bindLong(23, values.getAsLong(Columns.ELEMENT.getName()));
            stmt.bindLong(24, values.getAsLong(Columns.DIFFICULTY.getName()));
            stmt.bindLong(25, values.getAsLong(Columns.ACTIVITY.getName()));
            stmt.bindLong(26, values.getAsLong(Columns.PREVIEW.getName()));
            stmt.bindLong(27, values.getAsLong(Columns.DOWNLOADED_EN.getName()));
            stmt.bindLong(28, values.getAsLong(Columns.DOWNLOADED_DE.getName()));
            // The last bind, index 29, is the text updated_at with the same '' fallback.
            textForStmt = values.getAsString(Columns.UPDATED_AT.getName());
            if (textForStmt == null) textForStmt = "";
            stmt.bindString(29, textForStmt);
        }

        /**
         * Only static members are used; the private constructor prevents instances.
         */
        private Meditations() {
        }
    }

    // The nested subclasses can call this private constructor because they are members of this
    // class; no code outside it can extend or instantiate it.
    private MeditationContent() {
    }
}
