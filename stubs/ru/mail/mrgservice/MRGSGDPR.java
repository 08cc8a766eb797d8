// Small working replacement for the maker's GDPR agreement SDK: it shows an agreement dialog on the
// activity; accepting is remembered, so a later launch reports acceptance at once.
package ru.mail.mrgservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class MRGSGDPR
{
    public interface MRGSGDPRDelegate
    {
        void userHasAcceptedGDPR(boolean withAdvertising);

        void errorShowingAgreement();
    }

    public static class MRGSGDPRFactory
    {
        public static MRGSGDPR getMRGSGDPR()
        {
            return new MRGSGDPR();
        }
    }

    private MRGSGDPRDelegate delegate;

    public void setDelegate(MRGSGDPRDelegate delegate)
    {
        this.delegate = delegate;
    }

    public void showDefaultAgreementAtActivity(Activity activity, final String appId)
    {
        final SharedPreferences prefs = activity.getSharedPreferences("mrgs_gdpr", Activity.MODE_PRIVATE);
        if (prefs.getBoolean(appId, false))
        {
            delegate.userHasAcceptedGDPR(true);
            return;
        }
        try
        {
            new AlertDialog.Builder(activity)
                    .setTitle("Agreement")
                    .setMessage("To play, accept the terms of use and the privacy policy.")
                    .setCancelable(false)
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            prefs.edit().putBoolean(appId, true).apply();
                            delegate.userHasAcceptedGDPR(true);
                        }
                    })
                    .show();
        }
        catch (RuntimeException e)
        {
            delegate.errorShowingAgreement();
        }
    }
}
