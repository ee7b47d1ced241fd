/*
 * Decides whether the installed package file was last modified inside a promotion's date window,
 * taking that file's timestamp as the install or update time.
 */
package fema.premium;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class InstallTimeChecker {

    public static boolean isPromotionTime(Context ctxt, Promotion p) {
        String myPkgName = ctxt.getPackageName();
        PackageManager pm = ctxt.getPackageManager();
        // A null date, from an unknown package or a missing file, counts as outside every
        // promotion.
        Date compileTime = apkUpdateTime(pm, myPkgName);
        if (compileTime == null)
            return false;

        System.out.println("installtime = "+StringUtils.toCompleteDateAndTime(ctxt, compileTime, true, true, true));
        try {
            Calendar startBound = new GregorianCalendar();
            startBound.setTime(new Date(p.getDateStart()));
            Calendar endBound = new GregorianCalendar();
            endBound.setTime(new Date(p.getDateEnd()));
            // The end is widened by 28 hours, so an end at midnight starting a day closes the
            // window at 04:00 the next day; both comparisons are strict, so a time exactly on a
            // bound is outside.
            endBound.add(Calendar.HOUR_OF_DAY, 28);

            System.out.println("startBound.getTime() = "+StringUtils.toCompleteDateAndTime(ctxt, startBound.getTime(), true, true, true));
            System.out.println("endBound.getTime() = "+StringUtils.toCompleteDateAndTime(ctxt, endBound.getTime(), true, true, true));

            return compileTime.after(startBound.getTime()) && compileTime.before(endBound.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the last-modified time of the file at the package's sourceDir, or null when the
     * lookup fails or the file does not exist.
     */
    public static Date apkUpdateTime(PackageManager packageManager, String pkgname) {
        Date lastDate = null;
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgname, 0);
            File f = new File(appInfo.sourceDir);
            if (f.exists())
                lastDate = new Date(f.lastModified());
        } catch (PackageManager.NameNotFoundException e) {
        }

        return lastDate;
    }

}
