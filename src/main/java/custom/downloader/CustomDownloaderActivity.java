/*
 * Downloads the main expansion file over HTTP while a text view shows the percentage, then starts
 * a follow-up activity and finishes. onCreate builds the view and calls startDownload, which a
 * subclass may override to get the address elsewhere; either way download does the transfer. Every
 * screen change (progress, relaunch, error dialog) is sent back to the UI thread with
 * runOnUiThread. The bytes go to a .part file beside the target, and that file replaces the obb
 * only after the length check and the rename succeed.
 */
package custom.downloader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.my.evolution2.nativelibrary.LoadingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * In-house builds: downloads the main obb from the in-house server (the string resource
 * obb_server_url, with the obb file name appended), then starts the app's launch activity again,
 * which finds the obb and goes on.
 */
public class CustomDownloaderActivity extends Activity
{
    private static final String TAG = "EVO2_CustomDownloader";

    /**
     * Set in onCreate before the first showProgress, and written only on the UI thread afterwards.
     */
    private TextView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        progressView = new TextView(this);
        setContentView(progressView);
        // Puts 0% on screen before the thread starts, so the view has text while the connection
        // opens.
        showProgress(0);
        startDownload();
    }

    /**
     * DownloaderActivity overrides this to ask Google Play for the address instead.
     */
    protected void startDownload()
    {
        // The address is obb_server_url, then "/", then the obb file's name; for example
        // main.1.<package>.obb is fetched from <url>/main.1.<package>.obb. Storage must be
        // mounted, because a null path makes new File throw.
        String url = Helpers.getStringResource(this, "obb_server_url") + "/"
                + new File(LoadingActivity.getMainObbPath(this)).getName();
        // The package's launch activity starts again from the beginning and looks for the obb
        // anew.
        download(url, getPackageManager().getLaunchIntentForPackage(getPackageName()));
    }

    /**
     * Downloads url off the main thread to a temporary file beside the main obb and renames it only
     * when complete, then starts next and finishes. On failure no file stays, and the user is told.
     */
    protected void download(final String url, final Intent next)
    {
        final File obb = new File(LoadingActivity.getMainObbPath(this));
        // The .part file sits in the same directory as the obb, so the final renameTo never
        // crosses directories.
        final File part = new File(obb.getPath() + ".part");
        Log.i(TAG, "download " + url + " to " + obb);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The result of mkdirs is not checked. If the directory is missing,
                    // FileOutputStream throws and the catch below handles it.
                    obb.getParentFile().mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // getResponseCode sends the request. Any status other than 200, redirects
                    // included, is treated as a failure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    // getContentLength gives -1 when the length is unknown or too big for an int.
                    // size is then non-positive, so both the progress updates and the completeness
                    // check are skipped.
                    long size = connection.getContentLength();
                    long done = 0;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
                    {
                        byte[] buffer = new byte[64 * 1024];
                        // read returns -1 at the end of the stream. With a non-empty buffer it
                        // never returns 0, so > 0 ends the loop only at the end.
                        for (int n; (n = in.read(buffer)) > 0; )
                        {
                            out.write(buffer, 0, n);
                            // Progress is updated only when the whole percent changes. With size
                            // 1000, a read that takes done from 5 to 15 moves from 0 to 1 and
                            // updates once. The long arithmetic keeps done * 100 from overflowing.
                            if (size > 0 && (done + n) * 100 / size != done * 100 / size)
                            {
                                showProgress((int) ((done + n) * 100 / size));
                            }
                            done += n;
                        }
                    }
                    // A stream cut off early shows up here, but only when the server sent a
                    // length.
                    if (size > 0 && done != size)
                    {
                        throw new IOException("incomplete download: " + done + " of " + size + " bytes");
                    }
                    // Only now does the file get the obb's name, so a partial download never
                    // carries it.
                    if (!part.renameTo(obb))
                    {
                        throw new IOException("cannot rename " + part);
                    }
                    Log.i(TAG, "downloaded " + done + " bytes");
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs on the UI thread after the file is in place.
                            startActivity(next);
                            finish();
                        }
                    });
                }
                catch (IOException e)
                {
                    // MalformedURLException is an IOException, so a bad address lands here too.
                    // The .part file is deleted, and closing the message ends the activity without
                    // a relaunch.
                    Log.e(TAG, "download failed", e);
                    part.delete();
                    showMessage(Helpers.getStringResource(CustomDownloaderActivity.this, "download_failed"));
                }
            }
        }).start();
    }

    /**
     * Callable from any thread. The text is the download_progress format string with percent as
     * its argument.
     */
    private void showProgress(final int percent)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressView.setText(String.format(Helpers.getStringResource(CustomDownloaderActivity.this, "download_progress"), percent));
            }
        });
    }

    /**
     * Shows the message; closing it finishes this activity without starting anything.
     */
    protected void showMessage(final String message)
    {
        // download calls this from its background thread, so the dialog is built on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(CustomDownloaderActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                // OK has no listener of its own; it only dismisses the dialog,
                                // which runs this. The back key ends here the same way.
                                finish();
                            }
                        })
                        .show();
            }
        });
    }
}
