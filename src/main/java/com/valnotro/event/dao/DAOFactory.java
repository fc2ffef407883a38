/*
 * Returns a new ScoreDAOLocalDbImpl for the given context on every call.
 */
package com.valnotro.event.dao;

import android.content.Context;

public class DAOFactory {
	public static ScoreDAO getScoreDAO(Context ctx) {
		return new ScoreDAOLocalDbImpl(ctx);
	}
}
