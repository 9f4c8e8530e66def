package com.bravevel.edsplayer.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.edsplayer_dsp1.R;

/**
 * Shows a message with ok and cancel buttons. Either button reports the dialog id and the answer
 * to the listener and dismisses the dialog. The id and message may be set before the view exists.
 */
public class MessageDialog extends DialogFragment {
    private DialogResultListener listener;
    private int dialogId;
    private String message = "";
    private TextView messageText;

    /** Used by the framework when it recreates the dialog. */
    public MessageDialog() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    /** The context is not kept; the views take theirs from the inflater. */
    public MessageDialog(Context context) {
        this();
    }

    public void setListener(DialogResultListener listener) {
        this.listener = listener;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageText != null) {
            messageText.setText(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        messageText = (TextView) view.findViewById(R.id.tv_message);
        messageText.setText(message);
        view.findViewById(R.id.btn_ok).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
        return view;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isOk = v.getId() == R.id.btn_ok;
            if (listener != null) {
                listener.onResult(dialogId, isOk);
            }
            dismiss();
        }
    };
}
