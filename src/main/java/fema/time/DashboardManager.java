/*
 * Only logs a verbose "dashboard started" message when start is called.
 */
package fema.time;

import android.content.Context;
import android.util.Log;

import fema.time.debug.SysOut;

public class DashboardManager {
    public static void start(Context c) {
        SysOut.sysOut("dashboard started",Log.VERBOSE);
    }
}
