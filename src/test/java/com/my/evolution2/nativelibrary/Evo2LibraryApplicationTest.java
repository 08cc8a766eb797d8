/*
 * Tests the static helpers of Evo2LibraryApplication and LoadingActivity against Robolectric's
 * package manager, notification manager and storage state. Shadows and installed package records
 * supply what the emulated device lacks: Play services that report success, a Play Games package
 * and a signing certificate. Some helpers read static fields set by the app or by activities, so
 * tests that depend on them set those fields first.
 */
package com.my.evolution2.nativelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Evo2LibraryApplicationTest
{
    /** A self-signed test certificate (DER, base64). */
    private static final String CERTIFICATE = "MIIBdDCCARugAwIBAgIUOOP4ph7ZRtSQ7k2Qv82CKF/x6/cwCgYIKoZIzj0EAwIwDzENMAsGA1UEAwwEdGVzdDAgFw0yNjEyMTcyMzAwNTBaGA8yMTI2MTEyMzIzMDA1MFowDzENMAsGA1UEAwwEdGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABKPrPxl51QTWUAnipL/kkrxHT7iDxzCLA2KWdLoCGoxONI7m5m5TguerBywUJIbUAcOeGUP5oYHwXklhksmSItGjUzBRMB0GA1UdDgQWBBSPVYTT8cQYiSVOf/7Mg/nrkkNLqTAfBgNVHSMEGDAWgBSPVYTT8cQYiSVOf/7Mg/nrkkNLqTAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0cAMEQCICXu/A5nv/Q8D/Vvnif1r2tx5/Z7cW5C8wgvt1Kur5AiAiBbb3BxyQR59ktJJMr/yGJ6SOuM26SEsajC3FwWNr5TPw==";

    /** Play services reporting SUCCESS, which Robolectric's device lacks. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class ShadowPlayServicesAvailable
    {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion)
        {
            // Reports SUCCESS whatever minApkVersion is, so only the Play Games check decides the
            // result.
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Robolectric makes a fresh application for each test, and JUnit a fresh instance, so this is
     * the current test's app.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startKeepsApplicationContext()
    {
        assertTrue(app instanceof Evo2LibraryApplication);
        // The application stores itself in the static context when it is created.
        assertSame(app, Evo2LibraryApplication.context);
    }

    @Test
    public void playServicesInvalidGivesFalse()
    {
        // Without the shadow, Robolectric's Play services check does not give SUCCESS, so the
        // helper answers false.
        assertFalse(Evo2LibraryApplication.isGooglePlayServicesAvailable());
    }

    @Test
    @Config(shadows = ShadowPlayServicesAvailable.class)
    public void playGamesNeedsVersion55000000()
    {
        // Play services succeed, but no Play Games package is installed yet, so the result is
        // still false.
        assertFalse(Evo2LibraryApplication.isGooglePlayServicesAvailable());
        PackageInfo games = new PackageInfo();
        games.packageName = "com.google.android.play.games";
        // 54999999 is one below the boundary and gives false; 55000000 gives true, so the minimum
        // is inclusive.
        games.versionCode = 54999999;
        shadowOf(app.getPackageManager()).installPackage(games);
        assertFalse(Evo2LibraryApplication.isGooglePlayServicesAvailable());
        games.versionCode = 55000000;
        // Installing again replaces the earlier record with the new version code.
        shadowOf(app.getPackageManager()).installPackage(games);
        assertTrue(Evo2LibraryApplication.isGooglePlayServicesAvailable());
    }

    @Test
    public void notificationsFollowNotificationManager()
    {
        // Robolectric starts with notifications enabled.
        assertTrue(Evo2LibraryApplication.areNotificationsEnabled());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(Evo2LibraryApplication.areNotificationsEnabled());
    }

    @Test
    public void safeInsetsNeedRootView()
    {
        // rootView is static and may hold a view from another test, so it is cleared here. With no
        // root view there are no insets to read, which gives null.
        Evo2Activity.rootView = null;
        assertNull(Evo2LibraryApplication.getSafeInsets());
    }

    @Test
    public void fingerprintIsSha1OfSigningCertificate() throws Exception
    {
        byte[] certificate = Base64.getDecoder().decode(CERTIFICATE);
        // Robolectric's package info has no signatures by default, so the certificate goes into
        // the record the package manager answers from.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};
        StringBuilder expected = new StringBuilder();
        // The expected value is worked out here independently: the SHA-1 of the DER bytes, each
        // byte as two uppercase hex digits, joined with colons. Twenty bytes give 59 characters.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate))
        {
            expected.append(expected.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        assertEquals(expected.toString(), Evo2LibraryApplication.getCertificateSHA1Fingerprint());
        // Bytes count as unsigned, so (byte) 0xFF, which is -1 in Java, becomes FF.
        assertEquals("0A:FF", Evo2LibraryApplication.byte2HexFormatted(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", Evo2LibraryApplication.byte2HexFormatted(new byte[0]));
    }

    @Test
    public void obbLocationNeedsMountedStorage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + app.getPackageName();
        // With storage mounted, the obb directory is the external storage directory plus
        // /Android/obb/ plus the package name.
        assertEquals(dir, LoadingActivity.getExpansionFilePath(app));
        // The main obb is named main.<versionCode>.<package>.obb; the test manifest's version code
        // is 1.
        assertEquals(dir + "/main.1." + app.getPackageName() + ".obb", LoadingActivity.getMainObbPath(app));
        assertEquals(1, LoadingActivity.getPackageVersionCode(app));
        assertEquals("1.0", LoadingActivity.getPackageVersionName(app));

        // Any state other than mounted gives null for both paths, so callers must check for null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(LoadingActivity.getExpansionFilePath(app));
        assertNull(LoadingActivity.getMainObbPath(app));
    }
}
