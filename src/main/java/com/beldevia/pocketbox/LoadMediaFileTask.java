/*
 * Downloads one file from a URL into a fixed folder on external storage, in the background, unless
 * a file of that name already exists. doInBackground hands off to loadFile, which builds the
 * target path from the media name given to the constructor, refuses any name whose canonical path
 * falls outside the folder, and then has downloadFile stream the response to disk. The task
 * returns no result and publishes no progress.
 */
package com.beldevia.pocketbox;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.talletia.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadMediaFileTask extends AsyncTask<Object, Object, Object> {
	
	private String mImageUrl;
	private String mMediaName;

	public LoadMediaFileTask(String imageUrl, String mediaName) {
		this.mImageUrl = imageUrl;
		this.mMediaName = mediaName;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try{
			if(mImageUrl != null){
				loadFile(mImageUrl, mMediaName);
			}
		}catch (OutOfMemoryError e) {
			LogUtils.error("OutOfMemoryError!");
		}
		
		return null;
	}
	
	private void loadFile(String url, String filename)
	{
		File file = new File(getImagePath(url, filename));
		File baseDir = new File(getImagePath(url, ""));
		if (!isInDirectory(file, baseDir))
		{
			return;
		}
		if (!file.exists())
		{
			downloadFile(url, filename);
		}
	}

	private static boolean isInDirectory(File file, File dir)
	{
		try
		{
			// The separator stops sibling folders from passing: ../download2/a resolves to
			// .../tuitui/download2/a, which lacks the .../tuitui/download/ prefix. An empty name
			// resolves to the folder itself and is rejected too.
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	//download file
	private  void downloadFile(String fileurl, String filename)
	{
		BufferedInputStream ins = null;
		BufferedOutputStream outs = null;
		HttpURLConnection conn = null;
		// The storage state is only logged; the download goes ahead either way.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
	   Log.d("TAG", "monted sdcard");
		} else
		{
	   Log.d("TAG", "has no sdcard");
		}
		
		try
		{
			// open connection
			URL url = new URL(fileurl);
			conn = (HttpURLConnection) url.openConnection();
			// Only a 15000 ms read timeout is set. On an HTTP error status getInputStream throws
			// before any file is opened.
			conn.setReadTimeout(15000);
			// get inputstream
			ins = new BufferedInputStream(conn.getInputStream());
			
			// get file path and file name
			String filepath = getImagePath(fileurl, filename);
			File file = new File(filepath);
			FileOutputStream fout = new FileOutputStream(file);
			outs = new BufferedOutputStream(fout);
			// writer to file
			byte[] buff = new byte[1024];
			int len = -1;
			while ((len = ins.read(buff)) != -1)
			{
				outs.write(buff, 0, len);
				outs.flush();
			}
			
		}
	  catch (Exception e)
	  {
			e.printStackTrace();
			// A non-null outs means the target was opened, so the partial file is deleted and a
			// later run downloads it again.
			if (outs != null) {
				new File(getImagePath(fileurl, filename)).delete();
			}
		}
	  finally
		{
			try
			{
				if (ins != null) {
					ins.close();
				}
				if (outs != null) {
					outs.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	

	// get image path
	public static String getImagePath(String fileurl, String filename)
	{
		String basePath = Environment.getExternalStorageDirectory().getPath() + "/tuitui/download/" ;
		
		File fileBase = new File(basePath);
		if(!fileBase.exists()){
			// Every path lookup creates the folder as a side effect; the path depends only on the
			// filename argument.
			fileBase.mkdirs();
		}
		basePath = basePath +  filename;
		return basePath;
	}

}
