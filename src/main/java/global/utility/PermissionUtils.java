package global.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;

/**
 * Remembers which permissions the user has refused, to tell a first request from "never ask again".
 */
public class PermissionUtils
{
    private static final String PREFS_NAME = "permissions";

    private static SharedPreferences getPreferences(Activity activity)
    {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Records that the permission was refused.
     */
    public static void setShouldShowStatus(Activity activity, String permission)
    {
        getPreferences(activity).edit().putBoolean(permission, true).apply();
    }

    /**
     * True when the permission was refused before and the system would no longer show its
     * rationale, that is, the user chose "never ask again".
     */
    public static boolean neverAskAgainSelected(Activity activity, String permission)
    {
        return getPreferences(activity).getBoolean(permission, false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
