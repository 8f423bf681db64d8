/*
 * Registered by AppLockingService for screen on and off; hands the state to ScreenService as the
 * string extra "screen_state": "false" when the screen goes off, "true" when it comes on.
 */
package fennelin.applockpro.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, ScreenService.class);
        service.putExtra("screen_state", Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? "false" : "true");
        context.startService(service);
    }
}
