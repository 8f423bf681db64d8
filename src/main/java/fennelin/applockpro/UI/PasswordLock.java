/*
 * A four-digit PIN screen with three flows, chosen from intent extras in onCreate: unlocking
 * another app (isOtherApp), creating or checking the PIN for this app, and setting a new PIN
 * (changePassword). Digit buttons feed appendDigit, which selects one indicator dot per digit and
 * on the fourth passes the entry to confirmNewPassword or verifyPassword. A new PIN needs two
 * matching entries, held through firstEntry, before pin_password and lock_type 1 are written to
 * the "AppLockPrefName" preferences. A correct entry goes through finishUnlock, which sets
 * unlocked so that onStop does not treat leaving as an abandoned attempt. When lock_type is 2 and
 * no change is requested, onCreate hands off to PatternLock at once.
 */
package fennelin.applockpro.UI;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.AppLockController;
import fennelin.applockpro.Utils.AppLockingService;

public class PasswordLock extends Activity {
    /**
     * Static, so the values outlive any one instance, and onCreate resets both. adShowing is set
     * when an ad loads and cleared when it closes, so onStop does not finish the screen while the
     * ad covers it. active is cleared in onDestroy, so an ad that loads late is not shown.
     */
    public static boolean adShowing = false, active = true;
    /**
     * Package whose icon is shown, taken from the "packagename" extra. It may be null, and
     * loadAppIcon then replaces it with this app's own package.
     */
    String packageName;
    private InterstitialAd interstitialAd;

    Button oneButton, twoButton, threeButton, fourButton, fiveButton, sixButton, sevenButton, eightButton, nineButton, zeroButton, backButton;
    ImageButton clearButton;
    ImageView appIcon;
    TextView titleText, changeTypeText, forgetPasswordText;
    View firstDot, secondDot, thirdDot, fourthDot;
    /**
     * enteredPin collects the digits of the current attempt. firstEntry holds the first of two
     * entries while a PIN is created, and it stays set after a mismatch, so every later entry is
     * compared with it.
     */
    String enteredPin = "", firstEntry = "";
    SharedPreferences prefs;
    Handler handler;
    /**
     * fromOtherApp means the screen guards another app, changePassword selects the new-PIN flow,
     * and unlocked is set by finishUnlock and read in onStop.
     */
    boolean fromOtherApp = false, changePassword = false, unlocked = false;

    /**
     * Builds the interstitial with a listener that shows the ad as soon as it loads, but only
     * while active is still true.
     */
    private InterstitialAd createInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(PasswordLock.this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Set even when active is false and the ad is not shown.
                adShowing = true;
                if (active) {
                    showInterstitialAd();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                adShowing = false;
            }
        });
        return interstitialAd;
    }

    /**
     * interstitialAd is null unless initAds ran, and isLoaded keeps show from being called before
     * loading has finished.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Needs interstitialAd from createInterstitialAd first, and initAds keeps that order.
     */
    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The lookup is posted to a main-thread Handler, so it runs after the current callback such as
     * onCreate returns. A NameNotFoundException for a package that is not installed is only
     * printed, and the icon view keeps its layout image.
     */
    public void loadAppIcon() {
        try {
            //get app icon
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Covers both a missing extra (null) and an empty one.
                        if (TextUtils.isEmpty(packageName)) {
                            //fall back to this app's own icon
                            packageName = getPackageName();
                        }
                        Drawable icon = getPackageManager().getApplicationIcon(packageName);
                        appIcon.setImageDrawable(icon);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one digit and selects one dot per character, e.g. after "7" then "3" the length is
     * 2, so dots one and two are selected. Only length 4 starts a check. clearEntries resets
     * enteredPin only after a 200 ms delay, so digits typed in that window give lengths above 4,
     * which select nothing and start no check.
     */
    public void appendDigit(String digit) {
        enteredPin = enteredPin + digit;

        if (enteredPin.length() == 1) {
            firstDot.setSelected(true);
        } else if (enteredPin.length() == 2) {
            firstDot.setSelected(true);
            secondDot.setSelected(true);
        } else if (enteredPin.length() == 3) {
            firstDot.setSelected(true);
            secondDot.setSelected(true);
            thirdDot.setSelected(true);
        } else if (enteredPin.length() == 4) {
            firstDot.setSelected(true);
            secondDot.setSelected(true);
            thirdDot.setSelected(true);
            fourthDot.setSelected(true);

            // changePassword, fixed in onCreate, picks the flow for the whole life of the screen.
            if (changePassword) {
                confirmNewPassword();
            } else {
                verifyPassword();
            }
        }
    }

    /**
     * Acts only when the screen serves this app itself. It starts or stops the locking service
     * according to isLockEnabled, which counts as true when it was never written.
     */
    public void startLockService() {
        if (!fromOtherApp) {
            if (prefs.getBoolean("isLockEnabled", true)) {
                AppLockController.startLockService(PasswordLock.this);
            } else {
                AppLockController.stopLockService(PasswordLock.this);
            }
        }
    }

    /**
     * With no stored pin_password this is the create flow. The first call keeps the entry in
     * firstEntry and asks for it again, and the second must equal it, e.g. 1234 then 1234 stores
     * "1234" and unlocks, while 1234 then 1243 shakes, shows a mismatch and clears. With a stored
     * PIN the entry is compared with it directly.
     */
    public void verifyPassword() {
        String password = prefs.getString("pin_password", "");

        if (TextUtils.isEmpty(password)) {
            if (TextUtils.isEmpty(firstEntry)) {
                firstEntry = enteredPin;
                // Emptied at once so the re-entry starts from zero, and clearEntries resets the
                // dots after its delay.
                enteredPin = "";
                clearEntries();
                titleText.setText("Re Enter your password");
                // The link to switch lock type is hidden once a first entry is held.
                changeTypeText.setVisibility(View.INVISIBLE);
            } else {
                if (enteredPin.equals(firstEntry)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pin_password", enteredPin);
                    // 1 marks the PIN as the active lock type, and the onCreate of both screens
                    // reads 2 as pattern.
                    editor.putInt("lock_type", 1);
                    editor.apply();

                    finishUnlock();
                } else {
                    // Failures in the animation or vibration, such as a null vibrator service, are
                    // caught, so the toast and reset below still run.
                    try {
                        //shake points
                        Animation shake = AnimationUtils.loadAnimation(PasswordLock.this, R.anim.shake);
                        findViewById(R.id.pointsLayout).startAnimation(shake);

                        //vibrate
                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        v.vibrate(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(PasswordLock.this, "Password not matched.", Toast.LENGTH_LONG).show();
                    clearEntries();
                }
            }
        } else {
            // Plain string equality, since the PIN is stored as the text entered.
            if (enteredPin.equals(password)) {
                finishUnlock();
            } else {
                try {
                    //shake points
                    Animation shake = AnimationUtils.loadAnimation(PasswordLock.this, R.anim.shake);
                    findViewById(R.id.pointsLayout).startAnimation(shake);

                    //vibrate
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    v.vibrate(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(PasswordLock.this, "Incorrect password.", Toast.LENGTH_LONG).show();
                clearEntries();
            }
        }
    }

    /**
     * New-PIN flow, used when changePassword is set. It does the same two-entry check as the
     * create flow but overwrites any stored PIN. On a match it returns RESULT_OK and closes
     * instead of routing like finishUnlock. A mismatch keeps firstEntry, so the next entry is
     * compared with the same first PIN.
     */
    public void confirmNewPassword() {
        if (TextUtils.isEmpty(firstEntry)) {
            firstEntry = enteredPin;
            enteredPin = "";
            clearEntries();
            titleText.setText("Re Enter a new password");
            changeTypeText.setVisibility(View.INVISIBLE);
        } else {
            if (enteredPin.equals(firstEntry)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pin_password", enteredPin);
                editor.putInt("lock_type", 1);
                editor.apply();

                setResult(RESULT_OK);
                finish();
                // Called after finish so the screen closes with no exit animation.
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(PasswordLock.this, "Password not matched.", Toast.LENGTH_LONG).show();
                clearEntries();
            }
        }
    }

    /**
     * Routes after a correct PIN. For another app it only finishes, which uncovers the app
     * beneath. For this app it opens SecurityQuestion if no question is stored, or MainActivity
     * otherwise. unlocked is set first, so the onStop that follows finish skips its branch.
     */
    public void finishUnlock() {
        unlocked = true;
        if (fromOtherApp) {
            finish();
        } else {
            if (TextUtils.isEmpty(prefs.getString("question", ""))) {
                startActivity(new Intent(PasswordLock.this, SecurityQuestion.class));
                finish();
            } else {
                startActivity(new Intent(PasswordLock.this, MainActivity.class));
                finish();
            }
        }
    }

    /**
     * Deferred by 200 ms on the main-thread handler, so the dots stay selected and the shake plays
     * before the reset. It clears only enteredPin and the dots, not firstEntry.
     */
    public void clearEntries() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                enteredPin = "";
                firstDot.setSelected(false);
                secondDot.setSelected(false);
                thirdDot.setSelected(false);
                fourthDot.setSelected(false);
            }
        }, 200);
    }

    /**
     * Removes the last digit, deselects all dots, then selects as many as digits remain, e.g.
     * "123" becomes "12" with two dots. An empty entry does nothing. The length-4 branch is
     * reached only from a five-character entry, and it calls verifyPassword whatever
     * changePassword is.
     */
    public void deleteLastDigit() {
        if (!TextUtils.isEmpty(enteredPin)) {
            enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
            firstDot.setSelected(false);
            secondDot.setSelected(false);
            thirdDot.setSelected(false);
            fourthDot.setSelected(false);

            if (enteredPin.length() == 1) {
                firstDot.setSelected(true);
            } else if (enteredPin.length() == 2) {
                firstDot.setSelected(true);
                secondDot.setSelected(true);
            } else if (enteredPin.length() == 3) {
                firstDot.setSelected(true);
                secondDot.setSelected(true);
                thirdDot.setSelected(true);
            } else if (enteredPin.length() == 4) {
                firstDot.setSelected(true);
                secondDot.setSelected(true);
                thirdDot.setSelected(true);
                fourthDot.setSelected(true);
                verifyPassword();
            }
        }
    }

    /**
     * Used only when another app is guarded. It initialises Mobile Ads with the app id, then
     * creates the ad and starts loading it, and the listener shows it once loaded.
     */
    public void initAds() {
        //interstitial ad
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_id));

        interstitialAd = createInterstitialAd();
        loadAdRequest();
    }

    /**
     * The order matters: prefs must exist before the lock_type redirect, and the views must be
     * bound before any listener or mode setting uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);

        //init prefs
        prefs = getSharedPreferences("AppLockPrefName", MODE_PRIVATE);
        // Main-thread handler used by clearEntries for its delayed reset.
        handler = new Handler();

        // The statics may still hold values from an earlier instance, so they are reset here.
        adShowing = false;
        active = true;

        // Status bar colouring needs API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = PasswordLock.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            fromOtherApp = bundle.getBoolean("isOtherApp", false);
            if(bundle.containsKey("changePassword")) {
                changePassword = bundle.getBoolean("changePassword", false);
            }
            // May be null, and loadAppIcon handles that.
            packageName = bundle.getString("packagename");
        }
        // lock_type 2 means a pattern is in use, so control passes to PatternLock unless a new PIN
        // is requested. When lock_type is unset it counts as 1 and this screen stays.
        if (!changePassword && prefs.getInt("lock_type", 1) == 2) {
            startActivity(new Intent(PasswordLock.this, PatternLock.class));
            finish();
        } else {
            //title
            titleText = (TextView) findViewById(R.id.titleTextView);

            //buttons
            oneButton = (Button) findViewById(R.id.oneTextview);
            twoButton = (Button) findViewById(R.id.twoTextview);
            threeButton = (Button) findViewById(R.id.threeTextview);
            fourButton = (Button) findViewById(R.id.fourTextview);
            fiveButton = (Button) findViewById(R.id.fiveTextview);
            sixButton = (Button) findViewById(R.id.sixTextview);
            sevenButton = (Button) findViewById(R.id.sevenTextview);
            eightButton = (Button) findViewById(R.id.eightTextview);
            nineButton = (Button) findViewById(R.id.nineTextview);
            zeroButton = (Button) findViewById(R.id.zeroTextview);
            backButton = (Button) findViewById(R.id.backTextView);
            clearButton = (ImageButton) findViewById(R.id.clearTextView);

            // Ripple drawables exist only on API 21 or later, so older devices keep the layout
            // backgrounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                oneButton.setBackgroundResource(R.drawable.ripple_pinlock);
                twoButton.setBackgroundResource(R.drawable.ripple_pinlock);
                threeButton.setBackgroundResource(R.drawable.ripple_pinlock);
                fourButton.setBackgroundResource(R.drawable.ripple_pinlock);
                fiveButton.setBackgroundResource(R.drawable.ripple_pinlock);
                sixButton.setBackgroundResource(R.drawable.ripple_pinlock);
                sevenButton.setBackgroundResource(R.drawable.ripple_pinlock);
                eightButton.setBackgroundResource(R.drawable.ripple_pinlock);
                nineButton.setBackgroundResource(R.drawable.ripple_pinlock);
                zeroButton.setBackgroundResource(R.drawable.ripple_pinlock);
                clearButton.setBackgroundResource(R.drawable.ripple_pinlock);
            }

            //logo
            appIcon = (ImageView) findViewById(R.id.imageApp);

            //others
            changeTypeText = (TextView) findViewById(R.id.changeType);
            forgetPasswordText = (TextView) findViewById(R.id.forgetPassword);
            // Both links start hidden, and the mode check below shows one of them.
            changeTypeText.setVisibility(View.INVISIBLE);
            forgetPasswordText.setVisibility(View.INVISIBLE);

            //pins indicators
            firstDot = findViewById(R.id.dot1);
            secondDot = findViewById(R.id.dot2);
            thirdDot = findViewById(R.id.dot3);
            fourthDot = findViewById(R.id.dot4);

            String password = prefs.getString("pin_password", "");
            // Create mode applies when changing the PIN or when none is stored, and only it shows
            // the link to switch to a pattern. The forgot link appears only when an existing PIN
            // is being checked.
            if (changePassword || TextUtils.isEmpty(password)) {
                titleText.setText("Create a new password");
                changeTypeText.setVisibility(View.VISIBLE);
                forgetPasswordText.setVisibility(View.INVISIBLE);
            } else {
                forgetPasswordText.setVisibility(View.VISIBLE);
                changeTypeText.setVisibility(View.INVISIBLE);
            }

            // The title is removed when the screen guards another app.
            if(fromOtherApp) {
                titleText.setVisibility(View.GONE);
            }

            oneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("1");
                }
            });
            twoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("2");
                }
            });
            threeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("3");
                }
            });
            fourButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("4");
                }
            });
            fiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("5");
                }
            });
            sixButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("6");
                }
            });
            sevenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("7");
                }
            });
            eightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("8");
                }
            });
            nineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("9");
                }
            });
            zeroButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit("0");
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteLastDigit();
                }
            });
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearEntries();
                }
            });
            // Opens PatternLock with the same changePassword value, then finishes this screen so
            // the pattern screen replaces it.
            changeTypeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PasswordLock.this, PatternLock.class);
                    intent.putExtra("changePassword", changePassword);
                    startActivityForResult(intent, 12);

                    finish();
                }
            });
            // Needs both a stored question and answer. The dialog's answer is trimmed and compared
            // case-insensitively, e.g. stored "Paris" matches " paris ". On a match this screen
            // finishes and opens the new-secret screen for the current lock type.
            forgetPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String question = prefs.getString("question", "");
                    final String answer = prefs.getString("answer", "");

                    if (TextUtils.isEmpty(question) || TextUtils.isEmpty(answer)) {
                        Toast.makeText(PasswordLock.this, "Security question is not set.", Toast.LENGTH_LONG).show();
                    } else {
                        final AnswerDialog dialog = new AnswerDialog(PasswordLock.this);
                        dialog.show();
                        dialog.setQuestion(question);
                        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String entered_answer = dialog.answerInput.getText().toString().trim();

                                if (TextUtils.isEmpty(entered_answer)) {
                                    Toast.makeText(PasswordLock.this, "Please enter your answer.", Toast.LENGTH_LONG).show();
                                } else if (entered_answer.equalsIgnoreCase(answer)) {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    finish();

                                    // lock_type picks the screen for the reset: 2 gives pattern,
                                    // and anything else gives PIN.
                                    if (prefs.getInt("lock_type", 1) == 2) {
                                        Intent intent = new Intent(PasswordLock.this, PatternLock.class);
                                        intent.putExtra("changePassword", true);
                                        startActivityForResult(intent, 11);
                                    } else {
                                        Intent intent = new Intent(PasswordLock.this, PasswordLock.class);
                                        intent.putExtra("changePassword", true);
                                        startActivityForResult(intent, 12);
                                    }
                                } else {
                                    Toast.makeText(PasswordLock.this, "Answer does not match.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        dialog.setNegativeButton(R.string.permit_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });

            // Posted, so the icon is set after onCreate completes.
            loadAppIcon();

            // Ads are loaded only for the other-app flow.
            if (fromOtherApp) {
                initAds();
            }

            //start or stop service
            startLockService();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a late-loading ad from being shown for a destroyed screen.
        active = false;

        super.onDestroy();
    }

    /**
     * For another app, Back opens the home screen instead of finishing this screen and returning
     * to the app beneath. Other keys, and Back in this app's own flows, keep the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (fromOtherApp && keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving without unlocking, e.g. by pressing Home, sets AppLockingService.lastPackage to
     * "package" and finishes the screen. This is skipped while an ad is showing, because the ad
     * covering the screen also stops it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!unlocked && !adShowing) {
            AppLockingService.lastPackage = "package";
            finish();
        }
    }
}
