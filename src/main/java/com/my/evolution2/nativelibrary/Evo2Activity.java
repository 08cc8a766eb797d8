/*
 * Hosts the Unity player, forwards lifecycle events to the MCSLifecycle helper and attaches itself
 * to MCSGoogleGames when created. On API 27 and higher, onCreate publishes a view through the
 * static rootView, which Evo2LibraryApplication.getSafeInsets reads to find display cutout insets.
 * On API 27 alone, it also registers a window insets listener that keeps the latest insets in
 * insetsCompat and logs the system window insets.
 */
package com.my.evolution2.nativelibrary;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.Log;
import android.view.View;

import com.my.mcsocial.MCSGoogleGames;
import com.my.mcsocial.MCSLifecycle;
import com.unity3d.player.UnityPlayerActivity;

public class Evo2Activity extends UnityPlayerActivity
{
    private static final String TAG = "EVO2_Evo2Activity";

    /**
     * Assigned only in onCreate on API 27 and higher. It is the focused view at that moment, or the
     * content view when nothing has focus yet. Readers must check for null and window attachment.
     */
    public static View rootView;
    /**
     * Written only by the listener registered in onCreate, so it stays null on every API level
     * other than 27, and until the first insets dispatch; each dispatch replaces the previous
     * value.
     */
    public static WindowInsetsCompat insetsCompat;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MCSGoogleGames.instance().attachGameActivity(this);

        MCSLifecycle.onCreate(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            Log.i(TAG, "Build.VERSION.SDK_INT (" + Build.VERSION.SDK_INT +
                    ") >= Build.VERSION_CODES.O_MR1 (" + Build.VERSION_CODES.O_MR1 + ")");

            rootView = getCurrentFocus() != null ? getCurrentFocus() : findViewById(android.R.id.content);
            // Together with the outer check, this limits the listener to API 27 exactly; on 28 and
            // above, cutout insets are read from rootView on demand instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            {
                ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener()
                {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsetsCompat)
                    {
                        insetsCompat = windowInsetsCompat;
                        Log.i(TAG, "insetsCompat.hasSystemWindowInsets(): " + insetsCompat.hasSystemWindowInsets());
                        if (insetsCompat.hasSystemWindowInsets())
                        {
                            Log.i(TAG, "insetsCompat.getSystemWindowInsetLeft(): " + insetsCompat.getSystemWindowInsetLeft());
                            Log.i(TAG, "insetsCompat.getSystemWindowInsetTop(): " + insetsCompat.getSystemWindowInsetTop());
                            Log.i(TAG, "insetsCompat.getSystemWindowInsetRight(): " + insetsCompat.getSystemWindowInsetRight());
                            Log.i(TAG, "insetsCompat.getSystemWindowInsetBottom(): " + insetsCompat.getSystemWindowInsetBottom());
                        }
                        // Returning the insets unconsumed lets them continue on to child views,
                        // while this listener replaces the view's default inset handling.
                        return windowInsetsCompat;
                    }
                });
            }
        }
        else
        {
            Log.i(TAG, "Build.VERSION.SDK_INT (" + Build.VERSION.SDK_INT +
                    ") < Build.VERSION_CODES.O_MR1 (" + Build.VERSION_CODES.O_MR1 + ")");
        }
    }

    @Override
    protected void onStart()
    {
        // The lifecycle helper sees each event before the Unity base class does, and the same
        // order holds in onStop and onActivityResult.
        MCSLifecycle.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        MCSLifecycle.onStop(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MCSLifecycle.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
