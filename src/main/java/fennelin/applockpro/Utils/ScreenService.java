/*
 * Acts on the screen state handed over in the "screen_state" extra. With the screen off, the
 * service's last package is set to a name no app has, as the lock screens' onStop do, so the
 * locked app in front is locked again once the screen is back. With the screen on, the lock
 * service is started while locking is enabled.
 */
package fennelin.applockpro.Utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("false".equals(intent.getStringExtra("screen_state"))) {
            AppLockingService.lastPackage = "package";
        } else if (getSharedPreferences("AppLockPrefName", MODE_PRIVATE).getBoolean("isLockEnabled", true)) {
            AppLockController.startLockService(this);
        }
        return START_NOT_STICKY;
    }
}
