/*
 * Holds one child's id, age, image and a map of per-level scores, and turns them into a JSON
 * string. YogiConfig builds children from server JSON and adds one ScoreInfo per level.
 * getAnonymousPlayer gives a guest with id -1, age 0, and no image URL or bitmap.
 */
package com.valnotro.config;

import android.graphics.Bitmap;

import com.valnotro.event.ScoreInfo;
import com.valnotro.util.YLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YogiChild{
	private static final String TAG = "YogiChild";
	
	public static final int ANONYMOUS_CHILD_ID = -1;
	public static final int ANONYMOUS_CHILD_AGE = 0;
	public static final String ANONYMOUS_CHILD_NAME = "Guest Player";
	
	/**
	 * The anonymous id as text, "-1".
	 */
	public static String ANONYMOUS = Integer.toString(ANONYMOUS_CHILD_ID);
	
	public int mChildId;
	public int mAge;
	public String mImageUrl;
	public Bitmap mBitmap = null;
	public String mChildName;
	/**
	 * Keyed by level; setScores may swap in any map, even null, which toJson treats as no scores.
	 */
	public Map<Integer,ScoreInfo> mScores = new HashMap<Integer,ScoreInfo>();

	public YogiChild(int child_id, int age,String image_url, String name_chd, Bitmap image){
		mChildId = child_id;
		mAge = age;
		mImageUrl=image_url;
		mChildName=name_chd;
		mBitmap=image;
	}
	
	
	public static final YogiChild getAnonymousPlayer(){
		return new YogiChild(ANONYMOUS_CHILD_ID, ANONYMOUS_CHILD_AGE, null, ANONYMOUS_CHILD_NAME, null);
		
	}

	/**
	 * @param scores the scores to set
	 */
	public void setScores(Map<Integer, ScoreInfo> scores) {
		this.mScores = scores;
	}


	/**
	 * @return the scores
	 */
	public Map<Integer, ScoreInfo> getScores() {
		return mScores;
	}


	public void addScore(int level, int maxCompletion, int maxSuccess){
		// Putting a level that is already present replaces its earlier ScoreInfo.
		mScores.put(level, new ScoreInfo(maxCompletion, maxSuccess));
	}


	/**
	 * Get a json string representation of oneself.
	 * @return the json string describing this child and its scores
	 */
	public String toJson(){
		JSONObject jSon=new JSONObject();
		JSONObject levelInfo;
		try {
			jSon.put("id", mChildId);
			jSon.put("age", mAge);
			jSon.put("image_url", mImageUrl); 
			jSon.put("name", mChildName);

			// Scores
			JSONArray jScores = new JSONArray();

			// A null score map still yields an empty "scores" array in the output.
			if (mScores != null){
				for(Map.Entry<Integer, ScoreInfo> e : mScores.entrySet()){
					Integer level = e.getKey();
					ScoreInfo scoreInfo = e.getValue();
					levelInfo = new JSONObject();
					levelInfo.put("level", level);
					// "score" is read from ScoreInfo.getScore, next to the two maxima that
					// addScore was given.
					levelInfo.put("score", scoreInfo.getScore());
					levelInfo.put("max_completion", scoreInfo.getMaxCompletion());
					levelInfo.put("max_success", scoreInfo.getMaxSuccess());
					jScores.put(levelInfo);
				}
			}
			jSon.put("scores", jScores);
		} catch (JSONException e) {
			YLog.e(TAG, "unable to generate Json string");
		}
		YLog.d(TAG, jSon.toString());
		return jSon.toString();
	}
	
}
