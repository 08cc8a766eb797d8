/*
 * Application subclass with multidex support that stores the application context in a static field
 * during onCreate and initialises MRGService and MCSocial with it. Static helpers, callable
 * without an instance, then answer device queries: Play Services and Play Games availability,
 * whether notifications are enabled, left and right cutout safe insets taken from
 * Evo2Activity.rootView, and the SHA-1 fingerprint of the app's signing certificate. Every helper
 * except getSafeInsets and byte2HexFormatted reads the static context, so they must run after
 * onCreate.
 */
package com.my.evolution2.nativelibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationManagerCompat;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.my.mcsocial.MCSocial;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import ru.mail.mrgservice.MRGService;

public class Evo2LibraryApplication extends MultiDexApplication
{
    private static final String TAG = "EVO2_Evo2LibApp";

    /**
     * Null until onCreate runs; it holds the application context rather than an activity, so it is
     * not tied to any single screen.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        MRGService.setAppContext(context);
        MCSocial.init(context);
    }

    /**
     * True only when Play Services reports SUCCESS and the Play Games package is installed with a
     * versionCode of at least 55000000; for example, 54999999 gives false, and a missing package
     * gives false through NameNotFoundException.
     */
    public static boolean isGooglePlayServicesAvailable()
    {
        boolean available = false;
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS)
        {
            try
            {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo("com.google.android.play.games", 0);
                if (pi.versionCode < 55000000) {
                    available = false;
                }
                else {
                    available = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                available = false;
            }
        }
        else
        {
            available = false;
        }

        return available;
    }

    /**
     * Any exception while reading the setting is printed and reported as false, so callers always
     * get a boolean.
     */
    public static boolean areNotificationsEnabled()
    {
        boolean notificationsEnabled = false;

        try
        {
            NotificationManagerCompat compat = NotificationManagerCompat.from(context);
            notificationsEnabled = compat.areNotificationsEnabled();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            notificationsEnabled = false;
        }

        return notificationsEnabled;
    }

    /**
     * Returns {left, right} cutout safe insets in pixels, or null when they cannot be read:
     * rootView is unset or detached, there are no root insets, or there is no cutout.
     */
    public static int[] getSafeInsets()
    {
        int[] safeInsets = null;

        // The three version tests together reduce to API 28 or higher, the level where
        // DisplayCutout and getDisplayCutout exist.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O_MR1 // if Android 8.1 or higher
            && Build.VERSION.SDK_INT !=  Build.VERSION_CODES.O_MR1 // if NOT Android 8.1
            && Build.VERSION.SDK_INT >  Build.VERSION_CODES.O_MR1 // if Android version is higher than 8.1
            && Evo2Activity.rootView != null
            && Evo2Activity.rootView.isAttachedToWindow())
        {
            WindowInsets insets = Evo2Activity.rootView.getRootWindowInsets();
            if (insets != null)
            {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null)
                {
                    safeInsets = new int[2];
                    safeInsets[0] = cutout.getSafeInsetLeft();
                    safeInsets[1] = cutout.getSafeInsetRight();
                }
            }
        }

        return safeInsets;
    }

    /**
     * Loads the package's signatures, parses the first one as an X.509 certificate, hashes its DER
     * encoding with SHA-1 and formats the 20 bytes as colon-separated hex. Each failing step
     * prints its exception and the method returns null. Only the first signature is used.
     */
    public static String getCertificateSHA1Fingerprint()
    {
        byte[] fingerprintArray = null;
        PackageInfo packageInfo = null;
        try
        {
            PackageManager manager = context.getPackageManager();
            packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        CertificateFactory cf = null;
        try
        {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }

        X509Certificate cert = null;
        try
        {
            InputStream input = new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
            cert = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }

        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            fingerprintArray = digest.digest(cert.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return fingerprintArray == null ? null : byte2HexFormatted(fingerprintArray);
    }

    /**
     * Turns each byte into two uppercase hex digits joined by colons; for example, {5, -85} gives
     * 05:AB, and an empty array gives an empty string.
     */
    public static String byte2HexFormatted(byte[] arr)
    {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++)
        {
            // Negative bytes are sign-extended, so -85 yields ffffffab; the next lines pad
            // one-digit results and keep only the last two digits.
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            if (i < (arr.length - 1)) str.append(':');
        }
        return str.toString();
    }
}
