package google.downloader;

import android.content.Intent;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.licensing.LicenseChecker;

import custom.downloader.CustomDownloaderActivity;

/**
 * Store builds: Google Play's licensing service hands the main obb's address to a licensed app
 * only. It is downloaded as CustomDownloaderActivity does, and then the activity named by the
 * extra "mainActivity" starts again.
 */
public class DownloaderActivity extends CustomDownloaderActivity
{
    private static final String TAG = "EVO2_Downloader";

    @Override
    protected void startDownload()
    {
        new LicenseChecker(this).checkAccess(new LicenseChecker.Callback()
        {
            @Override
            public void allow(String expansionFileUrl)
            {
                download(expansionFileUrl, new Intent().setClassName(DownloaderActivity.this,
                        getIntent().getStringExtra("mainActivity")));
            }

            @Override
            public void dontAllow()
            {
                Log.w(TAG, "Google Play did not confirm the licence");
                showMessage(Helpers.getStringResource(DownloaderActivity.this, "download_not_licensed"));
            }
        });
    }
}
