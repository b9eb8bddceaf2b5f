/*
 * Untitled dialog showing the request form. onCreateView inflates it, creates a fresh RequestData
 * and registers the dialog as click listener on the close and send buttons. Any click copies the
 * comment text into the request; only send then passes it to the callback, and the dialog
 * dismisses either way. The time is not set here, so the request reaches the callback with time 0.
 */
package com.ralnovan.vezuzerno.request;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralnovan.vezuzerno.R;

public class RequestDialog extends DialogFragment implements View.OnClickListener {

    private EditText commentInput;
    private RequestData request;
    private RequestCallback callback;

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View view) {
        // Runs before the switch, so the comment is copied on close too, though only send uses it.
        request.setComment(commentInput.getText().toString());

        switch (view.getId()) {
            case R.id.btnSendRequest:
                // Without a callback, send simply closes the dialog.
                if (callback != null)
                    callback.onRequestSubmitted(request);
                break;
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.request_form, null);
        v.findViewById(R.id.btnClose).setOnClickListener(this);
        v.findViewById(R.id.btnSendRequest).setOnClickListener(this);

        request = new RequestData();
        commentInput = (EditText) v.findViewById(R.id.commentRequest);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
