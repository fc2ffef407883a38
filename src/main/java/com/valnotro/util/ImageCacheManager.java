package com.valnotro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class responsible for retrieving an image. It will first look in the cache
 * using the image hash for a cache key, if absent, proceed to look on the SD
 * card, finally, if all else fails, it will retrieve using HTTP. Images
 * retrieved from the network are stored on disk as PNG. Images that are
 * 100kb or bigger are not put in the in memory cache.
 * 
 */
public class ImageCacheManager {

	/**
	 * Process-wide singleton; created with the application context so no activity is retained.
	 */
	private static ImageCacheManager instance = null;
	private YogiStorage mYogiStorage = null;
	private String mUserAgent = null;
	public final static String TAG = "ImageCacheManager";
	private ImageCache mCache = null;
	public static int CONNECTION_TIMEOUT = 3000;
	public static int SOCKET_TIMEOUT = 3000;
	public static String CACHE_FOLDER = "images";
	/**
	 * In-memory entries expire after one hour (3,600,000 ms).
	 */
	private final static long MEM_CACHE_ITEM_EXPIRATION = 3600000L;
	/**
	 * Disk copies are used for 12 hours (43,200,000 ms) after last modification.
	 */
	private final static long DISK_CACHE_EXPIRATION = 43200000L;
	private final static int CACHE_ENTRIES_CAPACITY = 40;
	/**
	 * 100 KB limit on decoded bitmap bytes, not on the file size.
	 */
	private final static int MAX_CACHED_ITEM_SIZE = 100 * 1024;
	private ImageCacheManager(Context ctx) {
		mYogiStorage = new YogiStorage(ctx.getApplicationContext(), CACHE_FOLDER);
		mUserAgent = WebUtils.getUserAgent(ctx);
		mCache = new ImageCache(CACHE_ENTRIES_CAPACITY);
	}

	/**
	 * initialize the singleton instance
	 * 
	 * @param ctx
	 *            use application context if available
	 * @return the singleton instance
	 */
	public static synchronized ImageCacheManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new ImageCacheManager(ctx);
		}
		return instance;
	}

	/**
	 * Get an image either from the in memory cache, disk or network
	 * 
	 * @param url
	 *            url of image if not found on cache or disk
	 * @return the image
	 */
	public Bitmap getImage(String url) throws SystemException, StorageException {
		Bitmap bm;
		// The MD5 hex of the url serves both as memory key and as disk filename.
		String key = calculateCacheKey(url);
		bm = mCache.get(key);
		if (bm == null) {
			// first try to find file on sdcard, then a valid image
			bm = getImageFromDisk(key);
			if (bm == null) {
				YLog.d(TAG, "no valid image on disk, getting from url: " + url);
				bm = getImageFromNetwork(url, key);
			} else {
				YLog.d(TAG, "got image from disk");
			}
			// only add images smaller than 100kb to the memory cache
			int bmSize = bm.getRowBytes()*bm.getHeight();
			if (bmSize < ImageCacheManager.MAX_CACHED_ITEM_SIZE) {
				// add it to the cache
				mCache.put(key, bm);
				YLog.d(TAG, "adding bitmap to cache, key=" + key);
			} else {
				YLog.d(TAG, "bitmap size too big, not putting it in memory cache, key=" + key);
			}
		} else {
			YLog.d(TAG, "found bitmap in the cache:" + url + ", key=" + key);
		}
		return bm;
	}

	/**
	 * Download the image and store it on disk as PNG
	 * 
	 * @param url
	 * @param localCacheFilename
	 * @return the decoded image
	 * @throws SystemException
	 * @throws StorageException
	 */
	private Bitmap getImageFromNetwork(String url, String localCacheFilename) throws SystemException, StorageException {
		Bitmap bm = null;
		YLog.d(TAG, "getting image from network at url:"+url);

		HttpClient client = getHttpClient();

		try {
			HttpGet httpGet = new HttpGet(url);
			// Sends the app's user agent instead of the HTTP client default.
			httpGet.addHeader("User-Agent", mUserAgent);

			// Execute HTTP Get Request
			HttpResponse resp = client.execute(httpGet);
			final HttpEntity entity = resp.getEntity();
			if (entity == null) {
				YLog.e(TAG, "didn't find image in http response");
				throw new SystemException("this url doesn't link to an image");
			}
			final InputStream respStream = entity.getContent();
			bm = BitmapFactory.decodeStream(respStream);

			if (bm == null) {
				throw new SystemException("unable to decode image");
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Re-encoded as PNG whatever the source format, so disk reads always decode PNG.
			bm.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, bos);
			byte[] content = bos.toByteArray();

			// store the encoded image on disk
			mYogiStorage.writeContent(localCacheFilename, content);

		} catch (IOException e) {
			throw new SystemException(e);
		} catch (IllegalStateException e) {
			throw new SystemException(e);
		} finally {
			// Each request uses a fresh client, so its connections are closed here on every path.
			client.getConnectionManager().shutdown();
		}
		return bm;
	}

	/**
	 * Encodes url to md5 hex
	 * 
	 * @param url
	 * @return
	 */
	private String calculateCacheKey(String url) {
		MessageDigest messageDigest;
		String key = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			// Uses the platform default charset for the url bytes.
			messageDigest.update(url.getBytes());
			byte[] digest = messageDigest.digest();
			key = new String(Hex.encodeHex(digest));
		} catch (NoSuchAlgorithmException e) {
			YLog.e(TAG, "md5 encoding not found");
		}
		return key;
	}

	private Bitmap getImageFromDisk(String filename) {
		Bitmap bm = null;
		long currentTime = new Date().getTime();
		long fileTimeStamp = mYogiStorage.getLastModified(filename);
		// A timestamp of 0 is treated as no file.
		if (fileTimeStamp == 0) {
			YLog.d(TAG, "no image found on disk:" + filename);
		} else if (currentTime < fileTimeStamp + DISK_CACHE_EXPIRATION) {
			bm = BitmapFactory.decodeFile(mYogiStorage.getFullPath(filename));
		} else
			YLog.d(TAG, "file found but too old");
		return bm;
	}

	/*
	 * Get an http client preconfigured with the timeout value defined in the
	 * instance.
	 */
	private HttpClient getHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				ImageCacheManager.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters,
				ImageCacheManager.SOCKET_TIMEOUT);
		return new DefaultHttpClient(httpParameters);
	}

	/*
	 * mCache item structure, includes added timestamp so we can clear expired
	 * entries
	 */
	private static class CacheItem {

		public Bitmap mBitmap;
		public long mAddedTime;

	}

	/**
	 * Cache object which automatically removes the least recently accessed
	 * objects when capacity is reached.
	 */
	private static class ImageCache extends LinkedHashMap<String, CacheItem> {

		private static final long serialVersionUID = 1L;
		private int mMaxEntries=CACHE_ENTRIES_CAPACITY;
		public ImageCache(int maxEntries) {
			// Access-ordered map sized one over the cap, so the eldest entry is the least recently
			// read.
			super(maxEntries + 1, .75f, true);
			mMaxEntries=maxEntries;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Drops the least recently used entry once a put takes the size past the limit.
			if (super.size() > mMaxEntries) {
				YLog.e(TAG, "removing entry:" + eldest.getKey());
			}
			return super.size() > mMaxEntries;
		}
		
		public Bitmap get(String key) {
			Bitmap bm = null;
			CacheItem item = super.get(key);
			if (item!=null)  {
				long currentTime = new Date().getTime();
				// Expired entries are removed on read, and a miss is returned.
				if (currentTime < item.mAddedTime + MEM_CACHE_ITEM_EXPIRATION) {
					bm = item.mBitmap;
				} else {
					super.remove(key);
				}
			}
			return bm;
		}

		public void put(String key, Bitmap value) {
			CacheItem item = new CacheItem();
			item.mAddedTime = new Date().getTime();
			item.mBitmap = value;
			super.put(key, item);
		}
		

	}

}
