/*
 * Holds the parsed video setup: an ordered list of channels and, per child id, a map from channel
 * name to that child's permitted video index. Lookups join the two by channel name, so permission
 * entries whose channel is not in the list are dropped with a warning. Permissions stay null until
 * setChildPermissions is called, and the two read methods then fall back to an empty list or 0.
 * toJson writes the channel part back in the same shape the parser reads.
 */
package com.valnotro.video;

import com.valnotro.util.StringUtils;
import com.valnotro.util.YLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoChannelConfig {

	private static final String TAG = "VideoChannelConfig";
	/**
	 * Starts as an empty list from the constructor; setChannels replaces it with the caller's list
	 * reference, and later addChannel calls add to that list.
	 */
	private List<VideoChannel> mChannels = null; 
	/* the keys here are the child ids,values
	 * are couples channelName/permittedVideoIndex
	 */
	private Map<String, Map<String, Integer>> mChildrenPermissions;
	
	public List<VideoChannel> getChannels() {
		return mChannels;
	}
	
	/**
	 * Builds one ChannelPermission for each permission entry of the child whose channel name
	 * resolves through getChannel, in the permission map's iteration order. Returns an empty list,
	 * never null, when permissions are unset, the child is unknown, or no name matches.
	 */
	public List<ChannelPermission> getChannelPermissionsForChild(String childId) {
		List<ChannelPermission> channelPermList = new ArrayList<ChannelPermission>();
		if (mChildrenPermissions != null) {
			Map<String, Integer> perms = mChildrenPermissions.get(childId);
			if (perms != null) {
				for (Map.Entry<String, Integer> entry : perms.entrySet()) {
					VideoChannel ch;
					String channelName = entry.getKey();
					ch = getChannel(channelName);
					if (ch != null) {
						channelPermList.add(
								new ChannelPermission(ch, entry.getValue().intValue()));
					} else {
						YLog.w(TAG,"getChannelPermissionsForChild(): can't find channel " +
								"detail info for channel " + entry.getKey());
					}
						
				}
			} else {
				YLog.w(TAG,"getChannelPermissionsForChild(): no channels permission " +
						"found for child " + childId);
			}
		} else {
			YLog.e(TAG, "getChannelPermissionsForChild():childrenPermissions is null!!");
		}
		return channelPermList;
	}
	
	public VideoChannelConfig() {
		mChannels = new ArrayList<VideoChannel>();
	}
	
	public void setChannels(List<VideoChannel> channels) {
		mChannels = channels;
	}
	
	public void addChannel(VideoChannel channel) {
		mChannels.add(channel);
	}
	
	/**
	 * Linear scan that returns the first channel whose name equals channelName, so with duplicate
	 * names the earliest added wins; a null or empty name, or no match, gives null.
	 */
	public VideoChannel getChannel(String channelName) {
		VideoChannel chan = null;
		if (!StringUtils.isEmpty(channelName)) {
			for (VideoChannel c : mChannels) {
				if (channelName.equals(c.getName())) {
					chan = c;
					break;
				}
			}
		}
		return chan;
	}
	
	public void setChildPermissions(Map<String, Map<String, Integer>> perms) {
		mChildrenPermissions = perms;
	}
	
	/**
	 * Serialises channels with the keys the parser expects (name, imageUrl, videos with sd/hd,
	 * title, id); child permissions are not written. Because channels is only put at the end, a
	 * JSONException anywhere yields the string {}.
	 */
	public String toJson() {
		JSONObject jSon = new JSONObject();
		try {
			JSONArray jChannels = new JSONArray();
			for (VideoChannel channel : mChannels) {
				JSONObject jChannel = new JSONObject();
				jChannel.put("name", channel.getName());
				jChannel.put("imageUrl", channel.getThumbnailUrl());
				JSONArray jVideos = new JSONArray();
				for(YogiVideo video : channel.getVideos()) {
					JSONObject jSD = new JSONObject();
					jSD.put("imageUrl", video.getLowResThumbnailUrl());
					jSD.put("url", video.getLowResStreamUrl());
					JSONObject jHD = new JSONObject();
					jHD.put("imageUrl", video.getNormalResThumbnailUrl());
					jHD.put("url", video.getNormalResStreamUrl());
					JSONObject jVideo = new JSONObject();
					jVideo.put("sd", jSD);
					jVideo.put("hd", jHD);
					jVideo.put("title", video.getTitle());
					jVideo.put("id", video.getId());
					jVideos.put(jVideo);
				}
				jChannel.put("videos", jVideos);
				jChannels.put(jChannel);
			}
			jSon.put("channels", jChannels);
		} catch (JSONException je) {
			YLog.e(TAG, "unable to generate Json string");
		}
		
		return jSon.toString();
	}
	
	/**
	 * Returns the stored index for the child and channel, or 0 when permissions are unset, the
	 * child has no entry, or the channel is not listed for that child.
	 */
	public int getPermittedVideosIndex(String childId, String channelName) {
		int index = 0;
		if (mChildrenPermissions != null) {
			Map<String, Integer> childPerms = mChildrenPermissions.get(childId);
			if (childPerms != null) {
				/* the key here is the channel name */
				Integer indexI = childPerms.get(channelName);
				if (indexI != null) {
					index = indexI.intValue();
				}
			} else {
				YLog.e(TAG, "childPerms is null");
			}
		} else {
			YLog.e(TAG, "getPermittedVideosIndex(): childrenPermissions is null, returning 0");
		}
		return index;
	}
	
	/**
	 * Raises an existing permitted index by one, e.g. 2 becomes 3; a channel without an entry is
	 * left untouched. Expects permissions to be set and to contain childId.
	 */
	public void addAllowedVideo(String channelName, String childId) {
		Map<String, Integer> perms = mChildrenPermissions.get(childId);
		Integer allowedIndex = perms.get(channelName);
		if (allowedIndex != null) {
			perms.put(channelName, allowedIndex + 1);
		}
	}
	
	
}
