/*
 * Checks which view Evo2Activity keeps in its static rootView after setup. One test installs a
 * shadow whose getCurrentFocus asks the window, so the focused player view is found. The other
 * runs without that shadow, so the content frame is kept.
 */
package com.my.evolution2.nativelibrary;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Evo2ActivityTest
{
    /** Answers getCurrentFocus() from the window, as a device does; Robolectric's own answers null. */
    @Implements(Activity.class)
    public static class ShadowWindowFocusActivity extends ShadowActivity
    {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected View getCurrentFocus()
        {
            // The window reports the view that requested focus in onCreate, as a device would.
            return activity.getWindow().getCurrentFocus();
        }
    }

    @Test
    @Config(shadows = ShadowWindowFocusActivity.class)
    public void gameKeepsFocusedPlayerViewAsRootView()
    {
        // setup() runs create through resume, which is when rootView is chosen.
        Evo2Activity activity = Robolectric.buildActivity(Evo2Activity.class).setup().get();
        assertNotNull(Evo2Activity.rootView);
        // The player view's parent is the content frame, which shows that rootView is the view
        // passed to setContentView and not the frame.
        assertSame(activity.findViewById(android.R.id.content), Evo2Activity.rootView.getParent());
        // The insets listener is registered on API 27 only.
        assertNull(Evo2Activity.insetsCompat);
    }

    @Test
    public void gameKeepsContentViewWhenNothingHasFocus()
    {
        Evo2Activity activity = Robolectric.buildActivity(Evo2Activity.class).setup().get();
        // With no focused view reported, rootView falls back to the content frame itself.
        assertSame(activity.findViewById(android.R.id.content), Evo2Activity.rootView);
    }
}
