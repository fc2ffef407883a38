package com.valnotro.event.dao;

import android.database.Cursor;
import android.database.SQLException;

import com.valnotro.event.Event;
import com.valnotro.exception.ApplicationException;

import java.util.List;
import java.util.Map;

/**
 * Local store for events waiting to be sent, with per-event retry bookkeeping.
 */
public interface EventDAO {
	public abstract void saveEvent(Event evt, int tryCount, long retryAfter)
			throws ApplicationException;

	public abstract void updateTryInfo(String eventId, int tryCount,
			long retryAfter) throws ApplicationException;

	/**
	 * Values written to the type column; reads that filter on type must use these exact strings.
	 */
	public String TYPE_SESSION = "session";

	public String TYPE_CHECKPT = "checkpoint";

	/**
	 * Find local database event with retry after date less than the date provided
	 *
	 * @param millisUTC
	 * @return Cursor Events retrieved
	 */
	public abstract Cursor findEventsWhereTryAfterIsBefore(long millisUTC);

	/**
	 * Close database
	 */
	public abstract void close();

	/**
	 * Open database
	 * @return EventDAO dao that could be used open/close and create DB
	 * @throws SQLException
	 */
	public abstract EventDAO open() throws SQLException;

	public abstract Cursor fetchAllEvents();

	/**
	 * Returns the number of rows removed, 0 when the id matched nothing.
	 */
	public abstract int deleteEvent(String eventId);

	public abstract List<String> getChildrenIds();

	public abstract Map<Integer, Integer> getScoresForChild(String childId);
}
