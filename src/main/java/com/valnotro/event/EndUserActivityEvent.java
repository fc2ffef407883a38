/*
 * An Event subtype with no fields of its own. The Parcel constructor and CREATOR simply hand
 * reading to the superclass, so its parcelled form is whatever Event writes.
 */
package com.valnotro.event;

import android.os.Parcel;
import android.os.Parcelable;

public class EndUserActivityEvent extends Event {
	
	public EndUserActivityEvent(Parcel in) {
		super(in);
	}

	public EndUserActivityEvent(){
		super();
	}
	
	public static final Parcelable.Creator<EndUserActivityEvent> CREATOR
    = new Parcelable.Creator<EndUserActivityEvent>() {
		public EndUserActivityEvent createFromParcel(Parcel in) {
		    return new EndUserActivityEvent(in);
		}
		
		public EndUserActivityEvent[] newArray(int size) {
		    return new EndUserActivityEvent[size];
		}
	};

}
