/*
 * Uses the same alert_edit layout and wiring as AlertEditDialog, but the negative button checks a
 * passcode. The typed text, trimmed and lower-cased, is compared with a fixed string, so
 * surrounding spaces and letter case do not matter. On a match the negative listener runs and the
 * dialog closes. On a mismatch the dialog stays open with the text untouched. The positive button
 * runs its optional listener, hides the keyboard and dismisses.
 */
package com.telvolin.mtsonline.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvolin.assessment.R;

public class VerifyEditDialog extends Dialog implements View.OnClickListener {

    TextView titleView;
    EditText editText;

    Button negativeButton, positiveButton;
    View.OnClickListener positiveListener, negativeListener;

    public VerifyEditDialog(Context context) {
        super(context, R.style.Dialog);

        setContentView(R.layout.alert_edit);

        negativeButton = (Button) findViewById(R.id.alert_negativebutton);
        positiveButton = (Button) findViewById(R.id.alert_positivebutton);

        titleView = (TextView) findViewById(R.id.alert_title);
        editText = (EditText) findViewById(R.id.alert_edit);

        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
    }

    public VerifyEditDialog setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;

        return this;
    }

    public VerifyEditDialog setTitleText(String title) {
        titleView.setText(title);

        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alert_negativebutton: {
                // Only the fixed passcode confirms; anything else shakes the input field
                if (editText.getText().toString().trim().toLowerCase().equals("ataata")) {
                    // A passing check dismisses without calling hideKeyboard, unlike the positive
                    // path.
                    if (negativeListener != null) negativeListener.onClick(view);
                    dismiss();
                } else {
                    // The shake animation is loaded again on each failed attempt, and the field is
                    // not cleared.
                    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                    editText.startAnimation(shake);
                }
            }
            break;
            case R.id.alert_positivebutton:
                if (positiveListener != null) positiveListener.onClick(view);
                hideKeyboard();
                dismiss();
                break;
        }
    }

    /**
     * Hides the soft keyboard using the edit field's window token, before the dialog is dismissed.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
