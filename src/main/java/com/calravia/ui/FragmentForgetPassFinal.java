/*
 * Second step of password recovery: collects the new password twice and sends it to
 * ApiFindPassword with the phone and check code passed from the previous screen. login checks
 * locally that neither field is empty and that both match before any request is sent. While a
 * request is running the button is disabled and shows a progress label. On success the returned
 * UserInfo is saved through WhxStorage and the screen closes; on failure the button is restored
 * for another try.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ashy.earl.api.ApiBase;
import ashy.earl.ui.BaseFragment;
import ashy.earl.ui.SimpleTextWatcher;
import ashy.earl.util.UiUtils;

import com.huijifen.android.R;
import com.calravia.data.UserInfo;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiFindPassword;

/**
 * 忘记密码：设置新密码
 */
public class FragmentForgetPassFinal extends BaseFragment implements View.OnClickListener {
    /**
     * Request type passed to requestApi; the callbacks below act only when type equals this value.
     */
    private final static int API_LOGIN = 1;
    private static final String KEY_CHECKCODE = "CHECKCODE";
    private static final String KEY_PHONE = "PHONE";

    private EditText mNewPass;
    private EditText mDoublePass;
    private Button mBtnLogin;

    private String mCheckcode;
    private String mPhone;

    public static FragmentForgetPassFinal newInstance(String checkcode, String phone) {
        Bundle args = new Bundle();
        args.putString(KEY_CHECKCODE, checkcode);
        args.putString(KEY_PHONE, phone);

        FragmentForgetPassFinal myFragment = new FragmentForgetPassFinal();
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must come from newInstance; both values are kept only to build the request
        // in login.
        mCheckcode = getArguments().getString(KEY_CHECKCODE);
        mPhone = getArguments().getString(KEY_PHONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_forget_password_final, container, false);
        mNewPass = (EditText) root.findViewById(R.id.newpass);
        mNewPass.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateNextState();
            }
        });
        mDoublePass = (EditText) root.findViewById(R.id.doublePass);
        mDoublePass.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateNextState();
            }
        });

        mBtnLogin = (Button) root.findViewById(R.id.login);
        mBtnLogin.setOnClickListener(this);

        UiUtils.showInputMethod(mNewPass);
        root.findViewById(R.id.back).setOnClickListener(this);
        return root;
    }

    private void updateNextState() {
        // Enables the button only while both fields hold text; whether they match is checked only
        // when it is clicked.
        boolean enable = mNewPass.length() != 0 && mDoublePass.length() != 0;
        mBtnLogin.setEnabled(enable);
    }

    @Override
    public void onStop() {
        super.onStop();
        UiUtils.hideInputMethod(mNewPass);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getFragmentManager().popBackStack();
                break;
            case R.id.login:
                login();
                break;
        }
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        super.onApiSucceed(type, api, result);

        switch (type) {
            case API_LOGIN:
                // Re-enabled before the screen is popped; the button text was set to the progress
                // label in login and stays as it is.
                mBtnLogin.setEnabled(true);
                toastShort(R.string.login_succeed);
                // The result is cast to UserInfo, so a successful API_LOGIN must carry one; saving
                // it is what leaves the user logged in.
                UserInfo userInfo = (UserInfo) result;
                WhxStorage.getInstance().saveUserInfo(userInfo);
                getFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
        super.onApiError(type, api, error);
        switch (type) {
            case API_LOGIN:
                // Restores both the enabled state and the label set in login, so the user can
                // submit again.
                mBtnLogin.setEnabled(true);
                mBtnLogin.setText(R.string.login_login);
                toastShort(R.string.login_failed);
                break;
        }
    }

    private void login() {
        String newPass = mNewPass.getText().toString();
        // These checks run again even though the button is enabled only when both fields are
        // filled; each failure shows its own toast and sends no request.
        if (TextUtils.isEmpty(newPass)){
            Toast.makeText(getActivity(), R.string.safty_new_pass_null, Toast.LENGTH_SHORT).show();
            return ;
        }
        String doublePass = mDoublePass.getText().toString();
        if (TextUtils.isEmpty(doublePass)){
            Toast.makeText(getActivity(), R.string.safty_double_pass_null, Toast.LENGTH_SHORT).show();
            return ;
        }
        // Example: "abc" and "abd" are both non-empty but not equal, so the mismatch toast is
        // shown and no request is made.
        if (!newPass.equals(doublePass)){
            Toast.makeText(getActivity(), R.string.safty_double_pass_miss, Toast.LENGTH_SHORT).show();
            return ;
        }
        // Disabling the button first blocks a second tap while the request is running;
        // onApiSucceed and onApiError turn it back on.
        mBtnLogin.setEnabled(false);
        mBtnLogin.setText(R.string.login_loging);

        // The argument order is phone, new password, then check code; the check code entered on
        // the previous screen is used unchanged.
        ApiFindPassword api = new ApiFindPassword(mPhone, newPass, mCheckcode);
        requestApi(api, API_LOGIN);
    }
}
