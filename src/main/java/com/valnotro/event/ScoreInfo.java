/*
 * Holds the best completion and success rates and a score derived from them. Every method that
 * changes a rate recomputes mScore through ScoresHolder.calculateScore, success first. It is
 * parcelled as three ints in the order score, completion, success. Reading back restores the
 * stored score rather than recomputing it.
 */
package com.valnotro.event;

import android.os.Parcel;
import android.os.Parcelable;

public class ScoreInfo implements Parcelable {

    public ScoreInfo() {
    }

    /**
     * Sets both maxima, then derives the score from them.
     */
    public ScoreInfo(int maxCompletionRate, int maxSuccessRate) {
        mMaxCompletion = maxCompletionRate;
        mMaxSuccess = maxSuccessRate;
        mScore = ScoresHolder.calculateScore(mMaxSuccess, mMaxCompletion);
    }
    
    @Override
    public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Each Integer is unboxed here, so none may be null when the object is parcelled.
		parcel.writeInt(mScore);
		parcel.writeInt(mMaxCompletion);
		parcel.writeInt(mMaxSuccess);
	}
	
	public static final Parcelable.Creator<ScoreInfo> CREATOR
        = new Parcelable.Creator<ScoreInfo>() {
		public ScoreInfo createFromParcel(Parcel in) {
		    return new ScoreInfo(in);
		}
		
		public ScoreInfo[] newArray(int size) {
		    return new ScoreInfo[size];
		}
	};
    
    /**
     * Reads the three ints in writeToParcel's order. The score comes back as stored, without
     * calling calculateScore.
     */
    public ScoreInfo(Parcel in) {
        mScore = in.readInt();
        mMaxCompletion = in.readInt();
        mMaxSuccess = in.readInt();
    }

    public Integer getScore() {
        return mScore;
    }

    public Integer getMaxCompletion() {
        return mMaxCompletion;
    }

    public void setMaxCompletion(Integer maxCompletion) {
        mMaxCompletion = maxCompletion;
        mScore = ScoresHolder.calculateScore(mMaxSuccess, mMaxCompletion);
    }

    public Integer getMaxSuccess() {
        return mMaxSuccess;
    }

    /**
     * Success comes first here, the reverse of the field order used in the Parcel.
     */
    public void setRates(Integer maxSuccessRate, Integer maxCompletionRate) {
        mMaxSuccess = maxSuccessRate;
        mMaxCompletion = maxCompletionRate;
        mScore = ScoresHolder.calculateScore(mMaxSuccess, mMaxCompletion);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("score=");
        sb.append(mScore);
        sb.append("maxCompletion=");
        sb.append(mMaxCompletion);
        sb.append("maxSuccess=");
        sb.append(mMaxSuccess);

        return sb.toString();
    }

    /**
     * Although declared last, these initializers run before any constructor body. The values
     * assigned in the constructors therefore replace the 0 defaults.
     */
    private Integer mScore = 0;
    private Integer mMaxCompletion = 0;
    private Integer mMaxSuccess = 0;
}
