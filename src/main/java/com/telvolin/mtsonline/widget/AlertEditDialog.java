/*
 * Shows a dialog with a title, a single text field and two buttons, all looked up from the
 * alert_edit layout in the constructor, which also makes the dialog the click handler for both
 * buttons. The setters return the dialog so calls can be chained. A negative tap puts the typed
 * text into the clicked view's tag, runs the negative listener, then hides the keyboard and
 * dismisses. A positive tap runs its listener if present and closes the same way.
 */
package com.telvolin.mtsonline.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvolin.assessment.R;

public class AlertEditDialog extends Dialog implements View.OnClickListener {

    TextView titleView;
    EditText editText;

    Button negativeButton, positiveButton;
    View.OnClickListener positiveListener, negativeListener;

    public AlertEditDialog(Context context) {
        super(context, R.style.Dialog);

        setContentView(R.layout.alert_edit);

        negativeButton = (Button) findViewById(R.id.alert_negativebutton);
        positiveButton = (Button) findViewById(R.id.alert_positivebutton);

        titleView = (TextView) findViewById(R.id.alert_title);
        editText = (EditText) findViewById(R.id.alert_edit);

        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
    }

    public AlertEditDialog setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;

        return this;
    }

    public AlertEditDialog setTitleText(String title) {
        titleView.setText(title);

        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alert_negativebutton: {
                // Any exception in this block, including one from an unset negative listener, is
                // swallowed. When that happens the later steps are skipped, so the keyboard stays
                // up and the dialog stays open.
                try {
                    // The entered text is handed to the listener through the view's tag
                    view.setTag(editText.getText().toString());
                    negativeListener.onClick(view);
                    hideKeyboard();
                    dismiss();
                } catch (Exception e) {
                }
            }
            break;
            case R.id.alert_positivebutton:
                // Here the listener is optional, unlike on the negative path, and the dialog
                // closes either way.
                if (positiveListener != null) positiveListener.onClick(view);
                hideKeyboard();
                dismiss();
                break;
        }
    }

    /**
     * Uses the edit field's window token to hide the soft keyboard, and is called before dismiss
     * while the field is still attached to the dialog's window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
