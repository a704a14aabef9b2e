/*
 * A progress-styled dialog that inflates the progress layout and keeps its message view, so
 * PanelDialog.showLoading can change the text of a dialog that is already showing.
 */
package com.telvolin.mtsonline.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvolin.assessment.R;

public class LoadingDialog extends Dialog {

    TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.Progress);

        View view = LayoutInflater.from(context).inflate(R.layout.progress, null);

        messageView = (TextView) view.findViewById(R.id.progress_msg);

        setContentView(view);
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }
}
