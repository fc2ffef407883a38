/*
 * Describes a video purchase: its cost, channel name, video id and external video id. All are
 * plain fields set through setters. Until set, the cost is 0 and the strings are null. This class
 * declares no Parcel code of its own.
 */
package com.valnotro.event;

public class PurchaseVideoEvent extends Event {
	
	private int mCost;
	private String mChannelName;
	private String mVideoId;
	private String mVideoExternalId;
	
	public int getCost() {
		return mCost;
	}

	public void setCost(int mCost) {
		this.mCost = mCost;
	}

	public String getChannelName() {
		return mChannelName;
	}

	public void setChannelName(String channelName) {
		this.mChannelName = channelName;
	}
	
	public String getVideoId() {
		return mVideoId;
	}

	public void setVideoId(String videoId) {
		this.mVideoId = videoId;
	}
	
	public String getVideoExternalId() {
		return mVideoExternalId;
	}

	public void setVideoExternalId(String mVideoExternalId) {
		this.mVideoExternalId = mVideoExternalId;
	}

}
