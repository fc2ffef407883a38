/*
 * A user-activity event with no fields of its own; all its state is read from the Parcel by the
 * Event superclass.
 */
package com.valnotro.event;

import android.os.Parcel;
import android.os.Parcelable;

public class StartUserActivityEvent extends Event {

	 public StartUserActivityEvent(Parcel in){
		super(in);
	}
	/**
	 * Android finds this static field by name when it unmarshals the event from a Parcel.
	 */
	public static final Parcelable.Creator<StartUserActivityEvent> CREATOR =
	        new Parcelable.Creator<StartUserActivityEvent>() {
	            public StartUserActivityEvent createFromParcel(Parcel in) {
	                return new StartUserActivityEvent(in);
	            }

	            public StartUserActivityEvent[] newArray(int size) {
	                return new StartUserActivityEvent[size];
	            }
	        };
	 public StartUserActivityEvent(){
			super();
		}
}
