// Stand-in for the maker's extension of the expansion downloader library: it looks the named bool or
// string up in the app's own resources.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers
{
    public static boolean getBoolResourceValue(Context context, String name)
    {
        return context.getResources().getBoolean(
                context.getResources().getIdentifier(name, "bool", context.getPackageName()));
    }

    public static String getStringResource(Context context, String name)
    {
        return context.getString(
                context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
