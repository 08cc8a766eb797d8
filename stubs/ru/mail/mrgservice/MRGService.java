// Stand-in for the maker's services SDK (not rebuilt): it does nothing.
package ru.mail.mrgservice;

import android.content.Context;

public class MRGService
{
    public static void setAppContext(Context context)
    {
    }
}
