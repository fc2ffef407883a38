package com.valnotro.video;

import java.util.ArrayList;
import java.util.List;

/**
 * A named channel of videos, with its thumbnail, as listed in the video config.
 */
public class VideoChannel {

	private String mName;
	private String mThumbnailUrl;
	/**
	 * Videos are kept in the order they were added.
	 */
	private List<YogiVideo> mVideos = new ArrayList<YogiVideo>();

	public VideoChannel(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		mThumbnailUrl = thumbnailUrl;
	}

	public void addVideo(YogiVideo video) {
		mVideos.add(video);
	}

	public List<YogiVideo> getVideos() {
		// Returns the live list, so changes made by the caller change the channel.
		return mVideos;
	}
}
