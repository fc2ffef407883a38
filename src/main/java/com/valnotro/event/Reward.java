package com.valnotro.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A reward a parent set up for a child on the platform, returned by the web service for a
 * checkpoint. It is kept in the child's queue for longevity seconds (expiration, ms since the
 * epoch) and travels as the "reward" extra of RewardDisplayActivity.
 */
public class Reward implements Parcelable {

	private String mId;
	private String mChildId;
	private String mType;
	private String mValue;
	private String mAudioUrl;
	private String mApplicationName;
	private String mApplicationUrl;
	private String mSkill;
	/**
	 * Seconds, while mExpiration is ms since the epoch: a longevity of 60 spans 60 000 ms.
	 */
	private int mLongevity;
	private long mExpiration;

	public Reward() {
	}

	/**
	 * Reads the fields in the exact order writeToParcel writes them, int before long. A field
	 * added on one side only shifts everything after it.
	 */
	public Reward(Parcel in) {
		mId = in.readString();
		mChildId = in.readString();
		mType = in.readString();
		mValue = in.readString();
		mAudioUrl = in.readString();
		mApplicationName = in.readString();
		mApplicationUrl = in.readString();
		mSkill = in.readString();
		mLongevity = in.readInt();
		mExpiration = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mId);
		parcel.writeString(mChildId);
		parcel.writeString(mType);
		parcel.writeString(mValue);
		parcel.writeString(mAudioUrl);
		parcel.writeString(mApplicationName);
		parcel.writeString(mApplicationUrl);
		parcel.writeString(mSkill);
		// Longevity is written as an int and expiration as a long, and the constructor reads them
		// back as readInt and readLong. Changing either type has to change both sides.
		parcel.writeInt(mLongevity);
		parcel.writeLong(mExpiration);
	}

	public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
		public Reward createFromParcel(Parcel in) {
			return new Reward(in);
		}

		public Reward[] newArray(int size) {
			return new Reward[size];
		}
	};

	/**
	 * @return true once the expiration time has passed
	 */
	public boolean hasExpired() {
		// The comparison is strict, so at exactly the expiration ms the reward still counts as
		// valid. An expiration that was never set stays 0, so such a reward counts as expired at
		// once.
		return new Date().getTime() > mExpiration;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getChildId() {
		return mChildId;
	}

	public void setChildId(String childId) {
		mChildId = childId;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public String getAudioUrl() {
		return mAudioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		mAudioUrl = audioUrl;
	}

	public String getApplicationName() {
		return mApplicationName;
	}

	public void setApplicationName(String applicationName) {
		mApplicationName = applicationName;
	}

	public String getApplicationUrl() {
		return mApplicationUrl;
	}

	public void setApplicationUrl(String applicationUrl) {
		mApplicationUrl = applicationUrl;
	}

	public void setSkill(String skill) {
		mSkill = skill;
	}

	/**
	 * @return how long the reward stays valid once received, in seconds
	 */
	public int getLongevity() {
		return mLongevity;
	}

	public void setLongevity(int longevity) {
		mLongevity = longevity;
	}

	public void setExpiration(long expiration) {
		mExpiration = expiration;
	}
}
