/*
 * A frameless dialog fragment docked at the bottom of the screen. onCreate sets the style,
 * onCreateDialog removes the window background, onCreateView inflates the panel, and onResume
 * stretches the window to full width at the bottom; the close button dismisses it.
 */
package com.calravia.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.huijifen.android.R;

/**
 * Bottom panel telling how points are earned; opened from the points goods detail.
 */
public class DialogGetPoints extends DialogFragment implements View.OnClickListener {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has effect only before the dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.PointBuyDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A null background leaves only the panel's own background, with no default window frame.
        dialog.getWindow().setBackgroundDrawable(null);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_get_points, container, false);
        // Only the close button dismisses from inside the panel.
        root.findViewById(R.id.close).setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume, once the dialog window exists, and repeated on every resume.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
