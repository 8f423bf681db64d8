/*
 * Watches which app is in the foreground and opens the PIN or pattern lock screen when the user
 * switches into a package listed in the stored locked-app string. On API 22 and above a timer
 * calls checkForegroundApp every 500 ms, and onStart also runs one check. Newer APIs detect the
 * foreground app from usage stats, while older ones ask ActivityManager. State lives in static
 * fields shared between calls, and lastPackage makes a lock screen fire only when the foreground
 * package changes. onDestroy restarts the service while locking is enabled.
 */
package fennelin.applockpro.Utils;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import fennelin.applockpro.UI.PasswordLock;
import fennelin.applockpro.UI.PatternLock;

public class AppLockingService extends Service {

    private Context context;
    public static ActivityManager activityManager;
    /**
     * lockedApps and whitelist are package names each followed by "##", matched with contains(pkg
     * + "##"); lockedApps is loaded from preferences only in onCreate.
     */
    public static String lockedApps, lastPackage,whitelist;
    /**
     * Non-null from the start, so the equals call in checkForegroundApp works even when no usage
     * stats have yet set it.
     */
    public static String foregroundPackage = "a";
    public static UsageStatsManager usageStatsManager;
    SharedPreferences prefs;
    static Timer timer;
    ScreenStateReceiver screenStateReceiver;

    static {
        lastPackage = "";
        whitelist = "android##com.google.android.gms##";
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ONCREATE ", " SERVICE ");
        context = this;
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        }
        prefs = getSharedPreferences("AppLockPrefName", Context.MODE_PRIVATE);
        lockedApps = prefs.getString("lockedApp", "");

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateReceiver = new ScreenStateReceiver();
        registerReceiver(screenStateReceiver, screenStateFilter);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            timer = new Timer();
            // Starts at once and repeats every 500 ms on the Timer's own thread, not the main
            // thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    checkForegroundApp();
                }
            }, 0, 500);
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        checkForegroundApp();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    // Synchronized, as onStart runs it on the main thread and the timer on its own.
    public synchronized void checkForegroundApp() {
        UsageEvents usageEvent;
        SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            long time = System.currentTimeMillis();
            // Looks back 150 seconds: at time 1,000,000 ms the window starts at 850,000 ms.
            final long SEARCH_TIME = time - (1000 * 150);
            List<UsageStats> appList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, SEARCH_TIME, time);
            Log.d("DDDDDDDD", appList.size() + " ");
            if (appList != null) {
                for (UsageStats usageStats : appList) {
                    // A TreeMap sorts by last-used time, so lastKey below is the most recently
                    // used app; entries with equal timestamps overwrite each other.
                    runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                }
                // get the current foreground app
                if (runningTask != null && !runningTask.isEmpty()) {
                    foregroundPackage = runningTask.get(runningTask.lastKey()).getPackageName();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (lockedApps.contains(foregroundPackage + "##")) {
                            usageEvent = usageStatsManager.queryEvents((time - 1000 * 150), time + 5);
                            // After the loop, event holds the newest event in the window. The
                            // check returns without locking when that event belongs to another
                            // package, or is a user interaction of the foreground package; only
                            // another event type from the foreground package lets the lock go ahead.
                            UsageEvents.Event event = new UsageEvents.Event();
                            while (usageEvent.hasNextEvent()) {
                                usageEvent.getNextEvent(event);
                            }
                            if ((foregroundPackage.equals(event.getPackageName()) && event.getEventType() == UsageEvents.Event.USER_INTERACTION) || !foregroundPackage.equals(event.getPackageName()))
                                return;
                        }
                    }

                }

            }
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                // API 21 takes the name of the first running app process.
                foregroundPackage = activityManager.getRunningAppProcesses().get(0).processName;
            } else {
                // API 20 and below uses the package of the top activity of the most recent task.
                foregroundPackage = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
            }
        }

        // Ignoring this app's own package means showing a lock screen never changes lastPackage.
        if (!foregroundPackage.equals(getPackageName())) {
            // The first package seen is only recorded; no lock screen is shown for it.
            if (TextUtils.isEmpty(lastPackage)) {
                lastPackage = foregroundPackage;
            } else if (!(lastPackage.equals(foregroundPackage))) {
              // Returning early leaves lastPackage unchanged: with lastPackage A, a switch to a
              // whitelisted W and then back to A finds A equal to lastPackage, so no lock is
              // shown.
              if(whitelist.contains(foregroundPackage+"##")) {
                  return;
              }
                if (lockedApps.contains(foregroundPackage + "##")) {
                    Log.d("NEW APP LOCKED", foregroundPackage);
                    // The default of 1 sends unset preferences to the PIN screen.
                    int lock_type = prefs.getInt("lock_type", 1);
                    if (lock_type == 2) {
                        Intent lockScreen = new Intent(this, PatternLock.class);
                        lockScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // NEW_TASK is required to start an activity from a Service context, and
                        // CLEAR_TASK clears whatever the lock screen's task already held.
                        lockScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        lockScreen.putExtra("isOtherApp", true);
                        lockScreen.putExtra("packagename", foregroundPackage);
                        context.startActivity(lockScreen);
                    } else {
                        Intent lockScreen = new Intent(this, PasswordLock.class);
                        lockScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        lockScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        lockScreen.putExtra("isOtherApp", true);
                        lockScreen.putExtra("packagename", foregroundPackage);
                        context.startActivity(lockScreen);
                    }
                }
                // Recorded even for unlocked apps, so later 500 ms ticks on the same package do
                // nothing.
                lastPackage = foregroundPackage;
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AppLockingService", "ON DESTROY");
        // The timer is static, so cancelling here stops the polling scheduled in onCreate.
        if(timer != null){
            timer.cancel();
        }
        unregisterReceiver(screenStateReceiver);
        try {
            SharedPreferences prefs = getSharedPreferences("AppLockPrefName", MODE_PRIVATE);
            // Restarts the service unless the enabled flag is false (default true), so stopping it
            // for good requires that flag to be written first.
            if (prefs.getBoolean("isLockEnabled", true)) {
                AppLockController.startLockService(context);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }
}
