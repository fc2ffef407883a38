/*
 * Keeps one process-wide, lazily created cache of the video channel config, fetched through
 * VideoDAOHttpImpl and refreshed at most once per expiry period. The first call does a full fetch;
 * calls after expiry send the stored config hash so the server can answer not-modified, in which
 * case the old config is kept but the expiry clock restarts. After each new config the channel
 * thumbnails are preloaded into the image cache. The public loading flags are raised only while a
 * fetch runs and are cleared in finally blocks, even when it fails.
 */
package com.valnotro.video;

import android.content.Context;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.ImageCacheManager;
import com.valnotro.util.YLog;

import java.util.Date;

import org.apache.http.conn.ConnectTimeoutException;

public class VideoConfigManager {

	private static final String TAG = "VideoConfigManager";
	//cache timeout is 4 hours
	private static final long CACHE_EXPIRATION = 1000* 60 * 60 * 4; 
	/**
	 * Created on the first getInstance call; the first caller's application context is used and
	 * contexts passed later are ignored.
	 */
	private static VideoConfigManager instance;
	
	private Context mAppCtx = null;
	private VideoDAOHttpImpl mDao;
	private VideoChannelConfig mChannelConfig = null;
	/**
	 * Time in ms of the last fetch that returned a new config or a not-modified answer; compared
	 * only while mChannelConfig is non-null.
	 */
	private long cachedSince = 0;
	/**
	 * Etag returned with the current config, sent back as If-None-Match on refreshes.
	 */
	private String mConfigHash = null;
	private ImageCacheManager mImageCacheManager = null;
	
	public boolean mIsLoadingInitialConfig = false;
	public boolean mIsLoadingConfig = false;
	
	private VideoConfigManager(Context context) throws ApplicationException {
		mAppCtx = context.getApplicationContext();
		mDao = new VideoDAOHttpImpl(context.getApplicationContext());
		mImageCacheManager = ImageCacheManager.getInstance(context);
	}
	
	public synchronized static VideoConfigManager getInstance(Context context) throws ApplicationException {
		if (instance == null) {
			instance = new VideoConfigManager(context);
		}
		return instance;
	}
	
	
	public synchronized VideoChannelConfig getVideoChannelConfig(Context context) throws ConnectTimeoutException, 
		ApplicationException, StorageException, SystemException, NetworkUnavailableException, AuthorizationException 
	{
		long now = new Date().getTime();
		Object[] configInfo;
		if (mChannelConfig == null)
		{
			mIsLoadingInitialConfig = true;
			mIsLoadingConfig = true;
			try {
				// No hash is passed here, so the request carries no earlier Etag to match.
				configInfo = mDao.getVideoChannelConfig(mAppCtx, null);
				mChannelConfig = (VideoChannelConfig) configInfo[0];
				mConfigHash = (String) configInfo[1];
				loadChannelThumbnails();
				cachedSince = now;
			} finally {
				mIsLoadingInitialConfig = false;
				mIsLoadingConfig = false;
			}
		}
		else if (now - cachedSince > CACHE_EXPIRATION)
		{
			YLog.d(TAG, "video config cache has expired, get new config");
			mIsLoadingConfig = true;
			try {
				configInfo = mDao.getVideoChannelConfig(mAppCtx, mConfigHash);
				// A null first element means the server answered 304, so the cached config and
				// hash are kept.
				if (configInfo[0] != null) {
					mChannelConfig = (VideoChannelConfig) configInfo[0];
					mConfigHash = (String) configInfo[1];
					loadChannelThumbnails();
				}
				// Set even when nothing changed, so the next check waits another full period.
				cachedSince = now;
			} finally {
				mIsLoadingConfig = false;
			}
		}
		return mChannelConfig;
	}
	
	public VideoChannelConfig getCachedVideoChannelConfig() {
		return mChannelConfig;
	}
	
	/**
	 * Sends the next getVideoChannelConfig down the full initial fetch path; the stored hash is
	 * left as is but that path does not use it.
	 */
	public void clearCachedVideoChannelConfig() {
		mChannelConfig = null;
	}
	
	/**
	 * Fetches each channel thumbnail through the image cache; failures are logged per channel so
	 * one bad URL does not stop the rest.
	 */
	private void loadChannelThumbnails() {
		if (mChannelConfig != null)
		{
			for (VideoChannel c : mChannelConfig.getChannels()) {
				String cImageUrl = c.getThumbnailUrl();
				try {
					mImageCacheManager.getImage(cImageUrl);
				} catch (SystemException e) {
					YLog.e(TAG,"system error", e);
				} catch (StorageException e) {
					YLog.e(TAG,"storage error", e);
				}
			}
		}
	}
	
	/**
	 * Preloads low-res thumbnails, or normal-res ones when bigSize is true, for the named channel.
	 * SystemException is logged per video, while StorageException ends the loop and reaches the
	 * caller. Expects a loaded config that contains that channel.
	 */
	public void loadVideosThumbnails(String channelName, boolean bigSize) throws StorageException {
		VideoChannel channel = mChannelConfig.getChannel(channelName);
		for (YogiVideo v : channel.getVideos()) {
			try {
				if (!bigSize) {
					mImageCacheManager.getImage(v.getLowResThumbnailUrl());
				} else {
					mImageCacheManager.getImage(v.getNormalResThumbnailUrl());
				}
			} catch (SystemException e) {
				YLog.e(TAG, "error loading video thumbnail for " + v.getTitle());
			}
		}
	}
	
}
