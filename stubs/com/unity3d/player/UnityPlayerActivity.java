// Stand-in for the Unity engine's player activity (not rebuilt): its content view is one focusable
// view that takes focus, as the player's view does, so getCurrentFocus() finds it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View playerView = new View(this);
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);
        setContentView(playerView);
        playerView.requestFocus();
    }
}
