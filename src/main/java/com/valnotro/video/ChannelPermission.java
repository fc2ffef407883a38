/*
 * Pairs a VideoChannel with the permitted video index a child has for it;
 * VideoChannelConfig.getChannelPermissionsForChild builds one for each matching permission entry.
 */
package com.valnotro.video;

public class ChannelPermission {

	private VideoChannel mChannel;
	private Integer mPermittedVideoIndex;
	
	public ChannelPermission(VideoChannel channel, int permittedIndex) {
		setChannel(channel);
		mPermittedVideoIndex = permittedIndex;
	}
	
	public VideoChannel getChannel() {
		return mChannel;
	}
	public void setChannel(VideoChannel channel) {
		mChannel = channel;
	}
	public Integer getPermittedVideoIndex() {
		return mPermittedVideoIndex;
	}
	public void setPermittedVideoIndex(Integer mPermittedVideoIndex) {
		this.mPermittedVideoIndex = mPermittedVideoIndex;
	}
	
}
