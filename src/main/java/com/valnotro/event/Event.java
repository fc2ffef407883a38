/*
 * Parcels the identity and timing fields that every event shares, in a fixed order: five strings,
 * then three dates written as longs. Subclasses such as SessionEvent call super first in both
 * their Parcel constructor and writeToParcel, so their own fields follow these in the same stream.
 * Reading must mirror writing exactly, or every later field is read from the wrong position.
 * toString prints each field after the runtime class name, for example "SessionEvent:id=…", and
 * null fields print as "null".
 */
package com.valnotro.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Base of the events the SDK reports: who (device user and child), which app, and when. Events
 * travel to EventService as the "event" extra of an intent; subclasses write their own fields
 * after these and append them to toString().
 */
public class Event implements Parcelable {

	private String mId;
	private String mUserId;
	private String mChildId;
	private String mPackageName;
	private String mApplicationName;
	/**
	 * Defaults to the time the object is built; a parcel carrying -1 for this date replaces it
	 * with null.
	 */
	private Date mCreatedDate = new Date();
	private Date mStartDate;
	private Date mEndDate;

	public Event() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public Event(Parcel in) {
		mId = in.readString();
		mUserId = in.readString();
		mChildId = in.readString();
		mPackageName = in.readString();
		mApplicationName = in.readString();
		// Each date takes one long, decoded by readDate.
		mCreatedDate = readDate(in);
		mStartDate = readDate(in);
		mEndDate = readDate(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mId);
		parcel.writeString(mUserId);
		parcel.writeString(mChildId);
		parcel.writeString(mPackageName);
		parcel.writeString(mApplicationName);
		writeDate(parcel, mCreatedDate);
		writeDate(parcel, mStartDate);
		writeDate(parcel, mEndDate);
	}

	/**
	 * A long can't carry null, so null is encoded as -1 and readDate maps -1 back to null.
	 */
	private static void writeDate(Parcel parcel, Date date) {
		parcel.writeLong(date == null ? -1 : date.getTime());
	}

	private static Date readDate(Parcel in) {
		long time = in.readLong();
		return time == -1 ? null : new Date(time);
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getChildId() {
		return mChildId;
	}

	public void setChildId(String childId) {
		mChildId = childId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public String getApplicationName() {
		return mApplicationName;
	}

	public void setApplicationName(String applicationName) {
		mApplicationName = applicationName;
	}

	public void setCreatedDate(Date createdDate) {
		mCreatedDate = createdDate;
	}

	public Date getStartDate() {
		return mStartDate;
	}

	public void setStartDate(Date startDate) {
		mStartDate = startDate;
	}

	public Date getEndDate() {
		return mEndDate;
	}

	public void setEndDate(Date endDate) {
		mEndDate = endDate;
	}

	/**
	 * Id and application name are read through their getters, so a subclass that overrides those
	 * getters changes what is printed here.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		sb.append(":id=").append(getId());
		sb.append(";userId=").append(mUserId);
		sb.append(";childId=").append(mChildId);
		sb.append(";packageName=").append(mPackageName);
		sb.append(";applicationName=").append(getApplicationName());
		sb.append(";createdDate=").append(mCreatedDate);
		sb.append(";startDate=").append(mStartDate);
		sb.append(";endDate=").append(mEndDate);
		return sb.toString();
	}
}
