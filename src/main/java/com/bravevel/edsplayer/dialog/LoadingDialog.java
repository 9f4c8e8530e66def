package com.bravevel.edsplayer.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravevel.edsplayer_dsp1.R;

/**
 * Shows a message over a horizontal progress bar running from 0 to 100. The message and progress
 * may be set before the view exists and are applied when it is created.
 */
public class LoadingDialog extends DialogFragment {
    private String message = "";
    private int progress;
    private TextView messageText;
    private ProgressBar progressBar;

    /** Used by the framework when it recreates the dialog. */
    public LoadingDialog() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    /** The context is not kept; the views take theirs from the inflater. */
    public LoadingDialog(Context context) {
        this();
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageText != null) {
            messageText.setText(message);
        }
    }

    /** Starts a new loading phase with the bar back at 0. */
    public void startLoading() {
        setProgress(0);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(this.progress);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        messageText = (TextView) view.findViewById(R.id.tv_loading_message);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        messageText.setText(message);
        progressBar.setProgress(progress);
        return view;
    }
}
