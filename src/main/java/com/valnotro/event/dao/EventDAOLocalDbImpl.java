/*
 * Stores events in one SQLite table, keeping a try count and a try-after timestamp on each row to
 * pick which rows are due. A caller must call open() first, because it creates the helper and the
 * writable database that every other method uses, and should call close() when done. saveEvent
 * inserts a row whose extra columns depend on whether the event is a session or a checkpoint.
 * findEventsWhereTryAfterIsBefore returns the rows that are due, updateTryInfo reschedules one and
 * deleteEvent removes it. getChildrenIds and getScoresForChild read checkpoint rows back as child
 * ids and per-level best scores.
 */
package com.valnotro.event.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnotro.event.CheckpointEvent;
import com.valnotro.event.Event;
import com.valnotro.event.SessionEvent;
import com.valnotro.exception.ApplicationException;
import com.valnotro.util.YLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventDAOLocalDbImpl implements EventDAO {

    private static final String TAG = "EventDAOLocalDbImpl";

    // constants for DB handling
    private static final String KEY_ID = "_id";
    /**
     * These column names are visible to other classes in this package. Every column is declared
     * text, so SQLite stores the numeric timestamps and counts put into them as text.
     */
    static final String KEY_TYPE = "type";
    static final String KEY_APPNAME = "app";
    static final String KEY_PACKAGE = "package";
    static final String KEY_START_T = "start_t";
    static final String KEY_END_T = "end_t";
    static final String KEY_CHILD_ID = "child_id";
    static final String KEY_USER_ID = "user_id";
    static final String KEY_CREATED_T = "created_t";
    static final String KEY_DURATION = "duration";
    static final String KEY_LEVEL = "level";
    static final String KEY_TOTAL_LEVEL = "total_level";
    static final String KEY_SUCCESS_RATE = "successRate";
    static final String KEY_COMPLETION_RATE = "compRate";
    static final String KEY_TRY_COUNT = "try_count";
    static final String KEY_TRY_AFTER = "try_after";     // corresponds to a date in timestamp format

    private static final String DATABASE_NAME = "EventsDB";
    private static final String DATABASE_TABLE = "event";
    /**
     * Raising this version makes onUpgrade drop and recreate the table, losing every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Only the type-specific columns (duration, levels, rates) allow null, so an insert that lacks
     * any other column fails its not-null constraint.
     */
    private static final String DATABASE_CREATE =
            "create table event (_id integer primary key autoincrement, "
                    + KEY_TYPE + " text not null, "
                    + KEY_APPNAME + " text not null, "
                    + KEY_PACKAGE + " text not null,"
                    + KEY_START_T + " text not null, "
                    + KEY_END_T + " text not null, "
                    + KEY_CHILD_ID + " text not null,"
                    + KEY_USER_ID + " text not null, "
                    + KEY_DURATION + " text, "
                    + KEY_TOTAL_LEVEL + " text,"
                    + KEY_LEVEL + " text, "
                    + KEY_SUCCESS_RATE + " text, "
                    + KEY_COMPLETION_RATE + " text,"
                    + KEY_TRY_COUNT + " text not null, "
                    + KEY_TRY_AFTER + " text not null,"
                    + KEY_CREATED_T + " text not null);";

    private class EventDatabaseHelper extends SQLiteOpenHelper {

        EventDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            YLog.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // The drop must come before onCreate because the create statement has no IF NOT EXISTS
            // and would fail on an existing table.
            db.execSQL("DROP TABLE IF EXISTS event");
            onCreate(db);
        }
    }

    private Context ctx = null;
    private SQLiteDatabase db;
    private EventDatabaseHelper dbHelper;

    public EventDAOLocalDbImpl(Context context) {
        this.ctx = context;
    }

    @Override
    public EventDAO open() throws SQLException {
        dbHelper = new EventDatabaseHelper(ctx);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    @Override
    public void close() {
        dbHelper.close();
    }

    @Override
    public void saveEvent(Event evt, int tryCount, long tryAfter) throws ApplicationException {

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_APPNAME, evt.getApplicationName());
        initialValues.put(KEY_PACKAGE, evt.getPackageName());
        initialValues.put(KEY_CHILD_ID, evt.getChildId());
        initialValues.put(KEY_USER_ID, evt.getUserId());
        // created_t is the insertion time, not one of the event's own times. Both query methods
        // sort on it, newest first.
        initialValues.put(KEY_CREATED_T, new Date().getTime());
        initialValues.put(KEY_START_T, evt.getStartDate().getTime());
        initialValues.put(KEY_END_T, evt.getEndDate().getTime());
        initialValues.put(KEY_TRY_COUNT, tryCount);
        initialValues.put(KEY_TRY_AFTER, tryAfter);

        if (evt instanceof SessionEvent) {
            SessionEvent sEvt = (SessionEvent) evt;
            initialValues.put(KEY_DURATION, sEvt.getDuration());
            initialValues.put(KEY_TYPE, TYPE_SESSION);
        }

        // Checkpoint rows carry the level and rate columns. Session rows leave them null, which
        // getScoresForChild relies on to skip them.
        if (evt instanceof CheckpointEvent) {
            CheckpointEvent cEvt = (CheckpointEvent) evt;
            initialValues.put(KEY_TOTAL_LEVEL, cEvt.getTotalLevel());
            initialValues.put(KEY_LEVEL, cEvt.getCurrentLevel());
            initialValues.put(KEY_SUCCESS_RATE, cEvt.getSuccessRate());
            initialValues.put(KEY_COMPLETION_RATE, cEvt.getCompletionRate());
            initialValues.put(KEY_TYPE, TYPE_CHECKPT);
        }

        YLog.d(TAG, "Trying to insert event in db");
        // insert reports an error by returning -1 instead of throwing, hence the check below.
        long id = db.insert(DATABASE_TABLE, null, initialValues);
        if (id == -1) {
            YLog.e(TAG, "failed to insert event in database");
            throw new ApplicationException("unable to store event in local database");
        } else {
            YLog.d(TAG, "successfully inserted event in database");
        }

    }

    /**
     * Update the try count and next try date so that an event may be retried
     * later.
     *
     * @param eventId
     * @param tryCount
     * @param retryAfter
     */
    public void updateTryInfo(String eventId, int tryCount, long retryAfter) throws ApplicationException {
        // eventId is matched against the autoincrement _id key, such as a value read from column 0
        // of a cursor from the find methods.
        ContentValues values = new ContentValues();
        values.put(KEY_TRY_COUNT, tryCount);
        values.put(KEY_TRY_AFTER, retryAfter);

        YLog.d(TAG, "Trying to update event in db");

        int nbUpdated = db
                .update(DATABASE_TABLE, values, KEY_ID + "=?", new String[]{eventId});

        // Exactly one row must change. Zero, as for an id already deleted, raises
        // ApplicationException.
        if (nbUpdated != 1) {
            YLog.e(TAG, "error, updated " + nbUpdated + " rows/events in database");
            throw new ApplicationException("unable to store event in local database");
        } else {
            YLog.d(TAG, "successfully updated event try info in database with tryCount=" + tryCount + " retryAfter=" + retryAfter);
        }
    }

    /**
     * Find local database event with retry after date less than the date provided
     *
     * @param millisDate
     * @return Cursor over the matching events, newest first
     */
    public Cursor findEventsWhereTryAfterIsBefore(long millisDate) {
        // The bound argument is a string and the column has text affinity, so the comparison is
        // textual. It matches numeric order while both values have the same number of digits, as
        // 13-digit millisecond values do. Rows whose try_after equals the argument are included.
        return db.query(DATABASE_TABLE,
                new String[]{KEY_ID, KEY_TYPE, KEY_APPNAME, KEY_PACKAGE, KEY_CREATED_T,
                        KEY_START_T, KEY_END_T, KEY_CHILD_ID, KEY_USER_ID, KEY_DURATION,
                        KEY_TOTAL_LEVEL, KEY_LEVEL, KEY_SUCCESS_RATE, KEY_COMPLETION_RATE, KEY_TRY_COUNT, KEY_TRY_AFTER},
                KEY_TRY_AFTER + " <= ?", new String[]{Long.toString(millisDate)}, null, null, KEY_CREATED_T + " DESC");
    }

    public Cursor fetchAllEvents() {
        // Returns every row regardless of try_after. The columns are the same and in the same
        // order as in the due-event query, so cursor indexes agree: _id is 0, type 1, and so on.
        return db.query(DATABASE_TABLE,
                new String[]{KEY_ID, KEY_TYPE, KEY_APPNAME, KEY_PACKAGE, KEY_CREATED_T,
                        KEY_START_T, KEY_END_T, KEY_CHILD_ID, KEY_USER_ID, KEY_DURATION,
                        KEY_TOTAL_LEVEL, KEY_LEVEL, KEY_SUCCESS_RATE, KEY_COMPLETION_RATE, KEY_TRY_COUNT, KEY_TRY_AFTER},
                null, null, null, null, KEY_CREATED_T + " DESC");
    }

    public int deleteEvent(String id) {
        // Returns the number of rows removed, which is 0 when no row has that id. A failure is
        // only logged, so callers must check the result.
        int success = db.delete(DATABASE_TABLE, KEY_ID + "=?", new String[]{id});
        if (success != 1) {
            YLog.e(TAG, "unable to delete event with id " + id);
        } else {
            YLog.d(TAG, "successfully deleted event id " + id);
        }
        return success;
    }

    public List<String> getChildrenIds() {
        List<String> childIds = new ArrayList<String>();
        // Only checkpoint rows are considered, and the distinct flag in the query makes each child
        // id appear once.
        String query = KEY_TYPE + "='" + TYPE_CHECKPT + "'";
        Cursor child = db.query(true, DATABASE_TABLE, new String[]{KEY_CHILD_ID}, query, null, null, null, null, null);

        YLog.d(TAG, " # of distinct child id found:" + child.getCount());

        // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        for (child.moveToFirst(); !child.isAfterLast(); child.moveToNext()) {
            String childId = child.getString(0);
            childIds.add(childId);
        }
        child.close();
        return childIds;
    }

    public Map<Integer, Integer> getScoresForChild(String childId) {
        Map<Integer, Integer> scores = new HashMap<Integer, Integer>();
        // Groups this child's rows by level and takes, for each level, the largest successRate
        // times compRate; column 0 holds the largest total_level. Session rows have a null level
        // and form their own group, which the null check below skips.
        String sql = "SELECT MAX("
                + KEY_TOTAL_LEVEL + "),"
                + KEY_LEVEL + ", MAX("
                + KEY_SUCCESS_RATE + "*"
                + KEY_COMPLETION_RATE
                + ") FROM " + DATABASE_TABLE
                + " WHERE " + KEY_CHILD_ID + "=?"
                + " GROUP BY " + KEY_LEVEL
                + ";";
        Cursor level2score = db.rawQuery(sql, new String[]{childId});
        for (level2score.moveToFirst(); !level2score.isAfterLast(); level2score
                .moveToNext()) {
            // Values are read as strings from text columns. For example, successRate 4 and
            // compRate 5 give score "20" for that level, while a product like 0.5 fails
            // Integer.valueOf and that level is left out of the map.
            String level = level2score.getString(1);
            String score = level2score.getString(2);

            if (level == null || score == null) {
                YLog.e(TAG, "getScoresForChild: found null value for level or score");
            } else
              {
                  try {
                      scores.put(Integer.valueOf(level), Integer
                              .valueOf(score));
                  } catch (NumberFormatException e) {
                      YLog.e(TAG, "getScoresForChild:level or score are not integer"
                              + e);
                  }
              }
        }
        // The cursor is closed before the map is returned because the map holds copies of the
        // values and no longer needs the cursor.
        level2score.close();
        return scores;
    }

}
