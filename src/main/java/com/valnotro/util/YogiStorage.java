package com.valnotro.util;

import android.content.Context;
import android.os.Environment;

import com.valnotro.exception.StorageException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Files live under "Valnotro" on external storage when an SD card is present, otherwise in the
 * app-private directory returned by getDir.
 */
public class YogiStorage {
	private boolean mUsingExternalStorage = true;
	private String mFilePath;
	private String mYogiPath;
	public static final String YOGI_URI = "Valnotro";
	private static final String TAG = "YogiStorage";
	Context mContext = null;
	
	/**
	 * By default we check to see if SD card is present. If it is then we use it, otherwise we check local
	 * storage. Otherwise operation fails on all writes.
	 * @param ctx
	 */
	public YogiStorage(Context ctx)
	{
		if (ctx != null)
			mContext = ctx.getApplicationContext();
		
		mUsingExternalStorage = DeviceUtils.hasSDCard();
		
		
		if (mUsingExternalStorage)
		{
			initMainDirectory();
			// This path keeps a trailing separator, so getFullPath("a.png") yields
			// ".../Valnotro//a.png".
			mFilePath = mYogiPath + File.separator;  // root level save directory
		}
		else if (mContext != null)
		{
			initLocalStorageMainDirectory();
			mFilePath = mYogiPath + File.separator;  // root level save directory
		}
	}
	
	/**
	 * Use this constructor for content that should live in a subfolder of the
	 * external/local storage directory.
	 * @param ctx
	 * @param subDir
	 */
	public YogiStorage(Context ctx, String subDir)
	{
		if (ctx != null)
			mContext = ctx.getApplicationContext();
		
		mUsingExternalStorage = DeviceUtils.hasSDCard();
		
		if (mUsingExternalStorage)
		{
			initMainDirectory();
			mFilePath = mYogiPath + File.separator + subDir;
			// External subfolders go through createDirectory, which checks the card is mounted;
			// the local branch calls mkdir directly because createDirectory does nothing for local
			// storage.
			createDirectory(mFilePath);
		}
		else
		{
			initLocalStorageMainDirectory();
			mFilePath = mYogiPath + File.separator + subDir;
			File mainStorageDirectory = new File(mFilePath);
			mainStorageDirectory.mkdir();
		}
	}
	
	private void initMainDirectory()
	{
		File sdcard = Environment.getExternalStorageDirectory();
		mYogiPath = sdcard.getPath() + File.separator + YOGI_URI;
		createDirectory(mYogiPath);
	}
	
	private void initLocalStorageMainDirectory()
	{
		File maindir = mContext.getDir(YOGI_URI, Context.MODE_PRIVATE);
		mYogiPath = maindir.getAbsolutePath();
	}	
	
	private boolean createDirectory(String dir)
	{
		// only create directory if we are using external storage
		if (!mUsingExternalStorage)
			return true;
		
		if (!isStorageWritable())
			return false;
		
		File dirObj = new File(dir);
		// mkdir also returns false when the directory already exists, and it creates only one
		// level.
		if (dirObj.mkdir())
		{
			return true;
		}
		
		return false;
	}
	
	private boolean isStorageWritable()
	{
		if (!mUsingExternalStorage)
			return true;
		
		String sdcardState = Environment.getExternalStorageState(); 
		return Environment.MEDIA_MOUNTED.equals(sdcardState);
	}
	
	private boolean isStorageReadable()
	{
		// A writable card counts as readable; a read-only mount is also accepted.
		if (!mUsingExternalStorage || isStorageWritable())
			return true;

        String sdcardState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdcardState);
	}
	
	/**
	 * @param 
	 * filename - just the base name
	 * content - binary content, (not necessarily text content, make sure to convert to bytes 
	 *           on toString() or getBytes(), if text data is being written in
	 * @throws StorageException, IOException
	 */
	public void writeContent(String filename, byte[] content) throws StorageException, IOException
	{
		// fail right away if we are using sdcard store but its not mounted properly
		if ((mUsingExternalStorage) && (!isStorageWritable())) {
			throw new StorageException("storage not writable");
		}
		
		// createNewFile leaves an existing file in place, and the stream then truncates it, so
		// writes always replace earlier content.
		File outf = new File(mFilePath + File.separator,filename);
		outf.createNewFile();	
		FileOutputStream os = new FileOutputStream(outf);
		try {
			os.write(content);
		} finally {
			os.close();
		}
	}
	
	public void writeString(String filename, String strContent) throws StorageException, IOException
	{
		// Encoded with the platform default charset.
		byte[] content = strContent.getBytes();
		writeContent(filename, content);
	}
	
	/**
	 * Checks to see if file already exists
	 * @param filename
	 */
	public boolean fileExists(String filename)
	{
		
		if (mUsingExternalStorage || (mContext != null) )
		{
			File inf = new File(mFilePath, filename);
			return inf.exists();
		}
		// if local storage is null, then of course file does not exist
		else
		{
			return false;
		}
	}
	
	/**
	 * Gets last modified date
	 * @param filename
	 */
	public long getLastModified(String filename)
	{
		File f = new File(mFilePath, filename);
		return f.lastModified();
	}
	
	public static class FileInfo
	{
		public String mFileContent;
		public long mLastModified;
	}
	
	public FileInfo readSmallTextFile(String filename) throws StorageException, IOException 
	{

		if (!isStorageReadable()) {
			throw new StorageException("SD card not readable");
		}

		File controlConfigFile = new File(mFilePath, filename);
		FileReader controlConfigReader = new FileReader(controlConfigFile);
		long lastModified = controlConfigFile.lastModified();

		final StringBuilder content = new StringBuilder();
		BufferedReader input = new BufferedReader(controlConfigReader);
		try {
			String line = null;
			while ((line = input.readLine()) != null) {
				// The separator goes only between lines, so "a\nb\n" reads back as "a", separator,
				// "b", with the trailing newline dropped and \r\n turned into the system
				// separator.
				if (content.length() != 0) {
					content.append(System.getProperty("line.separator"));
				}
				content.append(line);
			}
		} finally {
			input.close();
		}



		FileInfo fInfo = new FileInfo();
		fInfo.mFileContent = content.toString();
		fInfo.mLastModified = lastModified;
		return fInfo;
	}
	
	public byte[] readBinaryContent(String filename) throws StorageException 
	{
		
		if (!isStorageReadable()) 
		{
			throw new StorageException("SD card not readable");
		}

		// The file is read in chunks of up to 1024 bytes and joined in baos.
		int max_len = 1024;
		byte[][] buffers = new byte[1][];
		int bytesRead = 0;
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		try {
			File inf = new File(mFilePath,filename);
			fis = new FileInputStream(inf);
			baos = new ByteArrayOutputStream();
		
			buffers[0] = new byte[max_len];
			bytesRead = fis.read(buffers[0], 0, max_len);
			
			while(bytesRead != -1) {
				baos.write(buffers[0], 0, bytesRead);
				bytesRead = fis.read(buffers[0], 0, max_len);			
			}
			
			buffers[0] = baos.toByteArray();
		    baos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// no partly read content
			buffers[0] = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return buffers[0];
	}	
	
	/**
	 * Gets a input stream to the given filename.
	 * @param filename
	 * @throws FileNotFoundException
	 */
	public FileInputStream getFileInputStream(String filename) throws FileNotFoundException
	{
		return new FileInputStream(getFullPath(filename));
	}
	
	public void deleteFile(final String filename) {
		File f = new File(mFilePath ,filename);
		// A failed delete is only logged; callers get no signal.
		if (!f.delete()) {
			YLog.d(TAG, "failed to delete file " + filename);
		}
	}
	
	public List<String> getImageFileNames() {
		// Null when the directory cannot be listed; otherwise a fixed-size list.
		List<String> imageFileNames = null;
		
		File storageDirectory = new File(mFilePath);
		FilenameFilter ff = new FilenameFilter() {

		    public boolean accept(File directory, String fileName) {
		        // Only names ending in lowercase ".png" match.
		        return fileName.endsWith(".png");
		    }
		};

		
		String[] imageFileList = storageDirectory.list(ff);
		
		if(imageFileList != null) {
			for(int i=0; i<imageFileList.length;i++) {
				String filename = imageFileList[i];
				YLog.d(TAG,"filename found=" + filename);
			}
			imageFileNames = Arrays.asList(imageFileList);
		}
		
		return imageFileNames;
	}
	
	/**
	 * Gets the full path to the given file in the storage directory, for classes
	 * that need direct access to files, not through stream.
	 */
	public String getFullPath(String filename)
	{
		return mFilePath + File.separator + filename;
	}
	
	
	
}
