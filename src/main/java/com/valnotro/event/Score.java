/*
 * Holds one score record for a child at a level: the completion and success rates plus created and
 * updated dates. The rates and level are Integer objects, so they stay null until set. The score
 * itself is never stored. getScore recomputes it from the two rates on every call, so it always
 * reflects the latest setters.
 */
package com.valnotro.event;

import java.util.Date;

public class Score {
    private String mId;
    private String mChildId;
    /**
     * Level and both rates are nullable Integers, and null is what an unset value looks like.
     */
    private Integer mLevel;
    private Integer mCompletionRate;
    private Integer mSuccessRate;
    private Date mCreatedDate;
    private Date mUpdatedDate;

    public Score() {

    }

    public String getId() {
        return mId;
    }


    public void setId(String id) {
        this.mId = id;
    }

    public String getChildId() {
        return mChildId;
    }

    public void setChildId(String childId) {
        this.mChildId = childId;
    }

    public Integer getLevel() {
        return mLevel;
    }

    public void setLevel(Integer level) {
        this.mLevel = level;
    }

    /**
     * The success rate is passed first and completion second, the same argument order ScoreInfo
     * uses. Null rates are handed on unchanged.
     */
    public Integer getScore() {
        return ScoresHolder.calculateScore(mSuccessRate, mCompletionRate);
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.mCreatedDate = createdDate;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.mUpdatedDate = updatedDate;
    }

    public Integer getCompletionRate() {
        return mCompletionRate;
    }

    public void setCompletionRate(Integer completionRate) {
        this.mCompletionRate = completionRate;
    }

    public Integer getSuccessRate() {
        return mSuccessRate;
    }

    public void setSuccessRate(Integer successRate) {
        this.mSuccessRate = successRate;
    }

    /**
     * Builds "id=...;childId=...;..." in field order. StringBuilder renders unset fields as the
     * text "null".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("id=");
        sb.append(mId);
        sb.append(";childId=");
        sb.append(mChildId);
        sb.append(";level=");
        sb.append(mLevel);
        sb.append(";completionRate=");
        sb.append(mCompletionRate);
        sb.append(";successRate=");
        sb.append(mSuccessRate);
        sb.append(";createdDate=");
        sb.append(getCreatedDate());
        sb.append(";updatedDate=");
        sb.append(getUpdatedDate());

        return sb.toString();
    }
}
