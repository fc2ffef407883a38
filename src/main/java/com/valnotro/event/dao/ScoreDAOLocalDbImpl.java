/*
 * Stores completion and success rates per child and per level in a local SQLite table, and reads
 * them back as Score objects or ScoresHolder collections. The constructor opens a writable handle
 * through the inner SQLiteOpenHelper and keeps it in the shared db field. Each public method
 * reopens that handle if it finds it closed and closes it again on the way out, but leaves an
 * already-open handle open. saveScore upserts: it looks up the child and level pair with getScore,
 * then calls insertScore or updateScore. insertScores runs saveScore for a whole batch inside one
 * transaction, and the read, delete and last-updated queries cover either every row or every row
 * whose child_id differs from a given child.
 */
package com.valnotro.event.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnotro.event.Score;
import com.valnotro.event.ScoresHolder;
import com.valnotro.exception.ApplicationException;
import com.valnotro.util.YLog;

import java.util.Date;
import java.util.List;

public class ScoreDAOLocalDbImpl implements ScoreDAO{
	private final static String TAG = "ScoreDAOLocalDbImpl";
	/**
	 * _id is column 0 in every projection below, which is why the row readers in getAllScores and
	 * getAllScoresExceptForChild start at index 1.
	 */
	private static final String KEY_ID = "_id";
	static final String KEY_CHILD_ID = "child_id";
	static final String KEY_LEVEL= "level";
	static final String KEY_COMP_RATE="comp_rate";
	static final String KEY_SUCCESS_RATE="success_rate";
	static final String KEY_CREATED_T="created_t";
	static final String KEY_UPDATED_T="updated_t";
	
	private Context ctx;
	private ScoreDatabaseHelper dbHelper;
	/**
	 * Shared handle used by every query; methods that find it closed assign a freshly opened one
	 * here and close it before returning.
	 */
	private SQLiteDatabase db;
	
	private static final String DATABASE_NAME = "ScoresDB";
	private static final String DATABASE_TABLE = "score";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table on existing installs,
	 * discarding every stored score.
	 */
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * Every column is text: numbers go in through ContentValues and are parsed back with
	 * Integer.valueOf on read. The unique(child_id, level) constraint with FAIL makes a second
	 * insert for the same pair raise an error instead of adding a row, which saveScore avoids by
	 * updating instead.
	 */
	private static final String DATABASE_CREATE =
		"create table score (_id integer primary key autoincrement, " +
				"child_id text not null,  level text not null, comp_rate text not null, success_rate text not null, created_t text not null, updated_t text," +
				" unique(child_id, level) on CONFLICT FAIL);";

	
	private class ScoreDatabaseHelper extends SQLiteOpenHelper{
		ScoreDatabaseHelper(Context context){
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
			
			// Drops rather than migrates, then rebuilds the table through onCreate, so any version
			// change ends with an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
			
		}
		
	}
	
	
	public ScoreDAOLocalDbImpl(Context ctx) {
		this.ctx = ctx;
		this.dbHelper = new ScoreDatabaseHelper(ctx);
		// Opening here means schema creation or upgrade runs inside the constructor, before any
		// DAO method is called.
		this.db = dbHelper.getWritableDatabase();
	}
	
	public void close(){
		// Closes the helper's database; later calls find db closed and reopen it only for their
		// own duration.
		this.dbHelper.close();
	}
	
	/**
	 * always use getWritableDatabase (which will open the db for write) because we might insert stuff...
	 * we need an upsert (insert if it does not exist, otherwise update record)
	 */
	@Override
	public void saveScore(Score score) throws ApplicationException {
		// Set only when this call opened the handle, so a handle opened by the constructor or by
		// an enclosing insertScores stays open afterwards.
		boolean closeDbRequired = false;
		if(!db.isOpen()){
			YLog.d(TAG, "saveScore(): db not opened, opening it");
			db = dbHelper.getWritableDatabase();
			closeDbRequired = true;
		}
		try{	
			// The lookup by child and level decides between insert and update.
			Score existingScore = this.getScore(score.getChildId(),score.getLevel());
			if(existingScore==null){
				this.insertScore(score);
			}else{
				// Copies the stored row's _id into the incoming score so updateScore can target
				// that row by primary key.
				score.setId(existingScore.getId());
				this.updateScore(score);
			}
		}finally{
			if(closeDbRequired){
				YLog.d(TAG, "saveScore():closing db");
				db.close();
			}
		}	
	}
	
	/**
	 * if the record already exists, the insert fails and an ApplicationException is thrown
	 * @param score
	 * @throws ApplicationException
	 */
	private void insertScore(Score score) throws ApplicationException {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CHILD_ID, score.getChildId());
		initialValues.put(KEY_LEVEL, score.getLevel());
		// created_t and updated_t both get the same epoch-millisecond timestamp on insert.
		Long now = (new Date()).getTime();
		initialValues.put(KEY_CREATED_T, now);
		initialValues.put(KEY_UPDATED_T, now);
		initialValues.put(KEY_COMP_RATE, score.getCompletionRate());
		initialValues.put(KEY_SUCCESS_RATE, score.getSuccessRate());
		
		YLog.d(TAG, "Trying to insert score in db");
		try {
			// insertOrThrow raises SQLException on a unique(child_id, level) conflict or a
			// not-null violation, and the catch turns that into ApplicationException for the
			// caller.
			db.insertOrThrow(DATABASE_TABLE, null, initialValues);	
			YLog.d(TAG, "successfully inserted score in database:" + score.toString());
		} catch (SQLException e) {
			YLog.e(TAG, "failed to insert score in database:" + score.toString(),e);
			throw new ApplicationException("unable to insert score in local database:" + score.toString());
		}
		
	}
	
	private void updateScore(Score score) throws ApplicationException{
		// Only saveScore calls this, after copying the existing row's id, so a null id means that
		// step did not happen.
		if(score.getId()==null){
			throw new IllegalStateException("can't update score with null primary key");
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CHILD_ID, score.getChildId());
		initialValues.put(KEY_LEVEL, score.getLevel());
		// created_t is left out of these values, so an update keeps the original creation time and
		// only updated_t moves forward.
		Long now = (new Date()).getTime();
		initialValues.put(KEY_UPDATED_T, now);
		initialValues.put(KEY_COMP_RATE, score.getCompletionRate());
		initialValues.put(KEY_SUCCESS_RATE, score.getSuccessRate());
		
		YLog.d(TAG, "Trying to update score in db");
		// Matches by _id; child_id and level are rewritten with the same values the row was found
		// under.
		if(db.update(DATABASE_TABLE, initialValues, KEY_ID+"=?", new String[]{score.getId()})==-1){
			YLog.e(TAG, "failed to update score in database");
			throw new ApplicationException("unable to update score in local database");
		}
		YLog.d(TAG, "successfully updated score in database with level="+score.getLevel()+", successRate="+score.getSuccessRate()+", comp rate="+score.getCompletionRate()+" and calculated score="+score.getScore());
		
	}
	
	/**
	 * gets the scores for a specific child, null values are possible!
	 * 
	 * @param childId
	 * @param level
	 * @return a score object or null if not found
	 */
	private Score getScore(String childId, Integer level){
		
		// Filled only when exactly one row matches; zero rows return null instead.
		Score score = new Score();
		Cursor c = null;
		try{	
		c =  db.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_CHILD_ID, KEY_LEVEL, KEY_COMP_RATE, KEY_SUCCESS_RATE,KEY_CREATED_T,KEY_UPDATED_T}, 
				KEY_CHILD_ID+"=? and " + KEY_LEVEL + "=?", 
					new String[]{String.valueOf(childId), level.toString()}, null, null, null);
		
		int numRows = c.getCount();
		if(numRows==0){
			return null;
		}else if(numRows>1){
			throw new IllegalStateException("found more than 1 record for this child and level, shouldn't happen!!");
		}
		c.moveToFirst();
		// cnt follows the projection order: _id, child_id, level, comp_rate, success_rate.
		int cnt =0; //track index of columns
		score.setId(c.getString(cnt++));
		score.setChildId(c.getString(cnt++));
		try {
			score.setLevel(Integer.valueOf(c.getString(cnt++)));
			score.setCompletionRate(Integer.valueOf(c.getString(cnt++)));
			score.setSuccessRate(Integer.valueOf(c.getString(cnt++)));
		} catch (NumberFormatException e) {
			YLog.e(TAG, "getScore():score or level is not an integer" + e);
		}
		
		}finally{
			if(c!=null){
				c.close();
			}
		}
		return score;
	}
	
	/**
	 * returns a ScoreHolder with all scores from the local database
	 * 
	 * @return all scores in a ScoreHolder, never null but can be empty (if no scores are present)
	 */
	@Override
	public ScoresHolder getAllScores(){
		
		ScoresHolder scores = new ScoresHolder();
		boolean closeDbRequired = false;
		if(!db.isOpen()){
			YLog.d(TAG, "getAllScores(): db not opened, opening it");
			db = dbHelper.getWritableDatabase();
			closeDbRequired = true;
		}
		
		Cursor c = null;
		try{
			c = fetchAllScores();
			// On an empty table the cursor is already after the last row, so the loop body never
			// runs and an empty holder is returned.
			c.moveToFirst();
			while(!c.isAfterLast()){
				// Starts at 1 to skip _id; a row (7, "c1", "3", "80", "60") gives child "c1",
				// level 3, completion 80 and success 60.
				int index = 1;
				String childIdStr = c.getString(index++);
				String levelStr = c.getString(index++);
				String compRateStr = c.getString(index++);
				String successRateStr = c.getString(index++);
				
				// A row with a missing child or level is logged and skipped rather than failing
				// the whole read.
				if(childIdStr==null || levelStr==null){
					YLog.e(TAG, "getScoresByChild(): found null value for childid, level or score");
				}else{
					try {
						scores.addScore(childIdStr, Integer.valueOf(levelStr), Integer.valueOf(compRateStr), Integer.valueOf(successRateStr));
					} catch (NumberFormatException e) {
						YLog.e(TAG, "getScoresByChild():childid, level or score are not integer" + e);
					} 
				}
				
				c.moveToNext();
			}
		}finally{
			if(c!=null){
				c.close();
			}
			if(closeDbRequired){
				YLog.d(TAG, "getAllScores():closing db");
				db.close();
			}
		}
		return scores;
	}
	
	private Cursor fetchAllScores() {
		return db.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_CHILD_ID, KEY_LEVEL, KEY_COMP_RATE, KEY_SUCCESS_RATE, KEY_CREATED_T,KEY_UPDATED_T}, 
				null, null, null, null, null);
	}
	
	@Override
	public ScoresHolder getAllScoresExceptForChild(String childId){
		
		ScoresHolder scores = new ScoresHolder();
		boolean closeDbRequired = false;
		if(!db.isOpen()){
			YLog.d(TAG, "getAllScoresExceptForChild(): db not opened, opening it");
			db = dbHelper.getWritableDatabase();
			closeDbRequired = true;
		}
		
		Cursor c = null;
		try{
			// Same projection and row handling as getAllScores, limited to rows whose child_id
			// differs from childId.
			c = db.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_CHILD_ID, KEY_LEVEL, KEY_COMP_RATE, KEY_SUCCESS_RATE, KEY_CREATED_T,KEY_UPDATED_T}, 
					KEY_CHILD_ID+"<>?", new String[]{childId}, null, null, null);
			
			c.moveToFirst();
			while(!c.isAfterLast()){
				int index = 1;
				String childIdStr = c.getString(index++);
				String levelStr = c.getString(index++);
				String compRateStr = c.getString(index++);
				String successRateStr = c.getString(index++);
				
				if(childIdStr==null || levelStr==null){
					YLog.e(TAG, "getAllScoresExceptForChild(): found null value for childid, level or score");
				}else{
					try {
						scores.addScore(childIdStr, Integer.valueOf(levelStr), Integer.valueOf(compRateStr), Integer.valueOf(successRateStr));
					} catch (NumberFormatException e) {
						YLog.e(TAG, "getAllScoresExceptForChild():childid, level or score are not integer" + e);
					} 
				}
				
				c.moveToNext();
			}
		}finally{
			if(c!=null){
				c.close();
			}
			if(closeDbRequired){
				YLog.d(TAG, "getAllScoresExceptForChild:closing db");
				db.close();
			}
		}
		return scores;
	}
	
	/* (non-Javadoc)
	 * @see com.valnotro.event.dao.ScoreDAO#hasScores()
	 */
	@Override
	public boolean hasScores(){
		boolean closeDbRequired = false;
		if(!db.isOpen()){
			YLog.d(TAG, "hasScores: db not opened, opening it");
			db = dbHelper.getWritableDatabase();
			closeDbRequired = true;
		}
		Cursor c=null;
		String selectAllSql = "SELECT count(*) from " + DATABASE_TABLE;
		try{
			c = db.rawQuery(selectAllSql, null);
			// count(*) always returns exactly one row; an empty table gives a count of 0.
			if(c.getCount() == 0) {
				YLog.d(TAG, "hasScores(): no score records");
				return false;
			}
			c.moveToFirst();
			// The single count(*) row holds the total, for example 0 for an empty table, which
			// makes the result false.
			int numScores = c.getInt(0);
			YLog.d(TAG, "number of scores found:"+numScores);
			return numScores > 0;
			
		}finally{
			if(c!=null){
				c.close();
			}
			if(closeDbRequired){
				YLog.d(TAG, "hasScores():closing db");
				db.close();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.valnotro.event.dao.ScoreDAO#deleteAllScores()
	 */
	@Override
	public int deleteAllScores(){
		boolean closeDbRequired = false;
		if(!db.isOpen()){
			YLog.d(TAG, "deleteAllScores(): db not opened, opening it");
			db = dbHelper.getWritableDatabase();
			closeDbRequired = true;
		}
		try{
			// Passing "1" as the where clause deletes every row and still returns how many were
			// removed, which a null clause would not report.
			int delRows = db.delete(DATABASE_TABLE, "1", null);
			YLog.d(TAG,"deleted "+delRows+" scores");
			return delRows;
		}finally{
			if(closeDbRequired){
				YLog.d(TAG, "deleteAllScores():closing db");
				db.close();
			}
		}
		
	}
	
	@Override
	public int deleteAllExceptForChildId(String childId){
		boolean closeDbRequired = false;
		if(!db.isOpen()){
			YLog.d(TAG, "deleteAllExceptForChildId(): db not opened, opening it");
			db = dbHelper.getWritableDatabase();
			closeDbRequired = true;
		}
		try{
			// Keeps only the given child's rows; the return value counts the other children's rows
			// that were removed.
			int delRows = db.delete(DATABASE_TABLE, KEY_CHILD_ID+"<> ?", new String[]{childId});
			YLog.d(TAG,"deleted "+delRows+" scores");
			return delRows;
		}finally{
			if(closeDbRequired){
				YLog.d(TAG, "deleteAllExceptForChildId():closing db");
				db.close();
			}
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.valnotro.event.dao.ScoreDAO#getLastUpdatedTime()
	 */
	@Override
	public Date getLastUpdatedTime(){
		Date lastUpdatedTime = null;
		boolean closeDbRequired = false;
		// updated_t is set to epoch milliseconds on both insert and update, so its maximum is read
		// as a long and turned into a Date.
		String selectLastUpdatedTime = "SELECT MAX("+KEY_UPDATED_T+") FROM " + DATABASE_TABLE;
		if(!db.isOpen()){
			YLog.d(TAG, "getLastUpdatedTime): db not opened, opening it");
			db = dbHelper.getWritableDatabase();
			closeDbRequired = true;
		}
		Cursor c=null;
		try{
			c = db.rawQuery(selectLastUpdatedTime, null);
			// An aggregate without GROUP BY returns one row, so the null result normally comes
			// from the NULL check below and not from this branch.
			if(c.getCount() == 0) {
				YLog.d(TAG, "getLastUpdatedTime(): no score records");
				return lastUpdatedTime;
			}
			c.moveToFirst();
			// MAX over no rows gives SQL NULL: no last updated time.
			Long lastUpdatedLong = c.isNull(0) ? null : c.getLong(0);
			if(lastUpdatedLong !=null){
				// For example, a stored value of 1000 becomes the Date one second after the epoch.
				lastUpdatedTime = new Date(lastUpdatedLong);
				YLog.d(TAG, "getLastUpdatedTime():"+lastUpdatedTime);
			}else{
				YLog.w(TAG, "max of last updated is null in score table");
			}
			
		}finally{
			if(c!=null){
				c.close();
			}
			if(closeDbRequired){
				YLog.d(TAG, "getLastUpdatedTime():closing db");
				db.close();
			}
		}
		return lastUpdatedTime;
	}
	
	@Override
	public Date getLastUpdatedTimeExceptForChild(String childId){
		Date lastUpdatedTime = null;
		boolean closeDbRequired = false;
		String selectLastUpdatedTime = "SELECT MAX("+KEY_UPDATED_T+") FROM " + DATABASE_TABLE + " where " + KEY_CHILD_ID+ "<>?";
		if(!db.isOpen()){
			YLog.d(TAG, "getLastUpdatedTimeExceptForChild(): db not opened, opening it");
			db = dbHelper.getWritableDatabase();
			closeDbRequired = true;
		}
		Cursor c=null;
		try{
			// childId is bound to the ? parameter; String.valueOf turns a null id into the text
			// "null".
			c = db.rawQuery(selectLastUpdatedTime, new String[]{String.valueOf(childId)});
			if(c.getCount() == 0) {
				YLog.d(TAG, "getLastUpdatedTimeExceptForChild(): no score records");
				return lastUpdatedTime;
			}
			c.moveToFirst();
			// A NULL MAX, when no other child has rows, gives no last updated time.
			Long lastUpdatedLong = c.isNull(0) ? null : c.getLong(0);
			if(lastUpdatedLong !=null){
				lastUpdatedTime = new Date(lastUpdatedLong);
				YLog.d(TAG, "getLastUpdatedTimeExceptForChild():"+lastUpdatedTime);
			}else{
				YLog.w(TAG, "max of last updated is null in score table");
			}
			
		}finally{
			if(c!=null){
				c.close();
			}
			if(closeDbRequired){
				YLog.d(TAG, "getLastUpdatedTimeExceptForChild():closing db");
				db.close();
			}
		}
		return lastUpdatedTime;
	}

	@Override
	public void insertScores(ScoresHolder scoreHolder) {
		boolean closeDbRequired = false;
		if(!db.isOpen()){
			YLog.d(TAG, "insertScores(): db not opened, opening it");
			db = dbHelper.getWritableDatabase();
			closeDbRequired = true;
		}
		try {
			// Each score is inserted, or updated where the child has the level already. A failed
			// write stops the loop and skips setTransactionSuccessful, so endTransaction rolls back
			// the whole batch; the error is only logged and the caller is not told.
			db.beginTransaction();
			List<Score> scoreList = scoreHolder.getScores();
			for (Score s : scoreList) {
				// saveScore uses the same db field and finds it open, so it neither reopens nor
				// closes it mid-batch, and its writes join this transaction.
				saveScore(s);
			}
			db.setTransactionSuccessful();
		} catch (ApplicationException e) {
			YLog.e(TAG, "insertScores():unable to insert scores ");
		}finally{
			// Runs even when a runtime exception such as IllegalStateException escapes the loop;
			// without the success mark, ending the transaction rolls back every write in the
			// batch.
			db.endTransaction();
			if(closeDbRequired){
				YLog.d(TAG, "insertScores: closing db");
				db.close();
			}
		}		
	}
	
}
