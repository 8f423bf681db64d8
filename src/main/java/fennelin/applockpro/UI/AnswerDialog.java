/*
 * Shows a question, a text answer field and two buttons in a dialog built from the dialog_forgot
 * layout. onCreate looks up the views and bolds the question. The views are only looked up there,
 * so setQuestion, setPositiveButton and setNegativeButton work only once the dialog has been
 * created, for example after show(). Before that their fields are null. Callers read the typed
 * answer straight from the public answerInput field.
 */
package fennelin.applockpro.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import fennelin.applockpro.R;

public class AnswerDialog extends Dialog {

    private TextView cancelText;
    private TextView okText;
    private FrameLayout okButton;
    private FrameLayout cancelButton;
    private TextView questionText;
    public EditText answerInput;

    public AnswerDialog(Context context) {
        super(context, R.style.AppCompatAlertDialogStyle);
    }

    /**
     * text is a string resource id, not literal text, and the listener goes on the FrameLayout
     * button rather than on its label.
     */
    public void setPositiveButton(int text, View.OnClickListener listener) {
        okText.setText(text);
        okButton.setOnClickListener(listener);
    }
    
    public void setQuestion(String question) {
        questionText.setText(question);
    }

    public void setNegativeButton(int text, View.OnClickListener listener) {
        cancelText.setText(text);
        cancelButton.setOnClickListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_forgot);

        cancelText = (TextView) findViewById(R.id.txt_exit_cancel);
        okText = (TextView) findViewById(R.id.txt_exit_ok);
        okButton = (FrameLayout) findViewById(R.id.btn_exit_ok);
        cancelButton = (FrameLayout) findViewById(R.id.btn_exit_cancel);
        questionText = (TextView) findViewById(R.id.txtQuestion);
        questionText.setTypeface(null, Typeface.BOLD);
        answerInput = (EditText) findViewById(R.id.txtAnswer);
    }

}
