/*
 * Exercises DalmeriaActivity, DalmeriaFragment, MasterLoader, DalmeriaNotification and SmsMessage
 * under Robolectric, using one shared Screen activity and a LinearLayout root that each test fills
 * with views. Screen's __Show appends its runtime class name and argument to the static runs list,
 * which is how the tests see which screens re-ran their action. calls collects listener callbacks
 * for each test instance. Before each test, runs is cleared and two static flags of
 * DalmeriaActivity are reset by reflection. Asynchronous tests sleep and idle the main looper in a
 * loop until the expected callbacks arrive.
 */
package com.dalmeria.studio;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.studio.data.Record;
import com.ixralor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DalmeriaActivity's binding, validation, revalidation, reset and exit confirmation; DalmeriaFragment's
 * data; MasterLoader's panels, DalmeriaNotification and SmsMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkCallsTest {

    /**
     * Static, so screens built by Robolectric from intents can still report into it; entries read
     * class name, a colon and the argument, as in Other:b.
     */
    static final List<String> runs = new ArrayList<>();
    /**
     * Listeners and loader callbacks append strings here, and the tests compare its toString, for
     * example [0/8, 8/0, loaded].
     */
    private final List<String> calls = new ArrayList<>();

    public static class Screen extends DalmeriaActivity {
        public void __Show(String name) { runs.add(getClass().getSimpleName() + ":" + name); }
        protected void startApplication() {}
        protected void onAlways() {}
        protected void beforeAction() {}
        protected void afterAction() {}
    }

    /**
     * A second screen class whose __Show only delegates, so reruns of the two classes are told
     * apart in runs by getSimpleName.
     */
    public static class Other extends Screen {
        public void __Show(String name) { super.__Show(name); }
    }

    /**
     * getData takes a Record and an Integer, in the same order as the values given to setData, and
     * the assertions show they arrive that way.
     */
    public static class Part extends DalmeriaFragment<Screen> {
        String data;
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return new View(getActivity()); }
        /**
         * Joins title, number and the record's runtime class name, so Film3Record proves the value
         * came back as a Record, also after the parcel round trip.
         */
        public void getData(Record record, Integer n) { data = record.get("title") + n + record.getClass().getSimpleName(); }
    }

    /**
     * A fresh Screen for each test, taken through the full setup lifecycle; root becomes its
     * content view before every test.
     */
    private final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    private final LinearLayout root = new LinearLayout(screen);

    @Before
    public void clearTheSharedState() {
        runs.clear();
        // Activities of earlier tests in this JVM are never finished: they keep these flags.
        ReflectionHelpers.setStaticField(DalmeriaActivity.class, "confirmExitTextSet", false);
        ReflectionHelpers.setStaticField(DalmeriaActivity.class, "resetApplication", false);
        // Views added to root afterwards are inside the activity's content view.
        screen.setContentView(root);
    }

    /**
     * The intent carries action Show and argument name; buildActivity creates cls directly with it
     * and sets it up. The controller is returned so tests can pause and resume the screen later.
     */
    private static ActivityController<? extends Screen> start(Class<? extends Screen> cls, String name) {
        return Robolectric.buildActivity(cls, DalmeriaActivity.actionIntent(RuntimeEnvironment.getApplication(),
                cls, "Show", name)).setup();
    }

    @Test
    public void recordBindsCheckBoxDatePickerAndWebView() {
        CheckBox agree = new CheckBox(screen);
        agree.setTag("+agree");
        DatePicker birth = new DatePicker(screen);
        birth.setTag("+user.birth");
        WebView about = new WebView(screen);
        about.setTag("+about");
        root.addView(agree);
        root.addView(birth);
        root.addView(about);
        // The global style is set before binding; the WebView assertion shows it is wrapped in a
        // style element placed ahead of the record's HTML.
        screen.setGlobalWebViewStyle("p{color:red}");

        // Tags starting with + name record keys; a dotted tag such as +user.birth reads key birth
        // of the nested Record user.
        screen.applyRecordOnLayout(new Record("agree", true, "user", new Record("birth", "2001-03-05"),
                "about", "<p>Hi</p>"), root);
        assertTrue(agree.isChecked());
        // DatePicker months are zero-based, so the month written 03 in the record binds as 2.
        assertEquals("2001 2 5", birth.getYear() + " " + birth.getMonth() + " " + birth.getDayOfMonth());
        assertEquals("<style>p{color:red}</style><p>Hi</p>", shadowOf(about).getLastLoadDataWithBaseURL().data);
        // A numeric 0 unchecks the box, so checkbox binding takes numbers as well as booleans.
        screen.applyRecordOnLayout(new Record("agree", 0), root);
        assertFalse(agree.isChecked());
    }

    @Test
    public void validationStopsAtTheFirstFailingRule() {
        EditText email = new EditText(screen);
        CheckBox terms = new CheckBox(screen);
        terms.setId(4242);
        root.addView(email);
        root.addView(terms);
        // Rules are checked in the order given, and the first failing rule's message is shown as a
        // toast.
        screen.prepareField(email, false, new Rule(Rule.NOT_EMPTY, "empty"), new Rule(Rule.EMAIL, "not an e-mail"));
        screen.prepareField(terms, true, new Rule(Rule.NOT_EMPTY, "accept the terms"));

        // Non-empty text passes NOT_EMPTY, so the toast shows the EMAIL message: validation
        // reached the second rule and stopped there.
        email.setText("someone");
        assertFalse(screen.validatePreparedInputFields());
        assertEquals("not an e-mail", ShadowToast.getTextOfLatestToast());
        email.setText("someone@example.com");
        // Passing a field limits validation to that field, so the still unchecked terms box
        // doesn't fail this call.
        assertTrue(screen.validatePreparedInputFields(email));
        // For a CheckBox, NOT_EMPTY fails while the box is unchecked.
        assertFalse(screen.validatePreparedInputFields());
        assertEquals("accept the terms", ShadowToast.getTextOfLatestToast());
        terms.setChecked(true);
        assertTrue(screen.validatePreparedInputFields());
    }

    @Test
    public void revalidationRerunsTheActionsOfEarlierScreens() {
        ActivityController<? extends Screen> first = start(Screen.class, "a");
        ActivityController<? extends Screen> second = start(Other.class, "b");
        ActivityController<? extends Screen> third = start(Screen.class, "c");
        // Drops the Show runs recorded when the three screens were started, leaving only reruns.
        runs.clear();

        // Marks the Show action of Other screens for a rerun; the rerun happens when such a screen
        // resumes.
        third.get().revalidateAction(Other.class, "Show");
        second.pause().resume();
        // third is a Screen, not an Other, so its resume adds nothing.
        third.pause().resume();
        // Marks all screens. first is resumed twice afterwards but reruns only once, so one resume
        // uses up the mark.
        third.get().revalidateAll();
        first.pause().resume();
        first.pause().resume();
        // Other:b comes from second's resume and Screen:a from first's single rerun.
        assertEquals("[Other:b, Screen:a]", runs.toString());
    }

    @Test
    public void theNewestImageIsPickedWhenTheResultHasNone() {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "a.jpg");
        // Inserts a row into the shadow media store; being the only image, it is also the newest.
        android.net.Uri added = screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        ActivityController<? extends Screen> picker = start(Screen.class, "a");
        // With a null result intent, getImageFromResult falls back to the media store and returns
        // the inserted row's URI.
        assertEquals(added.toString(), picker.get().getImageFromResult(null).toString());
        for (android.database.Cursor cursor : shadowOf(picker.get()).getManagedCursors()) {
            assertFalse(cursor.isClosed()); // the activity requeries its managed cursors on a restart
        }
    }

    @Test
    public void aClearedKeyboardListenerIsNoLongerTold() {
        screen.setSoftKeyboardStateListener(new SoftKeyboardStateListener() {
            public void onShow() { calls.add("shown"); }
            public void onHide() { calls.add("hidden"); }
        });
        // Setting null replaces the earlier listener, which the forced global layout below would
        // otherwise reach.
        screen.setSoftKeyboardStateListener(null);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("[]", calls.toString());
    }

    @Test
    public void exitIsConfirmedAndResetClosesAllButTheFirstScreen() {
        ActivityController<? extends Screen> first = start(Screen.class, "a");
        // Once confirmation is requested, the first back press only shows this text as a toast and
        // leaves the screen running.
        assertTrue(first.get().requestExitConfirmation("Press back again"));
        first.get().onBackPressed();
        assertEquals("Press back again", ShadowToast.getTextOfLatestToast());
        assertFalse(first.get().isFinishing());

        Screen second = start(Other.class, "b").get();
        runs.clear();
        // Resetting from the second screen starts a new intent, and the screen built from that
        // intent finishes right away.
        second.resetApplication(true);
        Intent again = shadowOf(second).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(Other.class, again).setup().get().isFinishing());
        // first must not rerun its Show action when it resumes after the reset, so runs stays
        // empty.
        first.pause().resume();
        assertEquals("[]", runs.toString());

        // The second back press after the toast finishes the screen.
        first.get().onBackPressed();
        assertTrue(first.get().isFinishing());
    }

    @Test
    public void fragmentGetsItsDataAlsoAfterAParcel() {
        root.setId(77);
        // setData returns the fragment as its base type, hence the cast; the values are stored in
        // the fragment's arguments, which getArguments reads below.
        Part part = (Part) new Part().setData(new Record("title", "Film"), 3);
        // Adding the fragment into container 77, which is root, runs its lifecycle, and that
        // delivers the stored values to getData.
        screen.addFragment(part, 77);
        assertEquals("Film3Record", part.data);

        // Writing the arguments to a Parcel and reading them back checks that the Record and
        // Integer survive serialisation.
        Parcel parcel = Parcel.obtain();
        part.getArguments().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Part recreated = new Part();
        recreated.setArguments(parcel.readBundle(getClass().getClassLoader()));
        screen.addFragment(recreated, 77);
        assertEquals("Film3Record", recreated.data);
        // With a null among the values, setData sets no arguments at all.
        assertNull(new Part().setData(new Record("title", "Film"), null).getArguments());
    }

    @Test
    public void loaderShowsItsPanelsAndRetriesOnATap() throws Exception {
        final FrameLayout panels = new FrameLayout(screen);
        final View preloader = new View(screen);
        final FrameLayout error = new FrameLayout(screen);
        final TextView message = new TextView(screen);
        // Ids 11 to 14 go to preloader, error, an ImageView and message, in the order
        // LayoutDefinition takes them. The first two sit in panels and the other two inside error.
        View[] views = { preloader, error, new ImageView(screen), message };
        for (int i = 0; i < views.length; i++) {
            views[i].setId(11 + i);
            (i < 2 ? panels : error).addView(views[i]);
        }
        screen.setContentView(panels);

        // The loader starts when it is constructed; no execute call follows.
        new MasterLoader<String>(screen, 5) {
            protected boolean useFullLayout() { return true; }
            protected LayoutDefinition defineLayout() {
                // Three icon and text pairs follow the ids. The assertions show that an
                // IOException from doInBackground puts network_error_occured into message.
                return new LayoutDefinition(panels, R.string.please_wait, 0, 11, 12, 13, 14,
                        android.R.drawable.ic_dialog_alert, R.string.network_required,
                        android.R.drawable.ic_dialog_info, R.string.network_error_occured,
                        android.R.drawable.ic_lock_idle_alarm, R.string.please_wait);
            }
            public View hasPreloader(View preloaderLayout) { return panels; }
            public String doInBackground() throws Exception {
                // Only the first attempt fails. The first onPreExecute leaves calls with one
                // entry, so doInBackground throws. The retry's onPreExecute makes it two, so the
                // load returns loaded.
                if (calls.size() == 1) {
                    throw new IOException("down");
                }
                return "loaded";
            }
            public boolean onPreExecute() {
                // 0 is VISIBLE and 8 is GONE. So 0/8 means the preloader is shown and the error
                // panel hidden, and 8/0 is the reverse at retry time.
                calls.add(preloader.getVisibility() + "/" + error.getVisibility());
                // With false returned the load still goes on into doInBackground, as the recorded
                // results show.
                return false;
            }
            public void onSuccess(String result) { calls.add(result); }
            protected void showQuickErrorMessage(Context context, int messageId) {}
        };
        // Polls for up to about three seconds, letting the background work finish and the
        // main-looper callbacks run, until the error text appears.
        for (int i = 0; i < 300 && message.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, preloader.getVisibility());
        assertEquals(screen.getString(R.string.network_error_occured), message.getText().toString());

        // A tap on the error panel retries: the preloader shows and the error panel hides at once,
        // before the background work runs.
        error.performClick();
        assertEquals(View.VISIBLE, preloader.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        for (int i = 0; i < 300 && calls.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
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
        // The content intent carries the action under _action and each argument under _argument-
        // followed by its index from 0.
        Intent click = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("Show", click.getStringExtra("_action"));
        assertEquals("movie", click.getStringExtra("_argument-0"));
    }

    @Test
    public void smsIsSentAndItsResultsReachTheListeners() throws Exception {
        SmsMessage sms = new SmsMessage(screen, "1234", "CODE 5");
        sms.setSendReceiver(new SmsMessage.SmsEventListener() {
            public void onSuccess() { calls.add("sent"); }
            public void onError(int errorCode) { calls.add("send error " + errorCode); }
        }).setDeliveryReceiver(new SmsMessage.SmsEventListener() {
            public void onSuccess() { calls.add("delivered"); }
            public void onError(int errorCode) { calls.add("delivery error " + errorCode); }
        });
        ShadowSmsManager shadowSms = shadowOf(SmsManager.getDefault());
        // Clears earlier sends, so the null check below proves the refused send sent nothing.
        shadowSms.clearLastSentTextMessageParams();
        // Without SEND_SMS granted, sendSMS asks for the permission instead of sending.
        sms.sendSMS();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowSms.getLastSentTextMessageParams());
        sms.unregisterReceivers();

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        sms.sendSMS();
        ShadowSmsManager.TextSmsParams params = shadowSms.getLastSentTextMessageParams();
        assertEquals("1234", params.getDestinationAddress());
        assertEquals("CODE 5", params.getText());

        // A second message with its own send listener; its result must reach only that listener.
        new SmsMessage(screen, "99", "OTHER").setSendReceiver(new SmsMessage.SmsEventListener() {
            public void onSuccess() { calls.add("other sent"); }
            public void onError(int errorCode) { calls.add("other send error " + errorCode); }
        }).sendSMS();
        ShadowSmsManager.TextSmsParams other = shadowSms.getLastSentTextMessageParams();

        // Firing the captured PendingIntents stands in for the radio's reply. RESULT_OK calls
        // onSuccess, and any other code calls onError with that code, as delivery code 1 and the
        // other message's code 5 show.
        params.getSentIntent().send(screen, Activity.RESULT_OK, null);
        params.getDeliveryIntent().send(screen, 1, null);
        other.getSentIntent().send(screen, 5, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[sent, delivery error 1, other send error 5]", calls.toString());
        sms.unregisterReceivers();
    }
}
