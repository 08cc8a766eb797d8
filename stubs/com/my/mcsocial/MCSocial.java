// Stand-in for the maker's social and sign-in SDK (not rebuilt): it does nothing.
package com.my.mcsocial;

import android.content.Context;

public class MCSocial
{
    public static void init(Context context)
    {
    }
}
