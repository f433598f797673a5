/*
 * Checks that an action intent made by DalmeriaActivity.actionIntent goes through Dispatcher.
 * Dispatcher starts the named screen class and finishes itself, and the screen built from the
 * started intent then runs its __Show method with the given argument. A second case shows that
 * Dispatcher with no target starts nothing and still finishes. The static field shown is the only
 * way the screen's action reports back to the test, so the test clears it before building the
 * screen.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    @Test
    public void anActionOnTheOwnClassRunsInANewInstance() {
        DispatcherTestScreen screen = Robolectric.buildActivity(DispatcherTestScreen.class).setup().get();
        Intent intent = screen.actionIntent(DispatcherTestScreen.class, "Show", "again");
        // The intent names Dispatcher rather than the screen class, so even an action on the
        // caller's own class goes through Dispatcher and opens a new instance.
        assertEquals(Dispatcher.class.getName(), intent.getComponent().getClassName());

        Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class, intent).create().get();
        Intent started = shadowOf(dispatcher).getNextStartedActivity();
        assertTrue(dispatcher.isFinishing());
        // Dispatcher finishes at once, so FLAG_ACTIVITY_FORWARD_RESULT is what lets a result from
        // the started screen reach whoever started Dispatcher.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        // Cleared first, so the assertion below passes only if the newly built screen ran its Show
        // action.
        DispatcherTestScreen.shown = null;
        Robolectric.buildActivity(DispatcherTestScreen.class, started).setup();
        assertEquals("again", DispatcherTestScreen.shown);
    }

    @Test
    public void withoutATargetItOnlyFinishes() {
        Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).create().get();

        assertNull(shadowOf(dispatcher).getNextStartedActivity());
        assertTrue(dispatcher.isFinishing());
    }
}

/** A screen with one action; top-level, since Dispatcher loads the class by its canonical name. */
class DispatcherTestScreen extends DalmeriaActivity {
    /**
     * Static because Robolectric builds a separate instance from the started intent, and the test
     * has to read the value afterwards.
     */
    static String shown;

    public void __Show(String text) {
        shown = text;
    }

    @Override
    protected void startApplication() {
    }

    @Override
    protected void onAlways() {
    }

    @Override
    protected void beforeAction() {
    }

    @Override
    protected void afterAction() {
    }
}
