/*
 * A confirmation dialog fragment. The factory stores title and message in the arguments Bundle, so
 * they survive recreation, while the listener lives only in a field. Both buttons go to onClick,
 * which maps the positive button to true and the negative one to false.
 */
package ashy.earl.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * 询问对话框：显示标题和消息，确定回调 onQuery(true)，取消回调 onQuery(false)。
 */
public class QueryDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";

    private OnQueryListener mListener;

    /**
     * The parameter order is message, then title.
     */
    public static QueryDialog newInstance(String message, String title, OnQueryListener listener) {
        QueryDialog dialog = new QueryDialog();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_TITLE, title);
        dialog.setArguments(args);
        // The listener is not written to the Bundle, so a recreated dialog starts with none.
        dialog.mListener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is filled only by newInstance, so the dialog must be created through it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(KEY_TITLE))
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener is not kept across recreation, so it may be gone.
        if (mListener != null) {
            // Dismissing by back key or outside touch does not reach onClick, so in that case
            // onQuery is not called at all.
            mListener.onQuery(which == DialogInterface.BUTTON_POSITIVE);
        }
    }

    public interface OnQueryListener {
        void onQuery(boolean isOk);
    }
}
