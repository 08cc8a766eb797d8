// Stand-in for the maker's social and sign-in SDK (not rebuilt): it does nothing.
package com.my.mcsocial;

import android.app.Activity;

public class MCSGoogleGames
{
    private static final MCSGoogleGames INSTANCE = new MCSGoogleGames();

    public static MCSGoogleGames instance()
    {
        return INSTANCE;
    }

    public void attachGameActivity(Activity activity)
    {
    }
}
