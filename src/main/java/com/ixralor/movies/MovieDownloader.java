package com.ixralor.movies;

import android.content.Context;
import android.content.Intent;

import com.dalmeria.studio.Global;

import java.io.File;

/** Use to check for the download status of the file. */
public class MovieDownloader {
	private final Context mContext;
	private String mUrl = "";
	private final int mId;
	private final String mName;
	private final Intent mServiceIntent;
	
	public MovieDownloader(Context context, int id, String name) {
		mContext = context;
		mId = id;
		mName = name;
		mServiceIntent = new Intent(mContext, MovieDownloadService.class);
		// The URL starts empty; setURL must run before startDownloading, or the service receives
		// the empty URL.
		mServiceIntent.putExtra("url", mUrl);
		mServiceIntent.putExtra("path", buildPath());
		// Passed as text; the service parses it back to int for notification ids.
		mServiceIntent.putExtra("id", "" + mId);
		mServiceIntent.putExtra("name", mName);
	}	
	
	public void setURL(String url){
		mUrl = url;
		mServiceIntent.putExtra("url",mUrl);
	}
	
    /** Build movie download path For storing the File */
	public String buildPath(){
		// One file per movie id, named id.mp4; the existence check and delete use this same path.
		return Global.getExternalStoragePath(mContext)+File.separator+mId+".mp4";
	}
	
	/** start downloading data */
	public void startDownloading(){
		mContext.startService(mServiceIntent);
	}
	
	/** Stop downloading data */
	public void stopDownloading(){
		if(mServiceIntent!=null){
			mContext.stopService(mServiceIntent);
		}
	}
	
	/** Check for downlod Finished */
	public boolean isFileDownloaded(){
		// True as soon as the file exists; its size or completeness is not checked.
		return new File(buildPath()).exists();
	}
	
	/** get Id for Downloaded file */
	public String getId(){
		return mId + "";
	}
	
	/** Delete download Movie */
	public boolean deleteMovie(){
		return new File(buildPath()).delete();
	}
}
