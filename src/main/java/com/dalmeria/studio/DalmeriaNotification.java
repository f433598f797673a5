/*
 * Holds the fields of one notification and posts it to the system NotificationManager under a
 * fixed id when dispatch() is called. Setters and setTriggeredActivity come first. dispatch then
 * builds either a plain notification or, when asked and on API 16 or later, one with expanded big
 * text. It posts the notification and returns the builder. Dispatching again with the same id
 * replaces the earlier notification.
 */
package com.dalmeria.studio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class DalmeriaNotification {

  /**
   * Starts as the system default notification sound; whatever setSound stores, null included, is
   * passed to the builder as is.
   */
  private Uri mSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
  private int mIcon;
  /**
   * Zero means no large icon; dispatch checks this before decoding the resource.
   */
  private int mLargeIcon;
  private String mFlash;
  private String mTitle;
  private String mInfo;
  private String mMessage;
  /**
   * Serves as both the notification id and the PendingIntent request code, so repeated dispatches
   * with one id update the same notification and its click intent.
   */
  private final int mId;
  private PendingIntent mOnClickIntent;
  private boolean mAutoCancel;
  
  public DalmeriaNotification(int id, int icon, String flash, String title, String message)
  {
    mAutoCancel = true;
    mOnClickIntent = null;
    mIcon = icon;
    mFlash = flash;
    mTitle = title;
    mMessage = message;
    mId = id;
  }
  
  public void setAutoCancel(boolean autoCancel)
  {
    mAutoCancel = autoCancel;
  }
  
  public void setSound(Uri sound)
  {
    mSound = sound;
  }
  
  public void setIcon(int icon)
  {
    mIcon = icon;
  }
  
  public void setLargeIcon(int icon)
  {
    mLargeIcon = icon;
  }
  
  public void setFlash(String flash)
  {
    mFlash = flash;
  }
  
  public void setTitle(String title)
  {
    mTitle = title;
  }
  
  public void setInfo(String info)
  {
    mInfo = info;
  }
  
  public void setMessage(String message)
  {
    mMessage = message;
  }

  public void setTriggeredActivity(Context context, Class<? extends DalmeriaActivity> activity, String action, Object ...arguments)
  {
    Intent clickIntent = DalmeriaActivity.actionIntent(context, activity, action, arguments);
    // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras.
    // FLAG_IMMUTABLE makes any fill-in intent supplied when it is sent be ignored.
    mOnClickIntent = PendingIntent.getActivity(context, mId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  
  public NotificationCompat.Builder dispatch(Context context, boolean useBig)
  {
    NotificationCompat.Builder builder;
    // The plain branch runs when big style is not requested or the device is below API 16, where
    // the big-text style is not available.
    if ( !useBig || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
    {
      builder = new NotificationCompat.Builder(context);
      builder.setAutoCancel(mAutoCancel);
      builder.setSmallIcon(mIcon);
      if ( mLargeIcon != 0 )
          builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), mLargeIcon));
      builder.setContentTitle(mTitle);
      builder.setContentText(mMessage);
      builder.setContentInfo(mInfo);
      // Ticker and sound are written both onto the builder's notification object and through the
      // builder setters.
      builder.getNotification().tickerText = mFlash;
      builder.setTicker(mFlash);
      if ( mSound == null )
        {
        }
      builder.getNotification().sound = mSound;
      builder.setSound(mSound);
      if ( mOnClickIntent != null )
        builder.setContentIntent(mOnClickIntent);
      builder.build();
      NotificationManager notificationManager =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // mId allows you to update the notification later on.
      notificationManager.notify(mId, builder.build());
    }
    else
    {
      builder = new NotificationCompat.Builder(context);
      builder.setAutoCancel(mAutoCancel);
      builder.setSmallIcon(mIcon);
      if ( mLargeIcon != 0 )
          builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), mLargeIcon));
      builder.setContentTitle(mTitle);
      builder.setContentText(mMessage);
      builder.setContentInfo(mInfo);
      builder.getNotification().tickerText = mFlash;
      builder.setTicker(mFlash);
      builder.getNotification().sound = mSound;
      builder.setSound(mSound);
      if ( mOnClickIntent != null )
        builder.setContentIntent(mOnClickIntent);
      // The style attaches to builder, so the build passed to notify() includes the expanded full
      // message.
      NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(builder);
      bigStyle.bigText(mMessage).build();
      NotificationManager notificationManager =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // mId allows you to update the notification later on.
      notificationManager.notify(mId, builder.build());
    }
    // The returned builder has already been posted; changes to it show only if it is built and
    // notified again.
    return builder;
  }
}
