/*
 * Holds a game checkpoint: how many levels there are, the current level, and the success and
 * completion rates. It moves between components as a Parcel. The superclass Event writes its part
 * first, then this class appends two ints and two doubles. The Parcel constructor must read these
 * back in exactly that order.
 */
package com.valnotro.event;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckpointEvent extends Event implements Parcelable {
	private int totalLevel = 0;
	private int currentLevel = 0;
	private double successRate = 0;
	private double completionRate =0;

	public CheckpointEvent(){
		
	}
	
	/**
	 * Restores an instance written by writeToParcel. super(in) must consume the Event fields
	 * first, so the reads below start at this class's first value. Reordering any read would shift
	 * every later value into the wrong field.
	 */
	public CheckpointEvent(Parcel in) {
		super(in);
		totalLevel = in.readInt();
		currentLevel = in.readInt();
		successRate = in.readDouble();
		completionRate = in.readDouble();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The superclass part goes first because the Parcel constructor calls super(in) before
		// reading the level and rate fields.
		super.writeToParcel(parcel, flags);
		parcel.writeInt(totalLevel);
		parcel.writeInt(currentLevel);
		parcel.writeDouble(successRate);
		parcel.writeDouble(completionRate);
		
	}
	
	/**
	 * Used by Android to rebuild CheckpointEvent objects, and arrays of them, from a Parcel. It
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<CheckpointEvent> CREATOR
    = new Parcelable.Creator<CheckpointEvent>() {
		public CheckpointEvent createFromParcel(Parcel in) {
		    return new CheckpointEvent(in);
		}
		
		public CheckpointEvent[] newArray(int size) {
		    return new CheckpointEvent[size];
		}
	};

	// total number of levels available
	public int getTotalLevel() {
		return totalLevel;
	}

	public void setTotalLevel(int totalLevel) {
		this.totalLevel = totalLevel;
	}

	// Current levelId
	public int getCurrentLevel() {
		return currentLevel;
	}

	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
	}

	// childs success rate in this game
	public double getSuccessRate() {
		return successRate;
	}

	public void setSuccessRate(double successRate) {
		this.successRate = successRate;
	}
	
	// % of mission completed
	public double getCompletionRate() {
		return completionRate;
	}

	public void setCompletionRate(double completionRate) {
		this.completionRate = completionRate;
	}

	/**
	 * Extends the superclass text with the four checkpoint fields, each written as ";name=value".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());

		sb.append(";totallevel=");
		sb.append(totalLevel);
		sb.append(";currentlevel=");
		sb.append(currentLevel);
		sb.append(";successRate=");
		sb.append(successRate);
		sb.append(";completionRate=");
		sb.append(completionRate);
		
		return sb.toString();
	}

}
