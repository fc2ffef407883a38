package com.valnotro.event;

import android.content.Context;

import com.valnotro.config.YogiChild;
import com.valnotro.config.YogiConfig;
import com.valnotro.event.dao.DAOFactory;
import com.valnotro.event.dao.ScoreDAO;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.YLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Main singleton class. Interacts with the storage and handles the score cache
 * 
 */
public class ScoreManager {
	private static final String TAG = "ScoreManager";
	/**
	 * Cache lifetime in milliseconds: 300000 ms is 5 minutes, after which getScores and
	 * checkProgressionRate reload from storage.
	 */
	private static final long CACHE_EXPIRATION=300000;
	private static ScoreManager instance = null;
	private Context mAppCtx;
	private ScoresHolder mCachedScores;
	private long mCachedSince=0;
	
	private ScoreManager(Context appCtx) {
		// Only the application context is kept, so this long-lived singleton does not hold on to
		// the activity that first asked for it.
		mAppCtx = appCtx.getApplicationContext();
	}
	public static synchronized ScoreManager getInstance(Context ctx){
		if (instance==null){
			instance = new ScoreManager(ctx);	
		}
		return instance;
	}
	/**
	 * returns the cached copy of the scores for a child
	 * @param childId
	 * @return
 	 * @throws StorageException
 	 * @throws ApplicationException
 	 * @throws SystemException
	 */
	protected Map<Integer, ScoreInfo> getScores(String childId) throws StorageException, ApplicationException, SystemException{
		long now = new Date().getTime();
		// Reloads when nothing is cached yet or the cache is more than 5 minutes old, measured
		// against the time of the last successful reload.
		if (mCachedScores == null || now-mCachedSince >CACHE_EXPIRATION){
			YLog.d(TAG,"reloading score cache");
			refreshScores(true);
		}
		// Stays null if the reload left no cache, and also null for a child with no recorded
		// scores.
		return mCachedScores!=null?mCachedScores.getScores(childId):null;
	}
	/**
	 * Refreshes the scoreManager's local cache of scores and syncs the scores
	 * between DB and configuration.
	 * @param checkDisk
	 * If true it will check the local config on the disk flash.
	 * @throws StorageException
	 * @throws ApplicationException
	 * @throws SystemException 
	 */
	public synchronized void refreshScores(boolean checkDisk) throws StorageException, ApplicationException, SystemException{
		YogiConfig yConfig = YogiConfig.getInstance(mAppCtx);
		// The disk config is reread before the emptiness check, so that check sees the latest
		// local config.
		if (checkDisk) {				
			yConfig.refreshFromLocalConfig();
		}
		//if local config is empty, delete identified players' local scores
		if (yConfig.isEmpty()){
			YLog.d(TAG,"refreshScores():local config is empty, deleting local scores");
			ScoreDAO scoreDAO = DAOFactory.getScoreDAO(mAppCtx);
	    	try{	
	    		scoreDAO.deleteAllExceptForChildId(YogiChild.ANONYMOUS); 
	    	}finally{
	    		scoreDAO.close();
	    	}
		}
		updatePersistedScoresAndCache();
	}
	
	/**
	 * updates the scores in the local cache and DB
	 * @throws StorageException
	 * @throws ApplicationException
	 * @throws SystemException 
	 */
	private synchronized void updatePersistedScoresAndCache() throws StorageException, ApplicationException, SystemException{
		ScoreDAO scoreDao = DAOFactory.getScoreDAO(mAppCtx);
		try{		
			ScoresHolder configScores = loadConfigScores();
			// Null when no identified child has a local score row; that case always takes the
			// config scores.
			Date lastUpdatedLocalScoresForIdentifiedPlayer = scoreDao.getLastUpdatedTimeExceptForChild(YogiChild.ANONYMOUS);
			YogiConfig yConfig = YogiConfig.getInstance(mAppCtx);
			long configTimestamp = yConfig.getConfigLastRefreshedTime();
			if (lastUpdatedLocalScoresForIdentifiedPlayer != null) {
				// Local rows win when the config is empty or was refreshed no later than the
				// newest local score.
				if (yConfig.isEmpty() || configTimestamp <= lastUpdatedLocalScoresForIdentifiedPlayer.getTime()){
					YLog.d(TAG, "initScoresCache(): using scores from local db");
				} else {	
					//config is more up to date than local scores
					if (configTimestamp - lastUpdatedLocalScoresForIdentifiedPlayer.getTime()<60000){
						YLog.d(TAG,"updateLocalScoresAndCache():config more up to date but local scores were updated recently. merge them with config scores");
						ScoresHolder localScoresOfIdentifiedPlayers = scoreDao.getAllScoresExceptForChild(YogiChild.ANONYMOUS);
						//merge local scores and config scores, get the best rates
						configScores.addScores(localScoresOfIdentifiedPlayers);
					} else {
						YLog.d(TAG,"updateLocalScoresAndCache(): config more up to date and scores not updated recently, getting scores from config");
					}
					// Non-anonymous rows are replaced wholesale by the config scores (merged or
					// not); anonymous rows are never touched.
					scoreDao.deleteAllExceptForChildId(YogiChild.ANONYMOUS);
					scoreDao.insertScores(configScores);
				}
			} else {
				// we don't have local scores for the ID'd children, we must use the one from the config
				YLog.d(TAG, "initScoreCache(): no local db scores, getting scores from config");
				scoreDao.deleteAllExceptForChildId(YogiChild.ANONYMOUS);
				scoreDao.insertScores(configScores);
			}
			// The cache is rebuilt from the DB after any rewrite, so it holds anonymous and
			// identified scores alike.
			mCachedScores = scoreDao.getAllScores();
			// Set only after a full reload succeeds; if a step throws, the old cache and its
			// timestamp stay as they were.
			mCachedSince = new Date().getTime();//update last refreshed time
		}finally{
			scoreDao.close();
		}
		
		
	}
	/**
	 * progression is the completion of a level multiplied by the success rate. The best rates
	 * for each level are cached and saved locally.
	 * @param anEvent
	 * @return true if the score for the level went up
	 */
	protected boolean checkProgressionRate(CheckpointEvent anEvent) throws ApplicationException, StorageException{
		boolean scoreIncreased = false;
		long now = new Date().getTime();
		// Same 5 minute expiry rule as getScores.
		if (mCachedScores == null || now-mCachedSince >CACHE_EXPIRATION){
			try {
				refreshScores(true);
			} catch (SystemException e) {
				YLog.e(TAG,"couldn't load score cache",e);
				// we won't interrupt the application for this, just give up for now
				return scoreIncreased;
			}
		}
		// if we don't have the scores here, maybe something is wrong.
		if (mCachedScores == null){
			YLog.e(TAG,"couldn't load score cache");
			return scoreIncreased;
		}
		String childId = anEvent.getChildId();	//Along with the current level, we now need the user ID
		int level = anEvent.getCurrentLevel();
		// getProgressionRate divides by this total, so it is set from the event before anything is
		// read.
		mCachedScores.setLevelTotal(anEvent.getTotalLevel());
		// Rates are truncated to int before comparison, so 79.9 counts as 79.
		ScoresHolder.AddScoreResult result = mCachedScores.addScore(childId, level, (int)anEvent.getCompletionRate(), (int)anEvent.getSuccessRate());
		YLog.d(TAG,"progression rate="+mCachedScores.getProgressionRate(anEvent.getChildId()));
		// Only the stored best rates for the level are saved, never the raw event rates, so the DB
		// row matches the cache.
		if (result.isScoreInfoUpdated){
			ScoreInfo newScoreInf = mCachedScores.getScoreInfoForLevel(childId, level);
			Score score = new Score();
			score.setChildId(childId);
			score.setLevel(level);
			score.setCompletionRate(newScoreInf.getMaxCompletion());
			score.setSuccessRate(newScoreInf.getMaxSuccess());
			YLog.d(TAG, "updating local scores: "+score.toString());
			ScoreDAO scoreDao = DAOFactory.getScoreDAO(mAppCtx);
			try {			
				scoreDao.saveScore(score);
			} finally {
				scoreDao.close();
			}							
		}
		// A level can be stored as updated without the score going up, for example a higher
		// success rate with a lower completion rate.
		scoreIncreased = result.hasScoreIncreased;
		return scoreIncreased;
	}
	
	private ScoresHolder loadConfigScores() throws StorageException, ApplicationException {
		YogiConfig yogiConfig = YogiConfig.getInstance(mAppCtx);
		ScoresHolder scoresByChild = new ScoresHolder();					
		List<YogiChild> children = null;
		// A failure to read the children is logged and treated as having no children, which gives
		// an empty holder.
		try {
			children = yogiConfig.getChildren();
		} catch (Exception e) {
			YLog.e(TAG, e.toString());
		}
		if (children != null) {
			for (YogiChild child : children) {
				Map<Integer, ScoreInfo> childScores = child.getScores();
				// Child maps go in as they are, so a later addScores on this holder writes into
				// the ScoreInfo objects the children return.
				scoresByChild.put(String.valueOf(child.mChildId), childScores);
			}
		}
		return scoresByChild;
	}
	
	/**
	 * removes the local scores for identified players, typically because
	 * the config has no children. 
	 */
	public void removeIdentifiedPlayersScores(){
		final ScoreDAO scoreDao = DAOFactory.getScoreDAO(mAppCtx);
		try {		
			scoreDao.deleteAllExceptForChildId(YogiChild.ANONYMOUS);
			// Clearing the cache forces the next read to reload from storage.
			mCachedScores=null;
		} finally {
			scoreDao.close();
		}
	}
}
