/*
 * Tests the app-locking service, screen on/off handling and the app list that chooses locked apps.
 * The service is created with its static timer cancelled, and each test drives a check itself:
 * bringToFront records a foreground package in the usage-stats shadow, then calls onStart. A lock
 * screen shows up as an activity started on the application, whose class and extras are checked.
 * The locked-app list and lock type are read from the "AppLockPrefName" preferences, which tests
 * rewrite between steps.
 */
package fennelin.applockpro.Utils;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

import fennelin.applockpro.R;
import fennelin.applockpro.UI.MainActivity;
import fennelin.applockpro.UI.PasswordLock;
import fennelin.applockpro.UI.PatternLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the service and MainActivity read, with the keys lockedApp,
     * lock_type and isLockEnabled.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("AppLockPrefName", Context.MODE_PRIVATE);
    private AppLockingService service;
    /**
     * Starts 100 s in the past, so each step's timestamp, one second later than the last, still
     * lies before now.
     */
    private long time = System.currentTimeMillis() - 100_000;

    /** Starts the service as the system would, without its 500 ms polling thread. */
    @Before
    public void startService() throws InterruptedException {
        // Stored as the package name followed by "##". The app-list test shows one click producing
        // exactly "com.locked##".
        prefs.edit().putString("lockedApp", "com.locked##").apply();
        service = Robolectric.buildService(AppLockingService.class).create().get();
        // With the periodic checks cancelled, only the test's onStart calls run a check.
        AppLockingService.timer.cancel();
        Thread.sleep(100);
        // A package other than com.locked, so the first locked app counts as a change of front
        // app.
        AppLockingService.lastPackage = "com.launcher";
    }

    private void bringToFront(String packageName) {
        time += 1000;
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        // Recorded both as a daily usage-stats entry and as a MOVE_TO_FOREGROUND event, all at the
        // same timestamp.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(time).setLastTimeStamp(time).setLastTimeUsed(time).build());
        usage.addEvent(packageName, time, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The check happens within this call, since tests read the started activity straight
        // after.
        service.onStart(new Intent(), 1);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void lockedAppInFrontShowsItsLockScreen() {
        bringToFront("com.locked");
        Intent lock = nextStarted();
        assertEquals(PasswordLock.class.getName(), lock.getComponent().getClassName());
        // The lock screen is told it guards another app and which package that is.
        assertTrue(lock.getBooleanExtra("isOtherApp", false));
        assertEquals("com.locked", lock.getStringExtra("packagename"));

        // The same app again, a whitelisted package and an unlocked one each start nothing.
        bringToFront("com.locked");
        assertNull("the same app again", nextStarted());
        bringToFront("android");
        assertNull("whitelisted", nextStarted());
        bringToFront("com.open");
        assertNull("not locked", nextStarted());

        // lock_type 2 selects the pattern screen instead of the password one.
        prefs.edit().putInt("lock_type", 2).apply();
        bringToFront("com.locked");
        assertEquals(PatternLock.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void screenOffLocksTheAppInFrontAgain() {
        bringToFront("com.locked");
        // Discards the first lock screen.
        nextStarted();

        new ScreenStateReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        Intent off = shadowOf(app).getNextStartedService();
        // The receiver passes the screen state to ScreenService as the string "false", not a
        // boolean.
        assertEquals("false", off.getStringExtra("screen_state"));
        Robolectric.buildService(ScreenService.class, off).create().startCommand(0, 1);
        new ScreenStateReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        Intent on = shadowOf(app).getNextStartedService();
        assertEquals("true", on.getStringExtra("screen_state"));
        Robolectric.buildService(ScreenService.class, on).create().startCommand(0, 2);
        // After screen on, ScreenService starts the locking service again.
        assertEquals(AppLockingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        bringToFront("com.locked");
        // After the off/on cycle, the same app locks again with no other app in between.
        assertEquals(PasswordLock.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void serviceRestartsItselfOnlyWhileEnabled() {
        // Destroying the service while enabled starts it again.
        service.onDestroy();
        assertEquals(AppLockingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With isLockEnabled false, destroying it starts nothing.
        prefs.edit().putBoolean("isLockEnabled", false).apply();
        Robolectric.buildService(AppLockingService.class).create().destroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A minimal launcher entry whose label comes from nonLocalizedLabel and whose activity name is
     * the package name plus ".Main".
     */
    private static ResolveInfo launcherEntry(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void appListLocksAppsAndIndexBarJumps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = new ArrayList<>();
        apps.add(launcherEntry("com.locked", "apple Notes"));
        apps.add(launcherEntry("com.zebra", "Zebra"));
        // Twelve entries, A to L, so the list has 14 entries.
        for (char letter = 'A'; letter <= 'L'; letter++) {
            apps.add(launcherEntry("com.app." + letter, letter + " app"));
        }
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, apps);
        prefs.edit().putString("lockedApp", "").apply();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(((ResolveInfo) adapter.getItem(i)).activityInfo.packageName);
        }
        assertFalse(shown.contains(app.getPackageName()));
        assertEquals("com.app.A", shown.get(0));
        // Sorted ignoring case: "A app" (0), "apple Notes" (1), "B app" to "L app" (2 to 12),
        // "Zebra" (13).
        assertEquals("com.locked", shown.get(1));
        assertEquals("com.zebra", shown.get(13));

        // Clicking a row toggles its lock and writes the list back to the preferences.
        adapter.getView(1, null, list).performClick();
        assertEquals("com.locked##", prefs.getString("lockedApp", ""));
        bringToFront("com.locked");
        assertEquals(PasswordLock.class.getName(), nextStarted().getComponent().getClassName());
        adapter.getView(1, null, list).performClick();
        // A second click unlocks it, and the service's static list becomes "" too.
        assertEquals("", AppLockingService.lockedApps);
        // com.open comes in between, so com.locked is a new front app, yet nothing is started.
        bringToFront("com.open");
        bringToFront("com.locked");
        assertNull(nextStarted());

        float density = app.getResources().getDisplayMetrics().density;
        // A tap 20 dp from the right edge and 10 dp from the bottom of the list.
        float x = list.getWidth() - 20 * density, y = list.getHeight() - 10 * density;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The tap scrolls the list, so later rows up to position 12 become visible.
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertTrue(list.getLastVisiblePosition() >= 12);
    }
}
