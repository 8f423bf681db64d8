/*
 * Static helpers shared by the screens: starting and stopping the lock service, the usage-stats
 * permission that the service needs to see the foreground app, and the store and share intents of
 * the about screen.
 */
package fennelin.applockpro.Utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.widget.Toast;

public class AppLockController {

    public static void startLockService(Context context) {
        context.startService(new Intent(context, AppLockingService.class));
    }

    public static void stopLockService(Context context) {
        context.stopService(new Intent(context, AppLockingService.class));
    }

    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Opens the usage access settings and shows the OverlayPermission hint over them.
     */
    public static void requestUsageStatsPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        context.startService(new Intent(context, OverlayPermission.class));
    }

    /**
     * The store app's page for the package, or its web page when no store app can open it.
     */
    public static void openPlayStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sends the text to the given app, or says that the app is not installed.
     */
    public static void shareWithApp(Context context, String appPackage, String text) {
        try {
            context.getPackageManager().getPackageInfo(appPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, "App is not installed.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(appPackage);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
