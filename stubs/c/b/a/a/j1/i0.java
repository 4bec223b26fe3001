// Stand-in for the video player library's utility class, which no registry serves here:
// builds the user agent string.
package c.b.a.a.j1;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class i0 {
    private i0() {}

    /** applicationName/versionName (Linux;Android release); "?" when the version is unknown. */
    public static String T(Context context, String applicationName) {
        String versionName = null;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // unknown version
        }
        if (versionName == null) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
