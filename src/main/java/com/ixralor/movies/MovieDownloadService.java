package com.ixralor.movies;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;

import com.dalmeria.studio.DalmeriaNotification;
import com.dalmeria.studio.RemoteContent;
import com.ixralor.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is used to download a movie and report its progress every 0,5 second. */
public class MovieDownloadService extends IntentService {
	/**
	 * Sent as the "status" extra and read back by the receiver below.
	 */
	public static final int STATUS_ONGOING = 0; // download on going
	public static final int STATUS_ERROR = 1; // Error in downloading movie
	public static final int STATUS_FINISH = 2; // movie download finished
	private final int mTimerDelay = 0;
	/**
	 * Progress is broadcast every 500 ms, starting at once after the file length is known.
	 */
	private final int mTimerPeriod = 500;
	private String mId;
	private String mName;
	private int mPercentage;
	private NotificationCompat.Builder mNotificationBuilder;
	private BroadcastReceiver mReceiver;
	private Timer mTimer;
	public boolean stop = false;
	private boolean mRegularFinish = false;
	public String mPath; // download path
    
    public MovieDownloadService() {
		super("MovieDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		String url = workIntent.getStringExtra("url");
		mPath = workIntent.getStringExtra("path");
		mId = workIntent.getStringExtra("id");
		mName = workIntent.getStringExtra("name");
    	
		setNotification(); // Create and show a notification
		
		// Filter for our notification intents
		IntentFilter filter = new IntentFilter(mId);
		
		// Create BroadcastReceiver
		mReceiver = new BroadcastReceiver() {
			// Receives the status broadcasts sent by this service and updates the notification
			@Override public void onReceive(Context context, Intent intent) {
				// Once onDestroy has shown its status, a report still on its way changes nothing.
				if (stop) return;
				// The periodic progress intents carry no status, so they fall into the ongoing
				// case.
				int status = intent.getIntExtra("status", STATUS_ONGOING);
				//check for status
				switch (status){
				case STATUS_ONGOING:
					// For ongoing updates "text" must be an integer string, or Integer.valueOf
					// throws.
					mNotificationBuilder = mNotificationBuilder.setProgress(100, Integer.valueOf(intent.getStringExtra("text")), false);
					mNotificationBuilder.setContentText(intent.getStringExtra("text") + " %");
					mNotificationBuilder.setOngoing(true);
					break;
				case STATUS_ERROR:
					mNotificationBuilder.setContentText(context.getString(R.string.downloading_error));
					mNotificationBuilder.setProgress(0, 0, false);
					mNotificationBuilder.setOngoing(false);
					
					break;
				case STATUS_FINISH:
					mNotificationBuilder.setContentText(context.getString(R.string.dowload_finish_succesful));
					mNotificationBuilder.setProgress(0, 0, false);
					mNotificationBuilder.setOngoing(false);
					break;
				}
				
				NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
		    	// mId must parse as an int; reusing it updates the same notification instead of
		    	// adding one.
		    	notificationManager.notify(Integer.valueOf(mId), mNotificationBuilder.build());
			}
		};
		
		// Register the receiver
		registerReceiver(mReceiver, filter);

		// Download the file. Report progress into notification.
		boolean success = RemoteContent.downloadToFilesystem(this, url, mPath, new UpdateListener() {
			// Floats, so the percentage division is not integer division.
			float size = 0;
			float total = 0;
			
			// store file length (size) and start periodic progress reports
			@Override public void fileLenght(long lenght) {
				size = lenght;
				TimerTask myTimerTask = new TimerTask(){
					@Override
					public void run(){
						// Under the lock that the end of the download takes, so that no report
						// follows the final status.
						synchronized (MovieDownloadService.this) {
							if (mTimer != null) sendBroadcast(makeBroadcastIntent(STATUS_ONGOING));
						}
					}
				};
				mTimer = new Timer();
				// Progress reports start only after this callback; without a file length none are
				// sent.
				mTimer.schedule(myTimerTask, mTimerDelay, mTimerPeriod);
			}
			
			// check fo download progres
			@Override public void current(int current) {
				// Each call adds a chunk size, so current is an increment, not a running total.
				total += current;
				// 300 of 1200 bytes gives 25. If size is 0, the division yields Infinity or NaN,
				// which the int cast turns into Integer.MAX_VALUE or 0.
				mPercentage = (int) (total / size * 100.0f);
			}
		});
    				
		// Progress reports end with the download, so none can follow and replace the final status.
		synchronized (this) {
			if (mTimer != null) mTimer.cancel();
			mTimer = null;
		}
		// The final broadcast carries a status, so the receiver shows the finish or error text.
		if (success){
			sendBroadcast(makeBroadcastIntent(getString(R.string.dowload_finish_succesful), STATUS_FINISH));
		} else{
			sendBroadcast(makeBroadcastIntent(getString(R.string.downloading_error), STATUS_ERROR));
		}
		// Marks a normal end so onDestroy leaves the final notification in place.
		mRegularFinish = true;
	}

	/** Create and show notification */
    private void setNotification(){
    	// mId serves as both the notification id and the target shown from it, so it must be
    	// numeric.
    	DalmeriaNotification notification =  new DalmeriaNotification(Integer.valueOf(mId), R.drawable.ic_launcher, "Flash", mName, "0 %");
    	notification.setTriggeredActivity(getBaseContext(), MoviesActivity.class, "Details", Integer.valueOf(mId));
    	mNotificationBuilder = notification.dispatch(getBaseContext(), false);
    }
    
    /** create BrodcastIntent for sending */
    private Intent makeBroadcastIntent(int status){
    	// Only the percentage text is put in; the receiver treats the missing status as ongoing.
    	Intent intent = new Intent();
    	intent.setAction(mId);
    	intent.putExtra("text", mPercentage + ""); 
		
    	return intent;
    }
    
    /** crate BroadcastIntent for sending */
    private Intent makeBroadcastIntent(String text,int status){
    	Intent intent = new Intent();
    	intent.setAction(mId);
    	intent.putExtra("text", text);
    	intent.putExtra("status", status);
    	return intent;
    }
    
    /** Stop progress reports and mark an unfinished download as failed */
    @Override public void onDestroy() {
    	//set stop to true 
    	stop = true;
    	//cancel the progress timer (if it's not null)
    	if(mTimer!= null){
    		// Stops further progress broadcasts.
    		mTimer.cancel();
    	}
    	// if movie download is not finished
    	if(!mRegularFinish){
    		// Reached when the service ends before onHandleIntent completed; the notification is
    		// shown as failed.
    		mNotificationBuilder.setContentText(getString(R.string.downloading_error));
    		mNotificationBuilder.setOngoing(false);
        	mNotificationBuilder.setProgress(0, 0, false);
        	
	    	// Update Users notification
			NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    	notificationManager.notify(Integer.valueOf(mId), mNotificationBuilder.build());
    	}
    		// Pairs with the registerReceiver call in onHandleIntent.
    		unregisterReceiver(mReceiver);
    	
    	super.onDestroy();
    }
}
