/*
 * Builder-style dialog built on layout alert_msg. The constructor looks up the four views and
 * hides both buttons. The chained setters fill the texts and reveal a button, and onClick
 * dismisses the dialog and then routes the click to the matching listener. The dialog keeps the
 * stored listeners and view references for its whole life.
 */
package com.telvolin.mtsonline.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvolin.assessment.R;

/**
 * Dialog with a title, a message and up to two buttons. A button stays hidden until its setter
 * gives it a text; a click runs its listener (if any) and closes the dialog.
 */
public class MessageDialog extends Dialog implements View.OnClickListener {

    TextView titleView, messageView;

    Button negativeButton, positiveButton;
    View.OnClickListener positiveListener, negativeListener;

    public MessageDialog(Context context) {
        super(context, R.style.Dialog);

        setContentView(R.layout.alert_msg);

        negativeButton = (Button) findViewById(R.id.alert_negativebutton);
        positiveButton = (Button) findViewById(R.id.alert_positivebutton);

        titleView = (TextView) findViewById(R.id.alert_title);
        messageView = (TextView) findViewById(R.id.alert_msg);

        // Both buttons share this dialog as their click handler, and onClick tells them apart by
        // identity.
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        // Buttons start GONE, so a dialog with no setter calls shows neither, and GONE takes no
        // layout space.
        negativeButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
    }

    /**
     * Each setter returns this for chaining; a null listener still shows the button and a click on
     * it only closes the dialog.
     */
    public MessageDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setVisibility(View.VISIBLE);
        negativeListener = listener;

        return this;
    }

    public MessageDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setVisibility(View.VISIBLE);
        positiveListener = listener;

        return this;
    }

    public MessageDialog setTitleText(String title) {
        titleView.setText(title);

        return this;
    }

    public MessageDialog setMessageText(String message) {
        messageView.setText(message);

        return this;
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before the listener runs, so a listener may show another dialog
        // without this one staying on top.
        dismiss();
        if (view == negativeButton) {
            if (negativeListener != null) negativeListener.onClick(view);
        } else if (positiveListener != null) {
            positiveListener.onClick(view);
        }
    }
}
