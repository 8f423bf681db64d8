/*
 * Shows a bottom-anchored overlay dialog above other apps for at most five seconds. onCreate
 * inflates the layout and adds it through WindowManager. The close button and a 5000 ms delayed
 * callback both stop the service through dismissOverlay, and onDestroy then removes the view.
 */
package fennelin.applockpro.Utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import fennelin.applockpro.R;

public class OverlayPermission extends Service {
    Context context;
    WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    View overlayView;
    ImageView closeButton;

    /**
     * The view argument is not used; stopping this service class triggers onDestroy, which removes
     * the overlay.
     */
    public void dismissOverlay(View v) {
        Intent intent = new Intent(this, OverlayPermission.class);
        stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(this);
        overlayView = inflater.inflate(R.layout.overlay_dialog, null, false);
        // Full width and content height, with TYPE_PHONE so it can be drawn over other apps.
        // FLAG_NOT_FOCUSABLE leaves key input with the window behind, and the format is
        // translucent.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.BOTTOM;
        windowManager.addView(overlayView, layoutParams);

        closeButton = (ImageView) overlayView.findViewById(R.id.imgClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissOverlay(overlayView);
            }
        });

        // The Handler binds to the main looper that runs onCreate; if the user already closed the
        // overlay, this later stop request finds the service gone.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissOverlay(overlayView);
            }
        }, 5000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlayView != null) {
            // Without this removal the overlay window would stay on screen after the service ends.
            windowManager.removeView(overlayView);
        }
    }
}
