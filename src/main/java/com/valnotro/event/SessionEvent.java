package com.valnotro.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A play session of one child in one app, with the time the child was active in it (ms).
 */
public class SessionEvent extends Event {

	/**
	 * Active time in ms.
	 */
	private long mDuration;

	public SessionEvent() {
		super();
	}

	public SessionEvent(Parcel in) {
		// The base fields come first and then the duration, mirroring writeToParcel. This class's
		// own CREATOR makes the parcel rebuild a SessionEvent rather than a plain Event.
		super(in);
		mDuration = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeLong(mDuration);
	}

	public static final Parcelable.Creator<SessionEvent> CREATOR = new Parcelable.Creator<SessionEvent>() {
		public SessionEvent createFromParcel(Parcel in) {
			return new SessionEvent(in);
		}

		public SessionEvent[] newArray(int size) {
			return new SessionEvent[size];
		}
	};

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public String toString() {
		return super.toString() + ";duration=" + mDuration;
	}
}
