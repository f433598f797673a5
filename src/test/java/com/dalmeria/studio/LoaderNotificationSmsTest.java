package com.dalmeria.studio;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivityCallsTest.Screen;
import com.ixralor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** MasterLoader's panels, DalmeriaNotification and SmsMessage. */
@RunWith(RobolectricTestRunner.class)
public class LoaderNotificationSmsTest {

    private final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loaderShowsItsPanelsAndRetriesOnATap() throws Exception {
        final FrameLayout panels = new FrameLayout(screen);
        final View preloader = new View(screen);
        final FrameLayout error = new FrameLayout(screen);
        final TextView message = new TextView(screen);
        View[] views = { preloader, error, new ImageView(screen), message };
        for (int i = 0; i < views.length; i++) {
            views[i].setId(11 + i);
            (i < 2 ? panels : error).addView(views[i]);
        }
        screen.setContentView(panels);

        new MasterLoader<String>(screen, 5) {
            protected boolean useFullLayout() { return true; }
            protected LayoutDefinition defineLayout() {
                return new LayoutDefinition(panels, R.string.please_wait, 0, 11, 12, 13, 14,
                        android.R.drawable.ic_dialog_alert, R.string.network_required,
                        android.R.drawable.ic_dialog_info, R.string.network_error_occured,
                        android.R.drawable.ic_lock_idle_alarm, R.string.please_wait);
            }
            public View hasPreloader(View preloaderLayout) { return panels; }
            public String doInBackground() throws Exception {
                if (calls.size() == 1) {
                    throw new IOException("down");
                }
                return "loaded";
            }
            public boolean onPreExecute() {
                calls.add(preloader.getVisibility() + "/" + error.getVisibility());
                return false;
            }
            public void onSuccess(String result) { calls.add(result); }
            protected void showQuickErrorMessage(Context context, int messageId) {}
        };
        for (int i = 0; i < 300 && message.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, preloader.getVisibility());
        assertEquals(screen.getString(R.string.network_error_occured), message.getText().toString());

        error.performClick();
        assertEquals(View.VISIBLE, preloader.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        await(3);
        assertEquals("[0/8, 8/0, loaded]", calls.toString());
    }

    @Test
    public void notificationShowsItsTextsAndOpensTheAction() {
        DalmeriaNotification notification = new DalmeriaNotification(7, android.R.drawable.ic_dialog_info,
                "Flash", "Title", "A long message");
        notification.setInfo("Info");
        notification.setTriggeredActivity(screen, Screen.class, "Show", "movie");
        notification.dispatch(screen, true);

        Notification posted = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7);
        assertEquals("Flash", posted.tickerText.toString());
        assertEquals("Title", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A long message", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent click = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("Show", click.getStringExtra("_action"));
        assertEquals("movie", click.getStringExtra("_argument-0"));
    }

    @Test
    public void smsIsSentAndItsResultsReachTheListeners() {
        SmsMessage sms = new SmsMessage(screen, "1234", "CODE 5");
        sms.setSendReceiver(new SmsMessage.SmsEventListener() {
            public void onSuccess() { calls.add("sent"); }
            public void onError(int errorCode) { calls.add("send error " + errorCode); }
        }).setDeliveryReceiver(new SmsMessage.SmsEventListener() {
            public void onSuccess() { calls.add("delivered"); }
            public void onError(int errorCode) { calls.add("delivery error " + errorCode); }
        });
        sms.sendSMS();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        ShadowSmsManager shadowSms = shadowOf(SmsManager.getDefault());
        assertNull(shadowSms.getLastSentTextMessageParams());
        sms.unregisterReceivers();

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        sms.sendSMS();
        ShadowSmsManager.TextSmsParams params = shadowSms.getLastSentTextMessageParams();
        assertEquals("1234", params.getDestinationAddress());
        assertEquals("CODE 5", params.getText());

        screen.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
        screen.sendOrderedBroadcast(new Intent("SMS_DELIVERED"), null, null, null, 1, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[sent, delivery error 1]", calls.toString());
        sms.unregisterReceivers();
    }
}
