/*
 * Receives push broadcasts, keeps the current push registration id in default shared preferences,
 * and hands each incoming JSON message to the subclass as a Record. register() checks that Play
 * services are usable, requests an id on a background thread and reports it to a TaskListener.
 * onReceive stores ids that arrive by broadcast and calls handleNewRegistrationId when the stored
 * id changes. When the server reports an authentication failure, onReceive registers through
 * GCMRegistrar instead. A static wake lock is held while handleMessage runs.
 */
package com.dalmeria.studio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalmeria.studio.data.Record;

import java.io.IOException;

import org.json.JSONObject;

public abstract class PushBroadcastReceiver extends BroadcastReceiver {

  /**
   * Milliseconds between retries; with REGID_FAIL_TRIES at 5, a failed request waits roughly five
   * seconds in total for an id to appear.
   */
  protected static final int REGID_FAIL_PAUSE = 1000;
  protected static final int REGID_FAIL_TRIES = 5;
  private static final String SHARED_KEY_REGISTRATION_ID = "gcm_registration_key";
  public static final String GOOGLE_PLAY_SERVICES_DOWNLOAD_LINK = "https://play.google.com/store/apps/details?id=com.google.android.gms";
  
  protected abstract void handleNewRegistrationId(Context context, String oldRegistrationId, String newRegistrationId);
  protected abstract void handleMessage(Context context, Record record);
  protected static Object mInstance;
  /**
   * Static, so all instances share one lock; acquireLock releases any earlier lock before taking a
   * new one.
   */
  private static PowerManager.WakeLock wakeLock;
  
  /**
   * Workflow:
   * 1. UI calls register(TaskListener)
   * 2. GCM sends the result to this class (onReceive)
   * 3. If the remote server returns an authentication error during registration, GCMRegistrar::register is used as a fallback method
   * 4. If the received registration id differs from the stored one, handleNewRegistrationId is called
   */
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    Global.init(context);
    Global.debug("Received action into broadcast receiver: " + intent.getAction(), 6);
    String newMessage = intent.getExtras().getString("message");
    Polyglot.updateConfiguration(context);
    
    String error = intent.getStringExtra("error");
    // Any other error value falls through to the id and message handling below.
    if ( error != null ) // error has occured on the remote server during registration; move to GCM Registration fallback
    {
        if ( error.equals("AUTHENTICATION_FAILED") )
        {
          Global.debug("Registration failed. Using GCM Registration Fallback", Log.DEBUG);
          GCMRegistrar.register(context, defineSenderId(context));
          // The fallback registration delivers its result in a later broadcast, so this one is not
          // processed further.
          return; // trigger a new intent
        }
    }
    
    String regId = intent.getExtras().getString("registration_id");
    if ( regId != null ) {
      if ( !regId.equals("") ) {
        // The empty default means no id was stored yet; it is passed on as null so the handler can
        // tell a first registration from a change.
        String oldRegistrationId = PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_KEY_REGISTRATION_ID, "");
        // The new id is stored before the comparison, and commit() writes synchronously, so
        // getRegistrationId and the retry loop in register() see it at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_KEY_REGISTRATION_ID, regId).commit();
        Global.debug("GCM registration id: " + regId, 6);
        if ( !oldRegistrationId.equals(regId) ) {
          Global.debug("GCM registration id has changed", Log.INFO);
          handleNewRegistrationId(context, oldRegistrationId.equals("") ? null : oldRegistrationId, regId);
        }
      }
    }
    if ( newMessage != null ) {
      Global.debug("PUSH: " + newMessage, Log.INFO);
      acquireLock(context);
      // A message that is not valid JSON, or that fails in the handler, is only printed, and the
      // lock is still released after the try.
      try {
        handleMessage(context, new Record(new JSONObject(newMessage)));
      } catch (Exception e) {
        e.printStackTrace();
      }
      releaseLock();
    }
  }

  private void acquireLock(Context context)
  {
    if ( wakeLock != null )
      releaseLock();
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on while the message is handled;
    // ON_AFTER_RELEASE keeps it lit briefly after release.
    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
        PowerManager.ACQUIRE_CAUSES_WAKEUP |
        PowerManager.ON_AFTER_RELEASE,"WakeLock" );
    wakeLock.acquire();
  }
  
  private void releaseLock()
  {
    if ( wakeLock != null )
      wakeLock.release();
    wakeLock = null;
  }
  
  protected void notify(Context context, int notificationId, Notification notification)
  {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(notificationId, notification);
  }
  
  public static String getRegistrationId(Context context) {
    // Returns null when nothing is stored, unlike the empty default used in onReceive.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_KEY_REGISTRATION_ID, null);
  }
  
  protected abstract void onGooglePlayServicesError(Context context, int state);
  
  protected abstract String defineSenderId(Context context);
  
  public void register(final Context context, final TaskListener<String> taskListener)
  {
    Global.debug("Requesting registration id from the GCM", 6);
    int state = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    // The four unusable states go to onGooglePlayServicesError and no request is made; every other
    // state, success included, goes on to request an id.
    switch ( state ) {
    case ConnectionResult.SERVICE_MISSING: // fall through
    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: // fall through
    case ConnectionResult.SERVICE_DISABLED: // fall through
    case ConnectionResult.SERVICE_INVALID:
      onGooglePlayServicesError(context, state);
      break;
    default:
      (new AsyncTask<Void, Integer, String>() {

        @Override
        protected String doInBackground(Void... params) {
          int tries = REGID_FAIL_TRIES;
          try {
            // The direct result is stored in preferences and reaches handleNewRegistrationId with
            // a null old id.
            return setRegistrationId(GoogleCloudMessaging.getInstance(context).register(defineSenderId(context)));
          } catch (IOException e) {
            // After an IOException, preferences are polled for an id that onReceive may have
            // stored meanwhile. The post-decrement runs the body for tries 5 down to 1, with one
            // pause after each miss.
            while ( tries-- > 0 ) {
              String regId = getRegistrationId(context);
              if ( regId != null )
                if ( !regId.equals("") )
                  return setRegistrationId(regId);
              try {
                Thread.sleep(REGID_FAIL_PAUSE);
              } catch (InterruptedException ex) {}
            }
            e.printStackTrace();
          }
          return null;
        }

        @Override
        protected void onPostExecute(String registrationId) {
          // onPostExecute runs on the main thread; a null result, meaning every attempt failed, is
          // reported as error code -1.
          if ( registrationId != null ) {
            if ( taskListener != null )
              taskListener.onSuccess(registrationId);
          }
          else {
            if ( taskListener != null )
              taskListener.onError(-1);
          }
        }
        
        private String setRegistrationId(String registrationId) {
          PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_KEY_REGISTRATION_ID, registrationId).commit();
          handleNewRegistrationId(context, null, registrationId);
          return registrationId;
        }
      }).execute();
    }
  }

}
