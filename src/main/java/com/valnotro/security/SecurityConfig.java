package com.valnotro.security;

import android.content.Context;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.util.StringUtils;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The access info of this device on the platform: the OAuth access token and its secret (the
 * user access key) that the registration page hands to YogiJsHooks.setAuthInfo. Kept in the SDK's
 * storage beside the config file, and cached in memory.
 */
public class SecurityConfig {

	private static final String TAG = "SecurityConfig";
	private static final String ACCESS_INFO_FILENAME = "accessinfo";
	private static final String LINE_SEPARATOR = "\n";

	/**
	 * Created once; the context of the first call is the one kept.
	 */
	private static SecurityConfig instance = null;

	private YogiStorage mYogiStorage;
	private String mAccessToken = null;
	private String mUserAccessKey = null;
	private boolean mCacheLoaded = false;

	private SecurityConfig(Context ctx) throws StorageException, IOException {
		mYogiStorage = new YogiStorage(ctx);
		loadCache();
	}

	public static synchronized SecurityConfig getInstance(Context ctx) throws ApplicationException, StorageException, IOException {
		if (instance == null) {
			// A context is needed only for the first call; after that a null context is accepted.
			if (ctx == null) {
				throw new ApplicationException("no context to open the access info");
			}
			instance = new SecurityConfig(ctx);
		}
		return instance;
	}

	/**
	 * Reads the access info from storage into the cache; none stored leaves the cache empty.
	 */
	private void loadCache() throws StorageException, IOException {
		String token = null;
		String key = null;
		try {
			// The file holds the token on the first line and the key on the second.
			String content = mYogiStorage.readSmallTextFile(ACCESS_INFO_FILENAME).mFileContent;
			String[] lines = content.split(LINE_SEPARATOR);
			// Anything other than exactly two lines leaves both values null. split drops trailing
			// empty strings, so "t\nk\n" still gives two lines, while "t\n" gives one and leaves
			// both null.
			if (lines.length == 2) {
				token = lines[0].trim();
				key = lines[1].trim();
			}
		} catch (FileNotFoundException e) {
			YLog.d(TAG, "no access info stored");
		}
		// The fields are assigned only after a successful read, so a failed read keeps the old
		// values and leaves mCacheLoaded unchanged.
		mAccessToken = token;
		mUserAccessKey = key;
		mCacheLoaded = true;
	}

	public synchronized void setAccessInfo(String accessToken, String userAccessKey) throws StorageException, IOException {
		// Storage is written first, so the cache only changes once the write has succeeded.
		mYogiStorage.writeString(ACCESS_INFO_FILENAME, accessToken + LINE_SEPARATOR + userAccessKey);
		mAccessToken = accessToken;
		mUserAccessKey = userAccessKey;
		mCacheLoaded = true;
	}

	/**
	 * @return true when an access token and its key are known; reloads them first after clearCache
	 */
	public synchronized boolean hasAccessInfo() {
		// A reload happens only after clearCache. A failed reload is logged, and mCacheLoaded
		// stays false so the next call tries again.
		if (!mCacheLoaded) {
			try {
				loadCache();
			} catch (Exception e) {
				YLog.e(TAG, "unable to read access info", e);
			}
		}
		// Both the token and the key must be non-empty.
		return !StringUtils.isEmpty(mAccessToken) && !StringUtils.isEmpty(mUserAccessKey);
	}

	/**
	 * Reloads the access info from storage.
	 * @return true when what is stored differs from what was cached
	 */
	public synchronized boolean refreshCache() throws StorageException, IOException {
		String oldToken = mAccessToken;
		String oldKey = mUserAccessKey;
		loadCache();
		// A change in either value counts, including a change between null and non-null.
		return !same(oldToken, mAccessToken) || !same(oldKey, mUserAccessKey);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Forgets the cached access info; the next use reads it from storage again.
	 */
	public synchronized void clearCache() {
		mAccessToken = null;
		mUserAccessKey = null;
		mCacheLoaded = false;
	}

	public synchronized void deleteAccessInfo() {
		mYogiStorage.deleteFile(ACCESS_INFO_FILENAME);
		mAccessToken = null;
		mUserAccessKey = null;
		// Marked as loaded so the next use does not read storage again.
		mCacheLoaded = true;
	}

	public synchronized String getAccessToken() {
		// Called for its reload side effect, so the token is fresh after clearCache.
		hasAccessInfo();
		return mAccessToken;
	}

	public synchronized String getUserAccessKey() {
		hasAccessInfo();
		return mUserAccessKey;
	}
}
