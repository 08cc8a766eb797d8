package com.my.evolution2.nativelibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.Helpers;

import custom.downloader.CustomDownloaderActivity;

import global.utility.PermissionUtils;

import google.downloader.DownloaderActivity;

import java.io.File;

import ru.mail.mrgservice.MRGSGDPR;

/**
 * This activity shows GDPR agreement dialog.
 * It checks that storage permission is granted when it is necessary; if obb files are not
 * downloaded yet, it starts download process via a downloader activity.
 * If everything has done well, Evo2Activity is launched and this activity finishes.
 */
public class LoadingActivity extends Activity implements MRGSGDPR.MRGSGDPRDelegate
{
    private static final String TAG = "EVO2_LoadingActivity";

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult. Other codes go to
     * the base class.
     */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 102;

    /**
     * Set when the user is sent to the app settings screen, so that onResume re-checks the storage
     * permission on return.
     */
    private boolean waitingForPermissions;
    private MRGSGDPR gdpr;

    private static final String MRGS_APP_ID = "YOUR_MRGS_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // The rest of the flow starts only from the delegate callbacks: userHasAcceptedGDPR
        // continues loading, and errorShowingAgreement finishes the activity.
        gdpr = MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
        gdpr.setDelegate(this);
        gdpr.showDefaultAgreementAtActivity(this, MRGS_APP_ID);

        // Debug
        Log.i(TAG, "Definitions: ");
        Log.i(TAG, "  EVO2_DEV: " + Helpers.getBoolResourceValue(this, "EVO2_DEV"));
        Log.i(TAG, "  EVO2_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_TEST"));
        Log.i(TAG, "  EVO2_RELEASE: " + Helpers.getBoolResourceValue(this, "EVO2_RELEASE"));
        Log.i(TAG, "  EVO2_CONFIG_DEV: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_DEV"));
        Log.i(TAG, "  EVO2_CONFIG_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_TEST"));
        Log.i(TAG, "  EVO2_CONFIG_RELEASE: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_RELEASE"));
        Log.i(TAG, "  EVO2_FAKE_BANK: " + Helpers.getBoolResourceValue(this, "EVO2_FAKE_BANK"));
        Log.i(TAG, "  ENABLE_QUALITY_SETTINGS_CHANGE: " + Helpers.getBoolResourceValue(this, "ENABLE_QUALITY_SETTINGS_CHANGE"));
        Log.i(TAG, "  ASSET_BUNDELS: " + Helpers.getBoolResourceValue(this, "ASSET_BUNDELS"));
        Log.i(TAG, "  DELAY_BANK_LOADING: " + Helpers.getBoolResourceValue(this, "DELAY_BANK_LOADING"));
        Log.i(TAG, "  EVO2_CONFIG_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_TEST"));
        Log.i(TAG, "  EVO2_CONFIG_EXPERIMENTAL: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_EXPERIMENTAL"));
        Log.i(TAG, "  USE_APK_EXPANSION_FILES: " + Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES"));

        // If android 9, set device display cutouts mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // SHORT_EDGES lets the window extend into a cutout on the short screen edges. This
            // matches the cutout safe insets read later through Evo2Activity.rootView.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES set");
        }
        else
        {
            Log.i(TAG, "Build.VERSION.SDK_INT (" + Build.VERSION.SDK_INT +
                    ") < Build.VERSION_CODES.P (" + Build.VERSION_CODES.P + ")");
        }
    }

    /**
     * When expansion files are used, the obb check runs first, and it reaches the permission check
     * only once the main obb exists.
     */
    @Override
    public void userHasAcceptedGDPR(boolean withAdvertising)
    {
        // If we use apk expansion files, make sure the obb is downloaded first
        if (Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES"))
        {
            tryStartMainActivity();
            return;
        }

        checkPermissionsAndStartMainActivity();
    }

    @Override
    public void errorShowingAgreement()
    {
        // Stop application
        finish();
    }

    /**
     * On API 23 and higher without storage permission, this shows either the custom settings
     * dialog (after "never ask again") or the system prompt. It then returns and waits for
     * onRequestPermissionsResult or onResume. Below API 23 the permission is treated as granted.
     */
    private void checkPermissionsAndStartMainActivity()
    {
        Log.i(TAG, "check WRITE_EXTERNAL_STORAGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Android Marshmallow or higher
        {
            // External storage access
            boolean storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, "WRITE_EXTERNAL_STORAGE granted: " + storageGranted);
            if (!storageGranted)
            {
                boolean neverAskAgainSelected = PermissionUtils.neverAskAgainSelected(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.i(TAG, "WRITE_EXTERNAL_STORAGE neverAskAgainSelected: " + neverAskAgainSelected);

                if (neverAskAgainSelected)
                {
                    // We should show dialog
                    displayPermissionDialog();
                }
                else
                {
                    // Permission is not permanently denied. Show system dialog
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                }

                // either display system or custom dialog app will wait
                return;
            }
        }
        else
        {
            Log.i(TAG, "WRITE_EXTERNAL_STORAGE not necessary");
        }

        // If we are here it means we have all permissions granted , launch Evo2Activity
        launchEvo2Activity();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs when the user comes back from the settings screen. The dialog is shown again for as
        // long as the permission is still missing.
        if (waitingForPermissions)
        {
            // check for permissions to be granted
            boolean storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (storageGranted)
            {
                launchEvo2Activity();
            }
            else
            {
                // Display dialog again
                displayPermissionDialog();
            }
        }
    }

    /**
     * Finishing removes this activity from the back stack, so Back from the game does not return
     * to the loading screen.
     */
    private void launchEvo2Activity()
    {
        Intent intent = new Intent(this, Evo2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                // An empty grantResults, such as a cancelled request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    launchEvo2Activity();
                }
                else
                {
                    // Denied, show dialog
                    PermissionUtils.setShouldShowStatus(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    displayPermissionDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void displayPermissionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Helpers.getStringResource(this, "permissions_message"));
        // Not cancelable, so the user must pick either settings or exit.
        builder.setCancelable(false);
        builder.setPositiveButton(Helpers.getStringResource(this, "permissions_btn_ok"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The user hasn't allowed Storage or said Never Ask Again.
                // In both cases the app Settings can be shown

                waitingForPermissions = true;
                dialog.dismiss();
                final Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                final Uri uri = Uri.fromParts("package", getPackageName(), null);
                i.setData(uri);
                startActivity(i);
            }
        });
        builder.setNegativeButton(Helpers.getStringResource(this, "permissions_btn_exit"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The exit button moves the task back and ends the process instead of only
                // finishing the activity.
                LoadingActivity.this.moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });

        builder.show();
    }

    /**
     * Expansion-file builds flagged EVO2_DEV, EVO2_TEST or EVO2_RELEASE use
     * CustomDownloaderActivity. All others use DownloaderActivity, which is given this class name
     * as "mainActivity". Both use request code 1.
     */
    private void fetchObb()
    {
        boolean apkSplit = Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES");
        boolean inHouseBuild = Helpers.getBoolResourceValue(this, "EVO2_DEV")
                || Helpers.getBoolResourceValue(this, "EVO2_TEST")
                || Helpers.getBoolResourceValue(this, "EVO2_RELEASE");

        Log.i(TAG, "apkSplit: " + apkSplit);
        Log.i(TAG, "inHouseBuild: " + inHouseBuild);

        // If we are in-house, download *.apk expansion
        if (apkSplit && inHouseBuild)
        {
            Intent intent = new Intent(this, CustomDownloaderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 1);
        }
        else
        {
            Intent intent = new Intent(this, DownloaderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("mainActivity", this.getClass().getName());
            startActivityForResult(intent, 1);
        }
    }

    private boolean doesFileExist(String path)
    {
        return new File(path).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the one used by both downloader launches in fetchObb.
        if (requestCode == 1)
        {
            // Reentering this method will check everything again
            tryStartMainActivity();
        }
    }

    /**
     * Finishes when external storage is not mounted. If the main obb for this versionCode is
     * missing, it starts a download and finishes. Otherwise it goes on to the permission check.
     */
    private void tryStartMainActivity()
    {
        // If this versionCode hasn't been downloaded yet, start download
        String expPath = getExpansionFilePath(this);
        if (expPath == null)
        {
            Log.e(TAG, "onActivityResult: external storage is not available.");
            // stop application
            finish();
            return;
        }
        Log.i(TAG, "expPath: " + expPath);

        String mainPath = getMainObbPath(this);
        // getMainObbPath returns null only when external storage is not mounted, so this mirrors
        // the check above.
        if (TextUtils.isEmpty(mainPath))
        {
            Log.e(TAG, "onActivityResult: external storage is not available.");
            // stop application
            finish();
            return;
        }
        Log.i(TAG, "mainPath: " + mainPath);

        if (!doesFileExist(mainPath))
        {
            Log.w(TAG, "onActivityResult: external obb is not downloaded yet.");
            // download *.obb
            fetchObb();

            // stop this activity
            finish();
        }
        else
        {
            checkPermissionsAndStartMainActivity();
        }
    }

    /**
     * Returns the directory where the obb should be saved,
     * based on the name of this application's package.
     *
     * @param ctx the context of the application. Used for getting package name.
     * @return expansion file path or null if external storage is not mounted
     */
    static public String getExpansionFilePath(Context ctx)
    {
        String path = null;

        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED))
        {
            return null;
        }

        File root = Environment.getExternalStorageDirectory();
        // For example, root "/storage/emulated/0" and package "com.example.game" give
        // "/storage/emulated/0/Android/obb/com.example.game".
        path = String.format("%s/Android/obb/%s", root.getPath(), ctx.getPackageName());

        return path;
    }

    /**
     * Returns the filename of the main obb file,
     * based on the name of this application's package and its version code.
     *
     * @param ctx the context of the application. Used for getting package name.
     * @return OBB file path or null if external storage is not mounted
     */
    static public String getMainObbPath(Context ctx)
    {
        String path = null;

        String root = getExpansionFilePath(ctx);
        if (root == null)
            return null;

        String package_name = ctx.getPackageName();
        int version = getPackageVersionCode(ctx);

        // For example, versionCode 42 gives ".../main.42.com.example.game.obb". A file downloaded
        // for another versionCode will not be found.
        path = String.format("%s/main.%d.%s.obb", root, version, package_name);

        return path;
    }

    /**
     * Returns null when the package lookup throws NameNotFoundException.
     */
    private static PackageInfo getPackageInfo(Context ctx)
    {
        PackageInfo pi = null;
        try
        {
            pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }

        return pi;
    }

    static public int getPackageVersionCode(Context ctx)
    {
        return getPackageInfo(ctx).versionCode;
    }

    static public String getPackageVersionName(Context ctx)
    {
        return getPackageInfo(ctx).versionName;
    }
}
