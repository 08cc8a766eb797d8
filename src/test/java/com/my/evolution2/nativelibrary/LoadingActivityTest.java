/*
 * Drives LoadingActivity through its start-up branches with Robolectric. The inputs are the
 * agreement dialog, the storage state, the storage permission and whether an obb file exists. Each
 * test launches the activity through setup, presses dialog buttons, and then reads the next
 * started activity or the finishing flag. Work posted by a click runs only after the main looper
 * is idled, so click does that itself. Robolectric gives each test a fresh application, so stored
 * agreement and permission state does not carry over between tests.
 */
package com.my.evolution2.nativelibrary;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import custom.downloader.CustomDownloaderActivity;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Clicks a button (android.R.id.button1 is positive) of the dialog shown last. */
    private static void click(int button)
    {
        // getLatestDialog is whatever dialog was shown most recently, so a click must follow the
        // dialog it means to press.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Runs the work the click posted to the main thread, such as the activity's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LoadingActivity launch()
    {
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    private static String text(int id)
    {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static String started(LoadingActivity activity)
    {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // one, or null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * An empty file at the main obb path is enough for the activity to treat the obb as present.
     */
    private void obbPresent() throws IOException
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obb = new File(LoadingActivity.getMainObbPath(app));
        obb.getParentFile().mkdirs();
        obb.createNewFile();
    }

    @Test
    public void acceptedAgreementGoesOnToObbDownload()
    {
        // Storage is mounted but there is no obb file, so accepting leads to the downloader.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoadingActivity activity = launch();
        // The window is set to lay out into the short edges of a display cutout.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // button1 is the agreement dialog's Accept.
        click(android.R.id.button1);
        assertEquals(CustomDownloaderActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreementErrorFinishes()
    {
        LoadingActivity activity = launch();
        // Called directly, as the agreement SDK does when it cannot show its dialog.
        activity.errorShowingAgreement();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unmountedStorageFinishesWithoutDownload()
    {
        // With storage unmounted there is no obb path, so accepting just finishes the activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        LoadingActivity activity = launch();
        click(android.R.id.button1);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void grantedPermissionStartsGame() throws IOException
    {
        obbPresent();
        // The permission is already granted, so accepting goes straight to the game without a
        // request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        LoadingActivity activity = launch();
        click(android.R.id.button1);
        assertEquals(Evo2Activity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionLeadsToSettingsAndBack() throws IOException
    {
        obbPresent();
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity activity = controller.get();
        click(android.R.id.button1);
        // Without the permission, accepting requests it with the activity's request code. The
        // answer is then delivered by hand as a refusal.
        assertEquals(LoadingActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(LoadingActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
                new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        // A refusal brings up the permissions dialog, with OK leading to settings and a second
        // button to exit.
        assertEquals(app.getString(R.string.permissions_message), text(android.R.id.message));
        assertEquals(app.getString(R.string.permissions_btn_ok), text(android.R.id.button1));
        assertEquals(app.getString(R.string.permissions_btn_exit), text(android.R.id.button2));
        click(android.R.id.button1);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // OK opens this app's details page in system settings, named by a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Returning from settings is imitated with pause then resume. The activity checks again on
        // resume and, now that the permission is granted, starts the game.
        controller.pause().resume();
        assertEquals(Evo2Activity.class.getName(), started(activity));
    }

    @Test
    public void neverAskAgainShowsDialogAtOnce() throws IOException
    {
        obbPresent();
        LoadingActivity first = launch();
        click(android.R.id.button1);
        // This refusal is remembered, so later launches can tell "never ask again" from a first
        // request.
        first.onRequestPermissionsResult(LoadingActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
                new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        // Refused before, but the system still shows the rationale: ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        LoadingActivity second = launch();
        // The app was refused before, but the rationale is still offered, so the activity asks
        // again.
        assertNotNull(shadowOf(second).getLastRequestedPermission());

        // Kept so the third launch can be shown to bring up a new dialog rather than leave this
        // one.
        Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        LoadingActivity third = launch();
        // Refused before with no rationale means "never ask again": no request is made, and the
        // permissions dialog appears at once.
        assertNull(shadowOf(third).getLastRequestedPermission());
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.permissions_message), text(android.R.id.message));
    }
}
