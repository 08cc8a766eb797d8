/*
 * Runs the app's start in Robolectric without a test framework around it. main hands this class to
 * JUnit, and its one test finds the launcher activity in the manifest and brings it up. It then
 * prints the application class, the activity class, and the message and positive button of the
 * last dialog shown.
 */
package com.my.evolution2.nativelibrary;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * README's start example, not a test: Robolectric plays the device. It builds the Application from
 * the manifest, starts the launcher activity, prints the app's log and what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    public static void main(String[] args)
    {
        // JUnitCore runs start() under RobolectricTestRunner. The exit code is 0 only when the
        // test passed and 1 otherwise.
        Result result = JUnitCore.runClasses(StartApp.class);
        System.out.println(result.wasSuccessful() ? "ended" : "failed: " + result.getFailures());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // This needs a launcher activity in the manifest; without one, launch is null and the next
        // lines throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launch: " + launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the first
        // screen exists afterwards. The intent is passed so getIntent() matches a real launch.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

        // The first screen must be a dialog with a message and a positive button; otherwise the
        // lookups below throw and the test fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Screen: " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                + " [" + ((Button) dialog.findViewById(android.R.id.button1)).getText() + "]");
    }
}
