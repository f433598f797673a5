package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    @Test
    public void startsTheNamedActivityWithTheActionAndFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dispatcher.class)
                .putExtra("_activity", Activity.class.getCanonicalName())
                .putExtra("_action", "Login").putExtra("_arguments", 1)
                .putExtra("_argument-0", "user");
        Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class, intent).create().get();

        Intent started = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("Login", started.getStringExtra("_action"));
        assertEquals(1, started.getIntExtra("_arguments", 0));
        assertEquals("user", started.getStringExtra("_argument-0"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(dispatcher.isFinishing());
    }

    @Test
    public void withoutATargetItOnlyFinishes() {
        Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).create().get();

        assertNull(shadowOf(dispatcher).getNextStartedActivity());
        assertTrue(dispatcher.isFinishing());
    }
}
