/*
 * Drives the PIN screen, the pattern screen, the forgotten-password dialog and the security
 * question screen through clicks, key and touch events under Robolectric. It checks their titles,
 * toasts, the "AppLockPrefName" preferences they write and the activities they start. Robolectric
 * gives each test a fresh application, so the preference file starts empty unless a test seeds it
 * before building a screen. nextStarted consumes the recorded launches one by one, so each check
 * on a launch takes the next one in order.
 */
package fennelin.applockpro.UI;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import fennelin.applockpro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {
    /**
     * Indexed by digit, so KEYS[7] is the key for 7; enterPin relies on this order.
     */
    private static final int[] KEYS = {R.id.zeroTextview, R.id.oneTextview, R.id.twoTextview, R.id.threeTextview,
            R.id.fourTextview, R.id.fiveTextview, R.id.sixTextview, R.id.sevenTextview, R.id.eightTextview, R.id.nineTextview};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("AppLockPrefName", Context.MODE_PRIVATE);

    private static void idle() {
        // Runs the work the screens post on the main looper within the next 250 ms; the checks
        // after a full entry or a clear depend on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /**
     * Each character must be '0' to '9': digit - '0' turns '4' into 4, the index of the four key.
     * The looper is idled once after the last digit, not between digits.
     */
    private static void enterPin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            activity.findViewById(KEYS[digit - '0']).performClick();
        }
        idle();
    }

    private static void drawPattern(Activity activity, int... cells) {
        PatternView view = activity.findViewById(R.id.patternView);
        for (int i = 0; i < cells.length; i++) {
            // Cells 0 to 8 number the 3×3 grid row by row, and each touch goes to a cell's centre.
            // Cell 5 (row 1, column 2) lands at x = 2.5·width/3, y = 1.5·height/3, so the view
            // must be laid out with a non-zero size.
            float x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3, y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
            // The first cell starts the gesture with ACTION_DOWN and the rest extend it with
            // ACTION_MOVE; the ACTION_UP below ends it, and only then do the tests read the
            // outcome.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString();
    }

    /** The text shows whole, inside the window, below the keypad or pattern that takes the free height. */
    private static void assertShownWhole(Activity activity, int id) {
        TextView text = activity.findViewById(id);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // The view must be at least one line tall plus its padding, so its text is not cut off.
        assertTrue(text.getHeight() >= text.getLineHeight() + text.getTotalPaddingTop() + text.getTotalPaddingBottom());
        // at[1] is the view's top in window coordinates, so its bottom must not pass the decor
        // view's height.
        assertTrue(at[1] + text.getHeight() <= activity.getWindow().getDecorView().getHeight());
    }

    /**
     * Returns null once every recorded launch has been taken.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertStarted(Class<?> screen) {
        assertEquals(screen.getName(), nextStarted().getComponent().getClassName());
    }

    private void setPinAndQuestion() {
        // The state of an app that is already set up, so PasswordLock opens to unlock and shows
        // the forgotten-password link.
        prefs.edit().putString("pin_password", "1234").putString("question", "Pet?").putString("answer", "Rex").apply();
    }

    @Test
    public void createPinAsksTwiceAndRejectsMismatch() {
        PasswordLock lock = Robolectric.buildActivity(PasswordLock.class).setup().get();
        assertEquals("Create a new password", title(lock));

        enterPin(lock, "1234");
        assertEquals("Re Enter your password", title(lock));
        // "432" and the 1 clicked next make 4321, which differs from 1234. The fourth digit is
        // clicked without idling, so the toast, the 200 ms vibration and the animation on
        // pointsLayout all come from that click itself.
        enterPin(lock, "432");
        lock.findViewById(R.id.oneTextview).performClick();
        assertEquals("Password not matched.", ShadowToast.getTextOfLatestToast());
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(lock.findViewById(R.id.pointsLayout).getAnimation() != null);
        idle();
        assertEquals("", prefs.getString("pin_password", ""));

        // After the mismatch the screen stays on the confirm step with the first PIN kept, so one
        // more 1234 saves it and moves on to SecurityQuestion.
        enterPin(lock, "1234");
        assertEquals("1234", prefs.getString("pin_password", ""));
        assertStarted(SecurityQuestion.class);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void unlockWithPinAndEditKeys() {
        setPinAndQuestion();
        PasswordLock lock = Robolectric.buildActivity(PasswordLock.class).setup().get();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.forgetPassword).getVisibility());
        assertShownWhole(lock, R.id.forgetPassword);

        lock.findViewById(R.id.oneTextview).performClick();
        lock.findViewById(R.id.twoTextview).performClick();
        // Back removes only the last digit: after 1 and 2, only the first dot stays selected.
        lock.findViewById(R.id.backTextView).performClick();
        assertTrue(lock.findViewById(R.id.dot1).isSelected());
        assertFalse(lock.findViewById(R.id.dot2).isSelected());
        // Clear empties the whole entry, but the dots change only after the looper runs.
        lock.findViewById(R.id.clearTextView).performClick();
        idle();
        assertFalse(lock.findViewById(R.id.dot1).isSelected());

        // A wrong PIN only toasts and keeps the screen open; the right one opens MainActivity and
        // finishes.
        enterPin(lock, "1111");
        assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        enterPin(lock, "1234");
        assertStarted(MainActivity.class);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void patternCreateThenUnlock() {
        // lock_type 2 selects the pattern, so a PasswordLock built now hands over to PatternLock
        // and finishes. The forwarded intent is used to build PatternLock next.
        prefs.edit().putInt("lock_type", 2).apply();
        PasswordLock start = Robolectric.buildActivity(PasswordLock.class).setup().get();
        Intent forward = nextStarted();
        assertEquals(PatternLock.class.getName(), forward.getComponent().getClassName());
        assertTrue(start.isFinishing());

        PatternLock create = Robolectric.buildActivity(PatternLock.class, forward).setup().get();
        // Three cells are below the four-dot minimum and are refused without advancing.
        drawPattern(create, 0, 1, 2);
        assertEquals("Please choose atleast 4 dots.", ShadowToast.getTextOfLatestToast());
        drawPattern(create, 0, 1, 2, 5);
        assertEquals("Re Enter to confirm", title(create));
        // 0,1,2,4 differs from 0,1,2,5 only in its last cell; after the mismatch the first pattern
        // is kept, so redrawing it saves pattern_password.
        drawPattern(create, 0, 1, 2, 4);
        assertEquals("Pattern not matched.", ShadowToast.getTextOfLatestToast());
        drawPattern(create, 0, 1, 2, 5);
        assertFalse(prefs.getString("pattern_password", "").isEmpty());
        assertStarted(SecurityQuestion.class);

        prefs.edit().putString("question", "Pet?").putString("answer", "Rex").apply();
        // With a pattern and a question stored, a fresh PatternLock unlocks instead of creating a
        // pattern.
        PatternLock unlock = Robolectric.buildActivity(PatternLock.class).setup().get();
        assertShownWhole(unlock, R.id.forgetPassword);
        drawPattern(unlock, 3, 4, 5, 8);
        assertEquals("Incorrect pattern.", ShadowToast.getTextOfLatestToast());
        drawPattern(unlock, 0, 1, 2, 5);
        assertStarted(MainActivity.class);
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void lockOverAnotherAppGoesHomeOnBackAndReturnsOnUnlock() {
        setPinAndQuestion();
        // isOtherApp marks the screen as covering the named package: the title is hidden, and Back
        // is consumed and sends the user to the home screen.
        Intent overApp = new Intent(app, PasswordLock.class).putExtra("isOtherApp", true).putExtra("packagename", "com.locked");
        PasswordLock lock = Robolectric.buildActivity(PasswordLock.class, overApp).setup().get();
        assertEquals(View.GONE, lock.findViewById(R.id.titleTextView).getVisibility());

        assertTrue(lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));

        // Unlocking here finishes the lock and starts nothing, unlike the unlock from the app
        // itself, which opens MainActivity.
        enterPin(lock, "1234");
        assertTrue(lock.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void changeTypeSwitchesBetweenPinAndPattern() {
        // With nothing stored, each screen's changeType link opens the other type and finishes the
        // current screen.
        PasswordLock pin = Robolectric.buildActivity(PasswordLock.class).setup().get();
        pin.findViewById(R.id.changeType).performClick();
        assertStarted(PatternLock.class);
        assertTrue(pin.isFinishing());

        PatternLock pattern = Robolectric.buildActivity(PatternLock.class).setup().get();
        pattern.findViewById(R.id.changeType).performClick();
        assertStarted(PasswordLock.class);
        assertTrue(pattern.isFinishing());
    }

    @Test
    public void forgotPasswordAsksTheQuestion() {
        // A PIN without a question: the link only toasts.
        prefs.edit().putString("pin_password", "1234").apply();
        PasswordLock noQuestion = Robolectric.buildActivity(PasswordLock.class).setup().get();
        noQuestion.findViewById(R.id.forgetPassword).performClick();
        assertEquals("Security question is not set.", ShadowToast.getTextOfLatestToast());

        setPinAndQuestion();
        PasswordLock lock = Robolectric.buildActivity(PasswordLock.class).setup().get();
        lock.findViewById(R.id.forgetPassword).performClick();
        // The dialog is taken as the latest one shown, and its answerInput field is set directly.
        AnswerDialog dialog = (AnswerDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pet?", ((TextView) dialog.findViewById(R.id.txtQuestion)).getText().toString());
        dialog.findViewById(R.id.btn_exit_ok).performClick();
        assertEquals("Please enter your answer.", ShadowToast.getTextOfLatestToast());
        dialog.answerInput.setText("Tom");
        dialog.findViewById(R.id.btn_exit_ok).performClick();
        assertEquals("Answer does not match.", ShadowToast.getTextOfLatestToast());
        // " rex " is accepted against the stored "Rex", so the check ignores surrounding spaces
        // and letter case. The dialog closes and opens PasswordLock with changePassword.
        dialog.answerInput.setText(" rex ");
        dialog.findViewById(R.id.btn_exit_ok).performClick();
        assertFalse(dialog.isShowing());
        Intent change = nextStarted();
        assertEquals(PasswordLock.class.getName(), change.getComponent().getClassName());
        assertTrue(change.getBooleanExtra("changePassword", false));

        // With changePassword the screen creates a PIN even though one is stored. It asks for the
        // PIN twice, replaces 1234 with 5678 and returns RESULT_OK.
        PasswordLock newPin = Robolectric.buildActivity(PasswordLock.class, change).setup().get();
        assertEquals("Create a new password", title(newPin));
        enterPin(newPin, "5678");
        enterPin(newPin, "5678");
        assertEquals("5678", prefs.getString("pin_password", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(newPin).getResultCode());
        assertTrue(newPin.isFinishing());
    }

    @Test
    public void securityQuestionSavesAnswer() {
        // No question is stored yet, so this is the first-run path.
        SecurityQuestion firstRun = Robolectric.buildActivity(SecurityQuestion.class).setup().get();
        // Saving with an empty answer toasts and stores nothing.
        firstRun.findViewById(R.id.saveButton).performClick();
        assertEquals("Please enter your answer.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("question"));

        ((Spinner) firstRun.findViewById(R.id.questionSpinner)).setSelection(1);
        ((TextView) firstRun.findViewById(R.id.answerEditText)).setText("Paris");
        firstRun.findViewById(R.id.saveButton).performClick();
        // The question is stored as its text from security_questions, not its index. The first run
        // then opens MainActivity.
        assertEquals(app.getResources().getStringArray(R.array.security_questions)[1], prefs.getString("question", ""));
        assertEquals("Paris", prefs.getString("answer", ""));
        assertStarted(MainActivity.class);
        assertTrue(firstRun.isFinishing());

        // isreset marks the settings path: saving stores the new answer, starts nothing and
        // finishes with RESULT_CANCELED.
        Intent reset = new Intent(app, SecurityQuestion.class).putExtra("isreset", true);
        SecurityQuestion fromSettings = Robolectric.buildActivity(SecurityQuestion.class, reset).setup().get();
        ((TextView) fromSettings.findViewById(R.id.answerEditText)).setText("Rome");
        fromSettings.findViewById(R.id.saveButton).performClick();
        assertEquals("Rome", prefs.getString("answer", ""));
        assertNull(nextStarted());
        assertTrue(fromSettings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fromSettings).getResultCode());

        // Leaving the reset screen without saving (paused, then stopped) sets RESULT_OK and
        // finishes it.
        SecurityQuestion left = Robolectric.buildActivity(SecurityQuestion.class, reset).setup().pause().stop().get();
        assertEquals(Activity.RESULT_OK, shadowOf(left).getResultCode());
        assertTrue(left.isFinishing());
    }
}
