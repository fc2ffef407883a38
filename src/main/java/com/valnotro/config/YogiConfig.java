package com.valnotro.config;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.valnotro.event.EventService;
import com.valnotro.event.ScoreManager;
import com.valnotro.event.ValnoTro;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.security.SecurityConfig;
import com.valnotro.security.SecurityUtils;
import com.valnotro.util.Constants;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.StringUtils;
import com.valnotro.util.WebUtils;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiStorage;
import com.valnotro.video.VideoConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class verifies that there is an existing configuration stored locally for an application. 
 * If none is found it retrieves it from YogiServer. Otherwise, it will load it from the file system.
 *
 */
public class YogiConfig   {


	/**
	 * This reads CONFIG_HASH_DELIMITER, which is declared below; because that field is a
	 * compile-time constant, the value is already 3 here rather than null.
	 */
	private final static int CONFIG_HASH_DELIMITER_LENGTH = YogiConfig.CONFIG_HASH_DELIMITER.length();
	
	private static final String CONFIG_HASH_DELIMITER = "|||";

	private static String TAG = "YogiConfig";

	/**
	 * Connection timeout preference variable.
	 */
	public static int CONNECTION_TIMEOUT = 3000;

	/**
	 * Socket timeout preference variable.
	 */
	public static int SOCKET_TIMEOUT = 7000;
	
	private static final String ETAG_HEADER_NAME = "ETag";

	private static final String GETCONFIG_WS_VERSION = "1.0";
	
	/**
	 * Context: используется для доступа к системным сервисам.
	 */
	private Context mContext;

	/**
	 * YogiStorage: for storing all the files for this application.
	 */
	private YogiStorage mYogiStorage;

	/**
	 * String used to make the HTTP-GET connection to the ValnoTro server.
	 */
	private String mConfigURL;

	/**
	 * String that simulates the user agent sent by the browser. 
	 */
	private String mUserAgent;

	/**
	 * File name
	 */
	private String mConfigFilename;

	/**
	 * Singleton.
	 */
	private static YogiConfig instance;



	/** 
	 * Latest etag
	 * Etag es el valor que identifica un config. Cada vez que hay un cambio
	 * en la configuracion este valor cambia.
	 * Este valor es usado por la llamada HTTP GET para verificar hubo modificaciones
	 * en el servidor.
	 */
	private String mLocalConfigHash = null;

	private String mAppId = null;
	
	/**
	 * Lista de los hijos.
	 */
	private List<YogiChild> mChildren = new ArrayList<YogiChild>();
	
	private long mConfigLastRefreshedTime = 0L;


	/**
	 * Builds the signed request URL and then loads any config already on disk, so the children
	 * list can be used before any network call.
	 */
	private YogiConfig(Context context) throws StorageException, ApplicationException{
		mContext = context.getApplicationContext();

		String deviceID = ValnoTro.getInstance(context).getDeviceId();
		// The device id is both a URL parameter and the config file name prefix, so the instance
		// cannot be built without it.
		if (StringUtils.isEmpty(deviceID)){
			throw new ApplicationException("unable to get a device id");
		}
		ValnoTro valnoTro = ValnoTro.getInstance(context);
		String appName = valnoTro.getAppName();
		mAppId = valnoTro.getPackageName();

		try {
			mConfigURL = SDKConfig.getWSServerUrl() + "/developer_access/getconfig.php?" 
				+ "name_dev=" + URLEncoder.encode(deviceID, "UTF8")
				+ "&appname=" + URLEncoder.encode(appName, "UTF8")
				+ "&app_id=" + URLEncoder.encode(mAppId, "UTF8")
				+ "&" + Constants.URL_PARAM_WS_VERSION + "=" + URLEncoder.encode(GETCONFIG_WS_VERSION, "UTF8");
			mConfigURL = WebUtils.addExtraInfo(mContext, mConfigURL);
		} catch (IOException e) {
			YLog.e(TAG, "error with config URL", e);
			throw new ApplicationException(e);
		}

		mYogiStorage = new YogiStorage(context);

		// Each device id gets its own config file, for example "abc_config".
		mConfigFilename = deviceID + "_config";


		// getUserAgent needs a Looper on the calling thread; a temporary one is prepared on
		// background threads and then quit again.
		if (Looper.myLooper() == null){
			Looper.prepare();
			mUserAgent = WebUtils.getUserAgent(context);
			Looper.myLooper().quit();
		} else {
			mUserAgent = WebUtils.getUserAgent(context);
		}

		try {
			loadLocalConfig();
		} catch (SystemException e) {
			YLog.e(TAG, "can't load local config file", e);
		} catch (IOException e) {
			YLog.e(TAG, "IO error reading config file", e);
		}
	}

	private YogiConfig(){ }

	/**
	 * In order to obtain an instance of YogiConfig, we will use this function.
	 * @param context Context that we are going to use.
	 * @return instance The instance of this singleton object.
	 * @throws StorageException  problem writing configuration to file system.
	 * @throws ApplicationException if unable to build object
	 */
	public static synchronized YogiConfig getInstance(Context context) throws StorageException, ApplicationException{
		// Synchronized, so calls from two threads at once build one instance.
		if (instance == null){
			instance = new YogiConfig(context);
		}
		return instance;
	}

	/** 
	 * is my configuration empty?
	 */
	public boolean isEmpty(){
		return (mChildren == null || mChildren.isEmpty());
	}


	/**
	 * Reloads the configuration from local storage.
	 * @throws StorageException
	 * @throws SystemException
	 */
	public void refreshFromLocalConfig() throws StorageException, SystemException{
		try {
			loadLocalConfig();
		} catch (IOException e) {
			throw new SystemException(e);
		}
	}
	
	/**
	 * This operation attempts to load the local configuration in a file stored in a file within our data directory.
	 * @throws StorageException
	 * @throws IOException
	 */
	private void loadLocalConfig() throws StorageException, IOException, SystemException{
		String [] confInfo = null;
		YogiStorage.FileInfo cFileInfo = null;

		// Parse config file
		try {
			cFileInfo = mYogiStorage.readSmallTextFile(mConfigFilename);
			String configFileContent = cFileInfo.mFileContent;
			confInfo = extractConfigInfo(configFileContent);
		}	catch(FileNotFoundException e){
			YLog.d(TAG, "local config not found on device");
		} 

		// confInfo stays null when no file was found, so the in-memory state is reset to empty
		// below.
		if (confInfo != null){ // we managed to load some type of config
			mConfigLastRefreshedTime = cFileInfo.mLastModified;
			mChildren = parseConfig(confInfo[1]);
			mLocalConfigHash = confInfo[0];

			// false: images are read from local files only and are never downloaded here.
			loadImages(false);
		} else { // in case this is a problem, we reset our configuration and hash introducing empty values
			mChildren.clear();
			mLocalConfigHash = null; 
			mConfigLastRefreshedTime = 0L;
		}
	}
	
	
	/**
	 * Retrieves the config info of what is supposed to be on the local device
	 * @param configFileContent content of the local config file
	 * @return an array holding the hash and the config
	 * @throws SystemException
	 */
	private String [] extractConfigInfo(String configFileContent) throws SystemException{
		// The file format is hash|||json; only the first delimiter counts, so the JSON part may
		// itself contain "|||".
		int endHashPos = configFileContent.indexOf(CONFIG_HASH_DELIMITER);
		if (endHashPos == -1 ){
			throw new SystemException("unable to parse hash from local config file");
		}

		String hash = configFileContent.substring(0, endHashPos);
		// For "h1|||{...}", endHashPos is 2 and the config starts at index 5.
		String config = configFileContent.substring(endHashPos + CONFIG_HASH_DELIMITER_LENGTH);

		// An empty hash or empty body is treated as corrupt, the same as a file with no delimiter.
		if (StringUtils.isEmpty(hash) || StringUtils.isEmpty(config)){
			throw new SystemException("unable to parse config file on disk");			
		}

		return new String []{hash,config};
	}
	
	
	/**
	 * Executes the HTTP GET to the configuration URL and updates the device with the received configuration. This includes the configuration
	 * file and the images associated to each individual. 
	 * ATTENTION: This function can be run only implicitly from within a separate thread. If executed in the UI thread, it will block the
	 * user interface
	 * @throws ConnectTimeoutException
	 * @throws NetworkUnavailableException
	 * @throws ApplicationException
	 * @throws StorageException
	 * @throws SystemException
	 * @return true if the server configuration was different and we replaced the one on disk, false otherwise
	 */
	public boolean refreshConfig() throws ConnectTimeoutException, NetworkUnavailableException, SystemException, StorageException, ApplicationException {
		
		boolean hasRefreshedConfig = false;
		List<YogiChild> sChildren = null;
		YLog.d(TAG, "refreshing config");
		// This check fails fast before any request is built; getRemoteConfig repeats it.
		if (!NetworkUtils.isOnline(mContext)){
			throw new NetworkUnavailableException();
		}
		try {
			String [] configInfo = getRemoteConfig(mContext, mConfigURL, mLocalConfigHash);
			if (configInfo == null){ // identical local config version to server so nothing to do
				YLog.d(TAG, "config from server is identical to local config");
				// images that could not be had before are fetched now
				loadImages(true);
			}else {
				String serverConfigString = configInfo[0];
				// Note the order in the returned array: body first, then hash.
				String serverConfigHash = configInfo[1];
	
				// if we haven't stored any config, or hash changed
				// time to update local config.
				if (serverConfigString != null){
					try {
						YLog.d(TAG, "server config is different from local, replacing local with server version");
						sChildren = parseConfig(serverConfigString);
						
						// The file is written before the in-memory fields change, so a failed
						// write leaves the old state in memory.
						String configFileContent = constructLocalConfigFile(serverConfigString, serverConfigHash);

						mYogiStorage.writeContent(mConfigFilename, configFileContent.getBytes());
						mConfigLastRefreshedTime = new Date().getTime();
						mLocalConfigHash = serverConfigHash;
						mChildren = sChildren;
						hasRefreshedConfig = true;
	
						// Images are loaded after the new config is stored; one that can't be
						// had is fetched on a later refresh.
						loadImages(true);
					} catch (IOException e) {
						YLog.e(TAG, "unable to write to config file:" + e.getStackTrace());
						throw new SystemException(e);
					}
				}
			}
		} catch (IOException ioe){
			throw new SystemException(ioe);
		} catch (AuthorizationException e) {
			YLog.e(TAG, "authorization error");
			// This may delete the config and access info and restart EventService, so a 401-style
			// error can clear local state.
			try {
				handleAuthorizationError();
			} catch (IOException e1) {
				throw new SystemException(e1);
			}
		}
		return hasRefreshedConfig;
	}
	
	/**
	 * This function will be called when an AuthorizationException is thrown from the server meaning that we might have
	 * the wrong access information deposited in our system. 
	 */
	private void handleAuthorizationError() throws StorageException, ApplicationException, IOException{
		SecurityConfig secConfig = SecurityConfig.getInstance(mContext);
		boolean hasAccessCacheChanged = secConfig.refreshCache();
		// false means refreshing from local storage gave nothing new, so both config and access
		// info are wiped so they can be fetched again.
		if (hasAccessCacheChanged == false){ // if we have a cache miss, we  try and delete both the access information and the configuration and fetch both from scratch
			YLog.d(TAG, "access info cache has not changed after refresh from local");
			if (secConfig.hasAccessInfo() == false){
				deleteConfig();
			} else {
				deleteConfig();
				secConfig.deleteAccessInfo();
				Intent serviceIntent = new Intent(EventService.REFRESHED_ACCESS_INFO_ACTION);
				serviceIntent.setClass(mContext, EventService.class);
				mContext.startService(serviceIntent);
				ScoreManager.getInstance(mContext).removeIdentifiedPlayersScores();
				try {
					refreshFromLocalConfig();
				} catch (SystemException e){
					YLog.e(TAG, "unable to refresh config cache from local");
				}
			} 
		} else { // notify the event service that the access information was refreshed
			// The cache changed, but if the access info is now gone, only the in-memory config is
			// cleared; the file on disk stays.
			if (secConfig.hasAccessInfo() == false){ // second chance. If access info has been cleared then remove config
				YLog.d(TAG, "access info got deleted, clearing config");
				mChildren.clear();
				mLocalConfigHash = null; 
				mConfigLastRefreshedTime = 0L;
				ScoreManager.getInstance(mContext).removeIdentifiedPlayersScores();
			}
			Intent serviceIntent = new Intent(EventService.REFRESHED_ACCESS_INFO_ACTION);
			serviceIntent.setClass(mContext, EventService.class);
			mContext.startService(serviceIntent);
		}
	}
	
	/**
	 * This operation creates a string that we will write to a file containing information about the local configuration we have on disk.
	 * IMPLEMENTATION NOTES 
	 * The String must follow this format config_hash|||config_content
	 * @param serverConfigString the config content
	 * @param serverConfigHash the config hash
	 * @return the content of the local config file
	 */
	private String constructLocalConfigFile(String serverConfigString, String serverConfigHash){
		// Must match the format parsed by extractConfigInfo.
		return serverConfigHash + CONFIG_HASH_DELIMITER + serverConfigString;
	}

	/**
	 * List of children
	 * @return Список с детьми.
	 */
	public List<YogiChild> getChildren(){
		// Returns the live list; callers see later clears and replacements.
		return mChildren;
	}
	
	public long getConfigLastRefreshedTime(){
		return mConfigLastRefreshedTime;
	}

	/**
	 * Deletes the configuration on disk and in memory, and clears the cached video channel config.
	 */
	public void deleteConfig() throws ApplicationException{
		YLog.d(TAG, "deleting local config");
		mYogiStorage.deleteFile(mConfigFilename);
		mChildren.clear();
		mLocalConfigHash = null;
		mConfigLastRefreshedTime = 0L;
		VideoConfigManager.getInstance(mContext).clearCachedVideoChannelConfig();
	}

	/**
	 * Parses the contents of a config file. This method throws a SystemException if it finds problems loading itself.
	 * @param  configFileContent holds the config we wish to parse in a JSON object
	 * @throws SystemException if there is a problem parsing the config file
	 */
	private List<YogiChild> parseConfig(String configFileContent) throws SystemException{
		YLog.d(TAG, "parsing local config file:\n" + configFileContent);
		List<YogiChild> childrenList = new ArrayList<YogiChild>();
		String image_url;
		String name_chd;
		int age;
		int child_id;
		try {
			JSONObject jConfig = new JSONObject(configFileContent);
			JSONArray children = jConfig.getJSONArray("children");

			// Children missing any of the four required fields cause a JSONException, which
			// rejects the whole config.
			if (children.length() != 0) {
				for (int i=0; i < children.length(); i++){
					JSONObject child= children.getJSONObject(i);
					child_id = child.getInt("child_id");
					image_url = child.getString("image_url");
					name_chd = child.getString("name_chd");
					age = child.getInt("age");
					
					YogiChild yChild = new YogiChild(child_id, age, image_url, name_chd, null);

					// Scores
					JSONObject allscores = child.optJSONObject("scores");
					if (allscores != null){
						// Only scores stored under this app's package name are kept; scores for
						// other apps are ignored.
						JSONArray scores = allscores.optJSONArray(mAppId);
						if (scores != null){
							for (int j=0; j < scores.length(); j++){
								JSONObject levelScore = scores.getJSONObject(j);
								int level = levelScore.getInt("level");
								int max_success = levelScore.getInt("max_success");
								int max_completion = levelScore.getInt("max_completion");
								yChild.addScore(level, max_completion, max_success);
							}
						}
					}
					childrenList.add(yChild);
				}	
			}
			return childrenList;
		} catch (JSONException je) {
			throw new SystemException(je);
		}
	}
	
	
	/**
	 * Loads the image of each child, downloading it if needed.
	 * @param remote was this a downloaded configuration or not?
	 * @throws StorageException problems reading from local filesystem
	 * @throws SystemException problem downloading an image or opening an image
	 */
	private void loadImages(boolean remote) throws StorageException, SystemException{
		
		for (YogiChild c : mChildren) {
			String imageUrl = c.mImageUrl;
			try {
				c.mBitmap = getBitmap(imageUrl, remote);
			} catch (SystemException e) {
				// the other children's images still load
				YLog.e(TAG, "unable to load child image " + imageUrl, e);
			}
		}

		// remove old images for kids we don't have anymore
		if (remote){
			deleteOldChildImages();
		}
	}

	/**
	 * Fetches the bitmap from the server if needed
	 * @param imageURL its url
	 * @param remote do we want to fetch it remotely?
	 * @return the bitmap or null if we can't or shouldn't fetch it
	 * @throws StorageException
	 * @throws SystemException
	 */
	private Bitmap getBitmap(String imageURL, boolean remote)
	throws StorageException, SystemException {

		Bitmap bitmap = null;
		// some basic precondition checking
		if (StringUtils.isEmpty(imageURL)){
			YLog.w(TAG, "child image url is empty");
		}else {
			String localImageFilename = getLocalImageFileName(imageURL);
			byte [] content = null;

			// if file not onDisk go grab image from remote server
			if (mYogiStorage.fileExists(localImageFilename) == false){
				if (remote) {
					HttpClient client = getHttpClient();
					try {
						HttpGet httpGet = new HttpGet(imageURL);
						httpGet.addHeader("User-Agent", mUserAgent);
	
						HttpResponse resp = client.execute(httpGet); 
						HttpEntity entity = resp.getEntity();
						if (entity == null){
							YLog.e(TAG, "didn't find image in http response");
							throw new SystemException("this url doesn't link to an image");
						}
						InputStream respStream = entity.getContent();
						bitmap = BitmapFactory.decodeStream(respStream);
	
						if (bitmap != null){
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// PNG is lossless, so the quality value 0 is ignored.
							bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
							content = bos.toByteArray();
	
							// write file to local storage
							mYogiStorage.writeContent(localImageFilename, content);
						} else {
							throw new SystemException("unable to decode image");
						}
					}catch (IOException e) {
						throw new SystemException(e);
					} catch (IllegalStateException e) {
						throw new SystemException(e);
					} finally {
						client.getConnectionManager().shutdown();
					}
				}
			} else {
				content = mYogiStorage.readBinaryContent(localImageFilename);
			}


			if (content != null) {
				// Even a freshly downloaded image is decoded again from the saved PNG bytes.
				bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
			} else {
				bitmap = null;
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Executes a remote call to the config URL using the last known etag value.
	 * @param url_string the config URL
	 * @param configHash  the ID of the current configuration
	 * @return the config info in an array for runtime parsing, or null if the server config is unchanged.
	 * @throws ConnectTimeoutException
	 * @throws NetworkUnavailableException
	 * @throws ApplicationException
	 * @throws AuthorizationException
	 * @throws StorageException
	 * @throws SystemException
	 */
	private String [] getRemoteConfig(Context context, String url_string, String configHash) 
	throws NetworkUnavailableException, ApplicationException, AuthorizationException, StorageException, SystemException, ConnectTimeoutException {

		String response = null;
		String [] confInfo = null;

		if (!NetworkUtils.isOnline(context)){
			throw new NetworkUnavailableException();
		}
		
		HttpClient client = getHttpClient();

		OAuthConsumer consumer;
		try {
			consumer = SecurityUtils.getOAuthConsumer(context);
		} catch (IOException e) {
			throw new SystemException(e);
		}

		HttpGet httpGet = new HttpGet(url_string);
		httpGet.addHeader("User-Agent", mUserAgent);
		// The stored hash is sent as the ETag; it is null on first run.
		httpGet.addHeader("If-None-Match", configHash);

		try {
			// A request that can't be signed is not sent.
			consumer.sign(httpGet);
		} catch (Exception e) {
			YLog.e(TAG, "error signing request", e);
			throw new SystemException(e);
		} 
		try {
			YLog.d(TAG, url_string);

			HttpResponse resp = client.execute(httpGet);

			int responseCode = resp.getStatusLine().getStatusCode();

			HttpEntity respEntity = resp.getEntity();
			if (respEntity != null){
				response = EntityUtils.toString(respEntity);
			}

			switch (responseCode){
			case HttpStatus.SC_OK:
				Header etagHeader = resp.getFirstHeader(ETAG_HEADER_NAME);
				if (etagHeader == null){
					YLog.e(TAG, "getConfig: missing etag in server response"); 
					// A 200 without an ETag is rejected, because with no hash the next request
					// could not ask for a 304.
					throw new SystemException("missing etag in server response");
				}

				String serverConfigHash = etagHeader.getValue();
				YLog.d(TAG, "server configHash=" + serverConfigHash);

				confInfo = new String[]{response, serverConfigHash}; // array for runtime parsing.
				break;

			// 304 leaves confInfo null, which the caller reads as "unchanged".
			case HttpStatus.SC_NOT_MODIFIED:
				etagHeader = resp.getFirstHeader(ETAG_HEADER_NAME);

				if (etagHeader != null){
					serverConfigHash = etagHeader.getValue();
					YLog.d(TAG, "http 304, server configHash=" + serverConfigHash);
				}

				break;

			default: // service side error at this point
				YLog.e(TAG, "server error:httpCode=" + responseCode + " responseContent=" + response);
				ServerErrorException sEx = ServerErrorException.parseError(TAG, responseCode, response);

				int errorCode = sEx.getErrorCode();

				switch (errorCode){
				// These server error codes mean the access info was rejected, and the caller
				// handles them by refreshing credentials.
				case 102: 
				case 300: 
					throw new AuthorizationException();
				default:
					throw new SystemException(sEx);
				}
			}			

		} catch (ConnectTimeoutException e) {
			YLog.e(TAG, "Connection timeout", e);
			throw e;
		} catch (NoHttpResponseException e) {
			YLog.e(TAG, "no response", e);
			throw new SystemException(e);
		} catch (ParseException e) {
			YLog.e(TAG, "Error parsing response", e);
			throw new SystemException(e);
		} catch (SocketTimeoutException e) {
			// A read timeout is reported the same way as a connect timeout.
			throw new ConnectTimeoutException(e.getMessage());
		} catch (IOException e){
			YLog.e(TAG, "I/O error",e);
			throw new SystemException(e);
		} finally {
			// A new client is created per request, so it is always shut down here.
			client.getConnectionManager().shutdown();
		}

		return confInfo;
	}

	/**
	 * Local name we should use to store the image locally for each child.
	 * @param imageURL talks about the image url to translate to a local image filename.
	 * @return the storage filename for this image
	 */
	private String getLocalImageFileName(String imageURL){
		int start = imageURL.lastIndexOf("/");
		if (start == -1) {
			start = imageURL.lastIndexOf(":");
		}
		if (start == -1){
			start = 0;
		}
		return imageURL.substring(start+1);
	}


	/**
	 * Creates and configures an HTTP client manager for using in YogiConfig.
	 * @return httpClient ready for use in this config component
	 */
	private HttpClient getHttpClient(){
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);

		return new DefaultHttpClient(httpParameters);
	}

	
	/**
	 * Placeholder for removing images that are no longer used; currently does nothing.
	 */
	private void deleteOldChildImages(){
	}

	/**
	 * Gets a list of all the image file names that are used by app users
	 * @return list of file names used for each child's image
	 */
	private List<String> getChildImageLocalFileNames(){
		ArrayList<String> localImageFileNames = new ArrayList<String>(); 
		for (YogiChild child : mChildren){
			localImageFileNames.add(getLocalImageFileName(child.mImageUrl));
		}
		return localImageFileNames;
	}

}
