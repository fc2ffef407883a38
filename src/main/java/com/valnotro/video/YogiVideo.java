/*
 * Plain holder for one video as parsed from the server config: an id, a title, and for each of two
 * quality levels (sd maps to low-res, hd to normal-res) a thumbnail URL and a stream URL.
 * VideoDAOHttpImpl fills it, VideoChannelConfig.toJson writes it back, and VideoConfigManager
 * reads the thumbnail URLs to preload images.
 */
package com.valnotro.video;

public class YogiVideo {
	/**
	 * The parser drops videos whose id is empty, so parsed instances always carry one.
	 */
	private String mId;
	private String mTitle;
	private String mNormalResStreamUrl;
	private String mLowResStreamUrl;
	private String mNormalResThumbnailUrl;
	private String mLowResThumbnailUrl;
	
	public String getId() {
		return mId;
	}
	public void setId(String mId) {
		this.mId = mId;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		mTitle = title;
	}
	public String getNormalResStreamUrl() {
		return mNormalResStreamUrl;
	}
	public void setNormalResStreamUrl(String normalResStreamUrl) {
		mNormalResStreamUrl = normalResStreamUrl;
	}
	public String getLowResStreamUrl() {
		return mLowResStreamUrl;
	}
	public void setLowResStreamUrl(String lowResStreamUrl) {
		mLowResStreamUrl = lowResStreamUrl;
	}
	public String getNormalResThumbnailUrl() {
		return mNormalResThumbnailUrl;
	}
	public void setNormalResThumbnailUrl(String normalResThumbnailUrl) {
		mNormalResThumbnailUrl = normalResThumbnailUrl;
	}
	public String getLowResThumbnailUrl() {
		return mLowResThumbnailUrl;
	}
	public void setLowResThumbnailUrl(String lowResThumbnailUrl) {
		mLowResThumbnailUrl = lowResThumbnailUrl;
	}
	
	
}
