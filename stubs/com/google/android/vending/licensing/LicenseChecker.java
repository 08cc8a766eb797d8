// Stand-in for Google Play's licensing service, a licence server that can't be had here: it always
// refuses, so Google Play never hands out the expansion file's address.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    public interface Callback
    {
        void allow(String expansionFileUrl);

        void dontAllow();
    }

    public LicenseChecker(Context context)
    {
    }

    public void checkAccess(Callback callback)
    {
        callback.dontAllow();
    }
}
