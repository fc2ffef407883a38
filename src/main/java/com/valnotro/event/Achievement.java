/*
 * Parcelable holder of at most one Reward. writeToParcel writes it with writeParcelable, and the
 * Parcel constructor, reached through CREATOR, reads it back, so an unset reward travels as null.
 */
package com.valnotro.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What EventService hands back for a checkpoint (IREventService.registerEvent): a pending reward
 * of the child, or none.
 */
public class Achievement implements Parcelable {

	private Reward mReward;

	public Achievement() {
	}

	public Achievement(Parcel in) {
		// Reward's class loader is passed so that readParcelable can find Reward's CREATOR when it
		// rebuilds the nested object.
		mReward = in.readParcelable(Reward.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeParcelable(mReward, flags);
	}

	public static final Parcelable.Creator<Achievement> CREATOR = new Parcelable.Creator<Achievement>() {
		public Achievement createFromParcel(Parcel in) {
			return new Achievement(in);
		}

		public Achievement[] newArray(int size) {
			return new Achievement[size];
		}
	};

	public Reward getReward() {
		return mReward;
	}

	public void setReward(Reward reward) {
		mReward = reward;
	}
}
