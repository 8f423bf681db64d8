/*
 * A pattern screen with the same three flows as the PIN screen, chosen from the isOtherApp,
 * changePassword and packagename extras. PatternView reports each finished drawing to a listener,
 * which rejects patterns of three or fewer dots and otherwise passes the pattern's string form to
 * confirmNewPattern or verifyPattern. Both need two matching drawings, held through firstPattern,
 * before pattern_password and lock_type 2 are written to "AppLockPrefName". Unlike the PIN screen,
 * onCreate does no redirect by lock_type. Ad display, the app icon, the Back key and onStop work
 * through the static adShowing and active flags and the unlocked field in the same way as on the
 * PIN screen.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.AppLockController;
import fennelin.applockpro.Utils.AppLockingService;

public class PatternLock extends Activity {

    /**
     * Static and reset in onCreate. adShowing keeps onStop from finishing the screen while an ad
     * covers it, and active is cleared in onDestroy so a late ad is not shown.
     */
    public static boolean adShowing = false, active = true;
    TextView titleText, changeTypeText, forgetPasswordText;
    PatternView patternView;
    SharedPreferences prefs;
    ImageView appIcon;
    Handler handler;
    /**
     * enteredPattern holds the string form of the last accepted drawing. firstPattern holds the
     * first drawing in the create or new-pattern flow and stays set after a mismatch.
     */
    String enteredPattern = "", firstPattern = "", packageName;
    /**
     * fromOtherApp marks the other-app flow, changePassword selects the new-pattern flow, and
     * unlocked is set by finishUnlock for onStop.
     */
    boolean fromOtherApp = false, changePassword = false, unlocked = false;
    private InterstitialAd interstitialAd;

    /**
     * The listener shows the ad once it loads, but only while active is true.
     */
    private InterstitialAd createInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(PatternLock.this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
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

    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Posted to a main-thread Handler, and a null or empty packageName falls back to this app's
     * own icon. An unknown package is only printed.
     */
    public void loadAppIcon() {
        try {
            //get app icon
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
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
     * Only for this app's own flow: starts or stops the locking service by isLockEnabled, which
     * defaults to true.
     */
    public void startLockService() {
        if (!fromOtherApp) {
            if (prefs.getBoolean("isLockEnabled", true)) {
                AppLockController.startLockService(PatternLock.this);
            } else {
                AppLockController.stopLockService(PatternLock.this);
            }
        }
    }

    /**
     * Create flow when no pattern is stored. The first drawing is kept and a second is asked for,
     * and an equal string stores it and unlocks. A differing drawing clears only the view, so
     * firstPattern still holds the first drawing. With a stored pattern the strings are compared
     * directly.
     */
    public void verifyPattern() {
        String password = prefs.getString("pattern_password", "");

        if (TextUtils.isEmpty(password)) {
            if (TextUtils.isEmpty(firstPattern)) {
                firstPattern = enteredPattern;
                enteredPattern = "";
                patternView.clearPattern();
                titleText.setText("Re Enter to confirm");
                changeTypeText.setVisibility(View.INVISIBLE);
            } else {
                if (enteredPattern.equals(firstPattern)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pattern_password", enteredPattern);
                    // 2 marks the pattern as the active lock type.
                    editor.putInt("lock_type", 2);
                    editor.apply();

                    finishUnlock();
                } else {
                    Toast.makeText(PatternLock.this, "Pattern not matched.", Toast.LENGTH_LONG).show();
                    patternView.clearPattern();
                }
            }
        } else {
            if (enteredPattern.equals(password)) {
                finishUnlock();
            } else {
                Toast.makeText(PatternLock.this, "Incorrect pattern.", Toast.LENGTH_LONG).show();
                patternView.clearPattern();
            }
        }
    }

    /**
     * New-pattern flow. On a second matching drawing it overwrites any stored pattern, sets
     * lock_type 2, returns RESULT_OK and closes with no exit animation.
     */
    public void confirmNewPattern() {
        if (TextUtils.isEmpty(firstPattern)) {
            firstPattern = enteredPattern;
            enteredPattern = "";
            patternView.clearPattern();
            titleText.setText("Re Enter to confirm");
            changeTypeText.setVisibility(View.INVISIBLE);
        } else {
            if (enteredPattern.equals(firstPattern)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pattern_password", enteredPattern);
                editor.putInt("lock_type", 2);
                editor.apply();

                setResult(RESULT_OK);
                finish();
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(PatternLock.this, "Password not matched.", Toast.LENGTH_LONG).show();
                patternView.clearPattern();
            }
        }
    }

    /**
     * Sets unlocked first so onStop skips its branch. It then finishes for another app, or opens
     * SecurityQuestion when no question is stored, or MainActivity otherwise.
     */
    public void finishUnlock() {
        unlocked = true;
        if (fromOtherApp) {
            finish();
        } else {
            if (TextUtils.isEmpty(prefs.getString("question", ""))) {
                startActivity(new Intent(PatternLock.this, SecurityQuestion.class));
                finish();
            } else {
                startActivity(new Intent(PatternLock.this, MainActivity.class));
                finish();
            }
        }
    }

    /**
     * Called only for the other-app flow, and it initialises Mobile Ads before the ad is created
     * and loaded.
     */
    public void initAds() {
        //interstitial ad
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_id));

        interstitialAd = createInterstitialAd();
        loadAdRequest();
    }

    /**
     * No lock_type redirect happens here, so the pattern screen shows whatever type is stored.
     * Extras are read before the mode checks that depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_patternlock);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = PatternLock.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        adShowing = false;
        active = true;

        // get the reference to the Bundle extras
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            fromOtherApp = bundle.getBoolean("isOtherApp", false);
            if(bundle.containsKey("changePassword")) {
                changePassword = bundle.getBoolean("changePassword", false);
            }
            packageName = bundle.getString("packagename");
        }

        //init prefs
        prefs = getSharedPreferences("AppLockPrefName", MODE_PRIVATE);
        handler = new Handler();

        //title, others
        titleText = (TextView) findViewById(R.id.titleTextView);
        patternView = (PatternView) findViewById(R.id.patternView);
        changeTypeText = (TextView) findViewById(R.id.changeType);
        forgetPasswordText = (TextView) findViewById(R.id.forgetPassword);
        changeTypeText.setVisibility(View.INVISIBLE);
        forgetPasswordText.setVisibility(View.INVISIBLE);

        //app icon
        appIcon = (ImageView) findViewById(R.id.imageApp);

        String password = prefs.getString("pattern_password", "");
        // Create mode applies when changing the pattern or when none is stored, and only then does
        // the link to switch to a PIN appear.
        if (changePassword || TextUtils.isEmpty(password)) {
            titleText.setText("Draw pattern to unlock");
            changeTypeText.setVisibility(View.VISIBLE);
            forgetPasswordText.setVisibility(View.INVISIBLE);
        } else {
            forgetPasswordText.setVisibility(View.VISIBLE);
            changeTypeText.setVisibility(View.INVISIBLE);
        }

        if (fromOtherApp) {
            titleText.setVisibility(View.GONE);
        }

        // Applied only when checking an existing pattern and the patternVisible preference is
        // true, which counts as false when unset.
        if (!changePassword && prefs.getBoolean("patternVisible", false)) {
            patternView.a();
        }

        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override
            public void onPatternDetected() {
                // Patterns of three or fewer dots are rejected and cleared, e.g. 3 dots gives a
                // toast while 4 are accepted.
                if (patternView.getPattern().size() <= 3) {
                    Toast.makeText(PatternLock.this, "Please choose atleast 4 dots.", Toast.LENGTH_LONG).show();
                    patternView.clearPattern();
                } else {
                    // This string form is what gets stored and compared.
                    enteredPattern = patternView.getPatternString();

                    if (changePassword) {
                        confirmNewPattern();
                    } else {
                        verifyPattern();
                    }
                }
            }
        });
        // Opens PasswordLock with the same changePassword value, then finishes this screen.
        changeTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PatternLock.this, PasswordLock.class);
                intent.putExtra("changePassword", changePassword);
                startActivityForResult(intent, 11);

                finish();
            }
        });
        // Needs both a stored question and answer. The trimmed input is compared
        // case-insensitively, and a match opens the new-secret screen for the current lock_type,
        // with 2 for pattern and anything else for PIN.
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String question = prefs.getString("question", "");
                final String answer = prefs.getString("answer", "");

                if (TextUtils.isEmpty(question) || TextUtils.isEmpty(answer)) {
                    Toast.makeText(PatternLock.this, "Security question is not set.", Toast.LENGTH_LONG).show();
                } else {
                    final AnswerDialog dialog = new AnswerDialog(PatternLock.this);
                    dialog.show();
                    dialog.setQuestion(question);
                    dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String entered_answer = dialog.answerInput.getText().toString().trim();

                            if (TextUtils.isEmpty(entered_answer)) {
                                Toast.makeText(PatternLock.this, "Please enter your answer.", Toast.LENGTH_LONG).show();
                            } else if (entered_answer.equalsIgnoreCase(answer)) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                finish();

                                if (prefs.getInt("lock_type", 1) == 2) {
                                    Intent intent = new Intent(PatternLock.this, PatternLock.class);
                                    intent.putExtra("changePassword", true);
                                    startActivityForResult(intent, 11);
                                } else {
                                    Intent intent = new Intent(PatternLock.this, PasswordLock.class);
                                    intent.putExtra("changePassword", true);
                                    startActivityForResult(intent, 12);
                                }
                            } else {
                                Toast.makeText(PatternLock.this, "Answer does not match.", Toast.LENGTH_LONG).show();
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

        loadAppIcon();

        if (fromOtherApp) {
            initAds();
        }

        // Starts or stops the locking service, but only in this app's own flow.
        startLockService();
    }

    @Override
    protected void onDestroy() {
        // Stops a late-loading ad from being shown for a destroyed screen.
        active = false;

        super.onDestroy();
    }

    /**
     * For another app, Back opens the home screen instead of uncovering the app beneath.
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
     * Leaving without unlocking sets AppLockingService.lastPackage to "package" and finishes the
     * screen. This is skipped while an ad is showing.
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
