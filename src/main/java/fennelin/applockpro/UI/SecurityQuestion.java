/*
 * Saves the question picked from the security_questions array, together with the trimmed answer,
 * under "question" and "answer" in the AppLockPrefName preferences. saveAnswer checks the input,
 * writes it, and only then sets finishing, before it leaves. Leaving with back also sets finishing
 * first, so onStop tells these exits apart from the screen simply being stopped.
 */
package fennelin.applockpro.UI;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import fennelin.applockpro.R;

/**
 * Sets the security question and answer that the forgot password dialog asks for. On first run it
 * then opens the main screen; from Settings ("isreset") it just returns.
 */
public class SecurityQuestion extends Activity {
    Spinner questionSpinner;
    EditText answerText;
    Button saveButton;
    SharedPreferences prefs;
    boolean isReset = false;
    /**
     * While it is false, onStop returns RESULT_OK and closes the screen, as the user left the app.
     * Save and back set it first.
     */
    boolean finishing = false;

    public void saveAnswer() {
        // Trimming makes an answer of only spaces count as empty, and "  blue " is stored as
        // "blue".
        String answer = answerText.getText().toString().trim();
        if (TextUtils.isEmpty(answer)) {
            Toast.makeText(SecurityQuestion.this, "Please enter your answer.", Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // The question's display text is stored rather than its position in the spinner.
        editor.putString("question", questionSpinner.getSelectedItem().toString());
        editor.putString("answer", answer);
        // apply writes to disk in the background, but the new values are visible to later reads
        // right away.
        editor.apply();

        // This must come before startActivity. Otherwise the stop caused by opening MainActivity
        // would reach onStop with finishing false and set RESULT_OK.
        finishing = true;
        if (!isReset) {
            startActivity(new Intent(SecurityQuestion.this, MainActivity.class));
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_question);

        prefs = getSharedPreferences("AppLockPrefName", MODE_PRIVATE);
        // The extra defaults to false, so a launch without it follows the first-run path.
        isReset = getIntent().getBooleanExtra("isreset", false);

        questionSpinner = (Spinner) findViewById(R.id.questionSpinner);
        answerText = (EditText) findViewById(R.id.answerEditText);
        saveButton = (Button) findViewById(R.id.saveButton);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.security_questions,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        questionSpinner.setAdapter(adapter);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAnswer();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishing = true;
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!finishing) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
