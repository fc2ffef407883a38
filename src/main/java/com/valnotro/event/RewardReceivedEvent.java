/*
 * Carries a received reward as a parcelable Event: its type, value, audio URL, application name
 * and URL, skill and expiration. The superclass fields are written first, then these eight, then
 * the local id. The Parcel constructor must read them back in the same order. The id and the
 * application name are overridden to live in this class's own fields. These fields are the ones
 * that get parcelled.
 */
package com.valnotro.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reward Event that can be parcelled, its own id with it.
 */
public class RewardReceivedEvent extends Event implements Parcelable {
    /**
     * Backs getId/setId instead of the superclass id. It stays null until setId is called or a
     * Parcel is read.
     */
    private String mId;
    private String mRewardId;
    private String mRewardType;
    private String mRewardValue;
    private String mAudioUrl;
    private String mApplicationName;
    private String mApplicationUrl;
    private String mSkill;
    private long mExpiration;

    /**
     * After super(in) has read the Event part, this reads the reward fields in writeToParcel's
     * order. mId comes last because it is written last.
     */
    public RewardReceivedEvent(Parcel in) {
        super(in);
        mRewardId = in.readString();
        mRewardType = in.readString();
        mRewardValue = in.readString();
        mAudioUrl = in.readString();
        mApplicationName = in.readString();
        mApplicationUrl = in.readString();
        mSkill = in.readString();
        mExpiration = in.readLong();
        mId = in.readString();
    }

    /**
     * Leaves every string null and the expiration at 0.
     */
    public RewardReceivedEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is superclass, the seven strings, the expiration, then mId. Any change here
     * must be mirrored in the Parcel constructor, or the values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(mRewardId);
        parcel.writeString(mRewardType);
        parcel.writeString(mRewardValue);
        parcel.writeString(mAudioUrl);
        parcel.writeString(mApplicationName);
        parcel.writeString(mApplicationUrl);
        parcel.writeString(mSkill);
        parcel.writeLong(mExpiration);
        parcel.writeString(mId);
    }

    /**
     * Used by Android to rebuild RewardReceivedEvent objects and arrays from a Parcel, via the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<RewardReceivedEvent> CREATOR
        = new Parcelable.Creator<RewardReceivedEvent>() {
        public RewardReceivedEvent createFromParcel(Parcel in) {
            return new RewardReceivedEvent(in);
        }

        public RewardReceivedEvent[] newArray(int size) {
            return new RewardReceivedEvent[size];
        }
    };

    /**
     * Overrides the superclass id with a local field, parcelled after the reward's own fields.
     */
    @Override
    public String getId() {
        return mId;
    }
    
    @Override
    public void setId(String id) {
        this.mId = id;
    }
    
    public String getRewardId() {
        return mRewardId;
    }

    public void setRewardId(String rewardId) {
        this.mRewardId = rewardId;
    }

    public String getRewardType() {
        return mRewardType;
    }

    public void setRewardType(String rewardType) {
        this.mRewardType = rewardType;
    }

    public String getRewardValue() {
        return mRewardValue;
    }

    public void setRewardValue(String rewardValue) {
        this.mRewardValue = rewardValue;
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.mAudioUrl = audioUrl;
    }
    
    /**
     * Returns the local field, which is what writeToParcel stores, not any value held by the
     * superclass.
     */
    @Override
    public String getApplicationName() {
        return mApplicationName;
    }

    @Override
    public void setApplicationName(String applicationName) {
        this.mApplicationName = applicationName;
    }

    public String getApplicationUrl() {
        return mApplicationUrl;
    }

    public void setApplicationUrl(String applicationUrl) {
        this.mApplicationUrl = applicationUrl;
    }

    public String getSkill() {
        return mSkill;
    }

    public void setSkill(String skill) {
        this.mSkill = skill;
    }

    public long getExpiration() {
        return mExpiration;
    }

    public void setExpiration(long expiration) {
        mExpiration = expiration;
    }

    /**
     * Appends the reward fields after the superclass text. The audio URL and the local id are not
     * among them.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());

        sb.append(";rewardid="); //$NON-NLS-1$
        sb.append(mRewardId);
        sb.append(";type="); //$NON-NLS-1$
        sb.append(mRewardType);
        sb.append(";rewardValue="); //$NON-NLS-1$
        sb.append(mRewardValue);
        sb.append(";applicationName="); //$NON-NLS-1$
        sb.append(mApplicationName);
        sb.append(";applicationUrl="); //$NON-NLS-1$
        sb.append(mApplicationUrl);
        sb.append(";skill="); //$NON-NLS-1$
        sb.append(mSkill);
        sb.append(";expiration="); //$NON-NLS-1$
        sb.append(mExpiration);

        return sb.toString();
    }
}
