/*
 * Lets a signed-in user change their password. The form takes the old password, a new one and a
 * repeat of it, checks them in order, and sends a save-password request keyed by the stored user's
 * id. While the request runs, the save button is disabled and relabelled. The API callbacks,
 * matched by the request type constant, re-enable the button, show a toast and, on success, pop
 * this screen off the back stack.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ashy.earl.api.ApiBase;
import ashy.earl.ui.BaseFragment;
import ashy.earl.util.UiUtils;

import com.huijifen.android.R;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiSavePass;

public class FragmentSafty extends BaseFragment implements View.OnClickListener {

    /**
     * Request type passed to requestApi and matched again in onApiSucceed and onApiError, so these
     * callbacks react only to this request.
     */
    private static final int API_SAVE_PASS = 0;

    private EditText mOldpass;
    private EditText mDoubleNewpass;
    private EditText mNewPass;
    private Button mSave;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_safty, container, false);

        root.findViewById(R.id.back).setOnClickListener(this);
        root.findViewById(R.id.save).setOnClickListener(this);

        mDoubleNewpass = (EditText) root.findViewById(R.id.doublePass);
        mOldpass = (EditText) root.findViewById(R.id.oldpass);
        mNewPass = (EditText) root.findViewById(R.id.newpass);
        mSave = (Button) root.findViewById(R.id.save);

        // Opens the keyboard on the old-password field, which is the first field save() checks.
        UiUtils.showInputMethod(mOldpass);

        return root;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard when the screen stops, using the new-password field as the view
        // handle.
        UiUtils.hideInputMethod(mNewPass);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                getFragmentManager().popBackStack();
                break;
            case R.id.save:
                save();
                break;
        }
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
        super.onApiError(type, api, error);
        switch (type) {
            case API_SAVE_PASS:
                // Restores the button that save() disabled and relabelled, so the user can retry
                // after the failure toast.
                mSave.setEnabled(true);
                mSave.setText(R.string.safty_save);
                toastShort(R.string.userinfo_save_failed);
                break;
        }
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        super.onApiSucceed(type, api, result);
        switch (type) {
            case API_SAVE_PASS:
                // The label is not reset here because the screen is popped right after the toast.
                mSave.setEnabled(true);
                toastShort(R.string.userinfo_saved);
                getFragmentManager().popBackStack();
                break;
        }
    }

    private void save() {
        String oldpass = mOldpass.getText().toString();
        // Checks run in field order and stop at the first failure, each opening that field's
        // keyboard and showing its own message; e.g. with the old password filled and the new one
        // empty, the keyboard moves to the new-password field, the new-password-empty toast shows
        // and nothing is sent.
        if (TextUtils.isEmpty(oldpass)){
            UiUtils.showInputMethod(mOldpass);
            Toast.makeText(getActivity(), R.string.safty_old_pass_null, Toast.LENGTH_SHORT).show();
            return;
        }

        String password = mNewPass.getText().toString();
        if (TextUtils.isEmpty(password)){
            UiUtils.showInputMethod(mNewPass);
            Toast.makeText(getActivity(), R.string.safty_new_pass_null, Toast.LENGTH_SHORT).show();
            return;
        }

        String doublepass = mDoubleNewpass.getText().toString();
        if (TextUtils.isEmpty(doublepass)){
            UiUtils.showInputMethod(mDoubleNewpass);
            Toast.makeText(getActivity(), R.string.safty_double_pass_null, Toast.LENGTH_SHORT).show();
            return;
        }

        // Exact, case-sensitive string comparison with no trimming, so "abc " and "abc" count as a
        // mismatch.
        if (!doublepass.equals(password)){
            Toast.makeText(getActivity(), R.string.safty_double_pass_miss, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button before sending stops a second tap from sending a duplicate request
        // until one of the callbacks re-enables it.
        mSave.setEnabled(false);
        mSave.setText(R.string.userinfo_saving);
        // Precondition: stored user info exists here, because its userId is read directly.
        long userId = WhxStorage.getInstance().getUserInfo().userId;
        requestApi(new ApiSavePass(userId, oldpass, password), API_SAVE_PASS);
    }
}
