/*
 * Runs the downloaders against a local HTTP server on the port named in obb_server_url, so the
 * real transfer code runs. Each test starts the server with no handlers and adds one only where a
 * download should succeed. It then builds CustomDownloaderActivity or DownloaderActivity and polls
 * until the activity finishes or shows its message dialog. Success must leave the obb's bytes and
 * a relaunch; failure must leave no obb, no .part file and no relaunch.
 */
package custom.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.my.evolution2.nativelibrary.LoadingActivity;
import com.my.evolution2.nativelibrary.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import google.downloader.DownloaderActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomDownloaderActivityTest
{
    /**
     * A short fixed body whose length is sent, so the downloader's completeness check applies.
     */
    private static final byte[] OBB = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private File obb;

    @Before
    public void startServer() throws IOException
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        obb = new File(LoadingActivity.getMainObbPath(app));
        // Only the port comes from the resource; the server binds to localhost.
        int port = Uri.parse(app.getString(R.string.obb_server_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.start();
    }

    @After
    public void stopServer()
    {
        // stop(0) closes the server at once, so the next test can bind the same port.
        server.stop(0);
    }

    /** Starts the downloader with the intent that LoadingActivity builds, and waits for its end. */
    private Activity download() throws InterruptedException
    {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Calling the agreement callback directly skips the dialog. With storage mounted and no
        // obb, the activity starts the downloader, and that intent is reused below.
        loading.userHasAcceptedGDPR(true);
        Intent intent = shadowOf(loading).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(CustomDownloaderActivity.class, intent).setup().get();
        // Polls at most 200 times, 50 ms apart (about 10 s), idling the main looper so work posted
        // by the download thread runs. It stops when the activity finishes or a support-library
        // AlertDialog appears; that class is the one showMessage uses, unlike the agreement
        // dialog, which is a framework AlertDialog.
        for (int i = 0; i < 200 && !activity.isFinishing()
                && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String messageShown()
    {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void closeMessageEndsWithoutRelaunch(Activity activity)
    {
        // After the looper idles, the dismissal runs the activity's dismiss listener, which
        // finishes it.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(obb.exists());
    }

    @Test
    public void downloadedObbRelaunchesApp() throws Exception
    {
        server.createContext("/" + obb.getName(), new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // Status 200 with the exact length, so the download passes the length check and
                // the rename.
                exchange.sendResponseHeaders(200, OBB.length);
                exchange.getResponseBody().write(OBB);
                exchange.close();
            }
        });
        Activity activity = download();
        assertTrue(activity.isFinishing());
        assertArrayEquals(OBB, Files.readAllBytes(obb.toPath()));
        // The relaunch goes to the launch activity, LoadingActivity.
        assertEquals(LoadingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorLeavesNoObbAndNoRelaunch() throws Exception
    {
        // No context is registered, so the server answers 404 and the download fails.
        Activity activity = download();
        assertEquals(app.getString(R.string.download_failed), messageShown());
        closeMessageEndsWithoutRelaunch(activity);
        assertFalse(new File(obb.getPath() + ".part").exists());
    }

    @Test
    public void storeDownloaderShowsLicenceRefusal()
    {
        Intent intent = new Intent().putExtra("mainActivity", LoadingActivity.class.getName());
        // The licensing stub refuses at once, so no request reaches the server.
        Activity activity = Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.download_not_licensed), messageShown());
        closeMessageEndsWithoutRelaunch(activity);
    }
}
