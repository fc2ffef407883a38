/*
 * Declares a local store of scores: saving single scores, bulk insert and read through
 * ScoresHolder, last-update times, counts from deletes, and variants that leave out one child's
 * records.
 */
package com.valnotro.event.dao;

import com.valnotro.event.Score;
import com.valnotro.event.ScoresHolder;
import com.valnotro.exception.ApplicationException;

import java.util.Date;

public interface ScoreDAO {

    public void saveScore(Score score) throws ApplicationException ;

    public ScoresHolder getAllScores();
    
    public ScoresHolder getAllScoresExceptForChild(String childId);

    public void insertScores(ScoresHolder scores);

    public Date getLastUpdatedTime();
    
    public Date getLastUpdatedTimeExceptForChild(String childId);
    
    public int deleteAllScores();

    public int deleteAllExceptForChildId(String childId);

    public void close();
    
    public boolean hasScores();
}
