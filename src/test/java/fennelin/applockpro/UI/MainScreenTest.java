/*
 * Tests MainActivity under Robolectric: drawer navigation and Back, the work done at start, and
 * the buttons of the settings and about screens. The work at start means moving an old private
 * folder, starting the screen service and asking for usage access. Results are read from the
 * fragment in frame_container, the action bar title, the "AppLockPrefName" preferences and the
 * activities and services the application records as started or stopped. startMain drains what
 * start-up launches, so a test sees only the launches caused by its own clicks.
 */
package fennelin.applockpro.UI;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.AppLockingService;
import fennelin.applockpro.Utils.OverlayPermission;
import fennelin.applockpro.Utils.SwitchButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("AppLockPrefName", Context.MODE_PRIVATE);

    private MainActivity startMain() {
        // setup() takes the activity through create, start, resume and visible. The two loops
        // below then take recorded activity and service starts until each queue returns null.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        while (shadowOf(app).getNextStartedService() != null) ;
        return main;
    }

    /**
     * drawerRow is the position in the drawer list: 0 is the AppLock screen, 3 Settings and 4
     * About us. The looper is idled so the fragment change is applied before the next check.
     */
    private static void open(MainActivity main, int drawerRow) {
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, drawerRow, drawerRow);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A full press, down then up, followed by an idle so a popped fragment is in place when the
     * test reads it.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawerNavigatesAndBackStepsThroughVisitedScreens() {
        MainActivity main = startMain();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof AppLockFragment);
        assertEquals("AppLock", title(main));

        open(main, 3);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SettingsFragment);
        // Settings then About us are opened in turn; Back from About us returns to Settings and
        // its fragment.
        open(main, 4);
        assertEquals("About us", title(main));
        back(main);
        assertEquals("Settings", title(main));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SettingsFragment);
        // Reopening row 0 shows AppLock with one back-stack entry left, yet Back from there
        // finishes the activity.
        open(main, 0);
        assertEquals("AppLock", title(main));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void startMovesTheOldPrivateFolderAndStartsTheScreenService() throws Exception {
        // The file sits under the old .PrivateData folder; starting MainActivity moves it to
        // .applocklite and keeps its relative path.
        File old = new File(Environment.getExternalStorageDirectory(), ".PrivateData/.Photos/kept.jpg");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".applocklite/.Photos/kept.jpg").exists());
        assertFalse(old.exists());
        // The first started service carries screen_state "true", the value ScreenStateReceiver
        // sends when the screen comes on.
        Intent screen = shadowOf(app).getNextStartedService();
        assertEquals("true", screen.getStringExtra("screen_state"));
    }

    @Test
    public void missingUsageAccessOpensSettingsWithAHint() {
        // With usage stats reported as ignored, the start opens the usage access settings and
        // starts OverlayPermission. The loops skip any other launches recorded before them.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent settings;
        do {
            settings = nextStarted();
        } while (!Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(settings.getAction()));
        Intent hint;
        do {
            hint = shadowOf(app).getNextStartedService();
        } while (!OverlayPermission.class.getName().equals(hint.getComponent().getClassName()));

        // The hint service is created from the intent it was started with; after five seconds of
        // looper time it has stopped itself.
        Robolectric.buildService(OverlayPermission.class, hint).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(OverlayPermission.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void settingsSwitchTypesAndReset() {
        MainActivity main = startMain();
        open(main, 3);
        SwitchButton lockSwitch = main.findViewById(R.id.lockSwitch);
        // The switch starts checked. Each tap flips isLockEnabled and stops or starts
        // AppLockingService to match.
        assertTrue(lockSwitch.isChecked());
        lockSwitch.performClick();
        assertFalse(prefs.getBoolean("isLockEnabled", true));
        assertEquals(AppLockingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        lockSwitch.performClick();
        assertTrue(prefs.getBoolean("isLockEnabled", false));
        assertEquals(AppLockingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The PIN type opens PasswordLock with changePassword so that a new PIN is created; the
        // pattern type opens PatternLock.
        main.findViewById(R.id.pinType).performClick();
        Intent pin = nextStarted();
        assertEquals(PasswordLock.class.getName(), pin.getComponent().getClassName());
        assertTrue(pin.getBooleanExtra("changePassword", false));
        main.findViewById(R.id.patterntype).performClick();
        assertEquals(PatternLock.class.getName(), nextStarted().getComponent().getClassName());

        main.findViewById(R.id.patternVisibleCheckbox).performClick();
        assertTrue(prefs.getBoolean("patternVisible", false));

        // Reset opens SecurityQuestion with isreset, launched for a result with request code 15.
        main.findViewById(R.id.resetLinearLayout).performClick();
        Intent reset = nextStarted();
        assertEquals(SecurityQuestion.class.getName(), reset.getComponent().getClassName());
        assertTrue(reset.getBooleanExtra("isreset", false));
        assertEquals(15, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aboutSharesRatesAndSendsFeedback() {
        MainActivity main = startMain();
        open(main, 4);
        assertEquals("Version : 1.0", ((TextView) main.findViewById(R.id.txtVersion)).getText().toString());

        main.findViewById(R.id.shareapp).performClick();
        // Share opens a chooser. The text it offers sits in the wrapped intent's EXTRA_TEXT: the
        // tag string, then a newline and the store web link.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.tag)));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://play.google.com/store/apps/details?id=fennelin.applockpro"));

        // With no app resolving the market URI, rate opens the web link. Once a resolver is
        // registered for that URI, the market URI is opened instead.
        main.findViewById(R.id.rateapp).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=fennelin.applockpro", nextStarted().getDataString());
        Uri store = Uri.parse("market://details?id=fennelin.applockpro");
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new android.content.pm.ActivityInfo();
        storeApp.activityInfo.packageName = "com.store";
        storeApp.activityInfo.name = "com.store.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), storeApp);
        main.findViewById(R.id.rateapp).performClick();
        assertEquals(store, nextStarted().getData());

        // Feedback opens a mail composer through a mailto SENDTO intent.
        main.findViewById(R.id.feedback).performClick();
        Intent feedback = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());

        // A share target that is not installed only toasts. With com.whatsapp installed, the share
        // goes to that package as ACTION_SEND with the web link as its text.
        main.findViewById(R.id.facebook).performClick();
        assertEquals("App is not installed.", ShadowToast.getTextOfLatestToast());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        main.findViewById(R.id.whatsapp).performClick();
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=fennelin.applockpro", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
