/*
 * Runs a sign-up screen where the user enters a phone number, a check code and a password, and the
 * register button is enabled only while all three pass a length check. Tapping register sends an
 * ApiRegister request through the fragment's requestApi, and the result comes back through
 * onApiSucceed or onApiError under the API_REGISTER id. The nested CheckCodeHelper owns the
 * obtain-check-code button. It sends an ApiObtainCheckcode request through ApiManager with its own
 * listener, then shows a 60-second countdown on the button before another request is allowed. The
 * helper's mWaiting and mOldRequest flags tie its text watcher, listener and countdown together,
 * and onDestroy calls release() to stop a pending request and countdown.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ashy.earl.api.ApiBase;
import ashy.earl.api.ApiManager;
import ashy.earl.ui.BaseFragment;
import ashy.earl.ui.SimpleTextWatcher;
import ashy.earl.util.UiUtils;

import com.huijifen.android.R;
import com.calravia.net.ApiObtainCheckcode;
import com.calravia.net.ApiRegister;

public class FragmentRegister extends BaseFragment implements View.OnClickListener {
    /**
     * Request id that CheckCodeHelper passes to ApiManager; its results go to the helper's own
     * listener, not to this fragment's callbacks.
     */
    private static final int API_OBTAIN_CHECK_CODE = 0;
    /**
     * Request id for registration; onApiError and onApiSucceed act only on this id.
     */
    private static final int API_REGISTER = 1;
    private Button mBtnObtainCheckcode;
    private Button mBtnRegister;
    private EditText mEditPhone;
    private EditText mEditCheckCode;
    private EditText mEditPassword;
    private CheckCodeHelper mCheckCodeHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTaskTracker(API_REGISTER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an outstanding check-code request and removes any countdown tick still queued on
        // the button.
        mCheckCodeHelper.release();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        mEditPhone = (EditText) view.findViewById(R.id.phone);
        // All three watchers run the same check, so the register button follows every edit to any
        // field.
        mEditPhone.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateRegisterButtonState();
            }
        });
        mEditCheckCode = (EditText) view.findViewById(R.id.checkcode);
        mEditCheckCode.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateRegisterButtonState();
            }
        });
        mEditPassword = (EditText) view.findViewById(R.id.password);
        mEditPassword.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateRegisterButtonState();
            }
        });
        mBtnRegister = (Button) view.findViewById(R.id.register);
        mBtnRegister.setOnClickListener(this);
        // Starts disabled because the fields are empty when the view is first built.
        mBtnRegister.setEnabled(false);
        mBtnObtainCheckcode = (Button) view.findViewById(R.id.obtainCheckcode);
        // The helper adds its own watcher to the phone field and sets the obtain button's click
        // listener.
        mCheckCodeHelper = new CheckCodeHelper(mEditPhone, mBtnObtainCheckcode);
        // Like the helper's phone watcher, the button needs an 11-digit phone.
        mBtnObtainCheckcode.setEnabled(mEditPhone.length() == 11);
        UiUtils.showInputMethod(mEditPhone);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getFragmentManager().popBackStack();
                break;

            case R.id.register:
                register();
                break;
        }
    }

    @Override
    public void onApiError(int requestId, ApiBase<?> request, ApiBase.ErrorInfo info) {
        super.onApiError(requestId, request, info);
        switch (requestId) {
            case API_REGISTER:
                // Re-enables the button and restores its label after register() disabled it and
                // showed the in-progress text, so the user can try again.
                mBtnRegister.setEnabled(true);
                mBtnRegister.setText(R.string.register_register);
                toastShort(R.string.register_register_failed);
                break;
        }
    }

    @Override
    public void onApiSucceed(int requestId, ApiBase<?> request, Object result) {
        super.onApiSucceed(requestId, request, result);
        switch (requestId) {
            case API_REGISTER:
                mBtnRegister.setEnabled(true);
                toastShort(R.string.register_registed);
                // On success the screen closes by popping the back stack.
                getFragmentManager().popBackStack();
                break;
        }
    }

    // Phone must have 11 digits, a check code must be entered and the password be 6-16 chars long.
    private void updateRegisterButtonState() {
        int len = mEditPassword.getText().length();
        // For example, an 11-digit phone, the check code 1234 and a 5-character password leave the
        // button disabled. A sixth password character enables it, and a 17th disables it again.
        boolean enabled = mEditPhone.getText().length() == 11 && mEditCheckCode.getText().length() > 0 &&
                (len >= 6 && len <= 16);
        mBtnRegister.setEnabled(enabled);
    }

    private void register() {
        String account = mEditPhone.getText().toString();
        String code = mEditCheckCode.getText().toString();
        String password = mEditPassword.getText().toString();
        // Disabled before the request so repeated taps cannot send a second registration; the API
        // callbacks re-enable it.
        mBtnRegister.setEnabled(false);
        mBtnRegister.setText(R.string.register_registing);
        requestApi(new ApiRegister(account, code, password), API_REGISTER);
    }

    /**
     * Drives one obtain-check-code button through tap, request and countdown, using mWaiting to
     * keep the phone watcher from enabling the button in between.
     */
    public static class CheckCodeHelper {
        private static final int COUNTING_DOWN_TIME = 60;
        private static final int COUNTING_DOWN_INTER = 1000;
        private Button mBtnObtainCheckcode;
        private EditText mEditPhone;
        protected ApiManager apiManager = ApiManager.getInstance();
        /**
         * Set only while a request is in flight. Both listener methods act only when it is
         * non-null, so once it is cleared, late callbacks do nothing.
         */
        private ApiBase mOldRequest;
        private int mCountingDownNum;
        /** True from the tap until the request fails or the countdown ends. */
        private boolean mWaiting;
        private ApiBase.ApiListener mInnerApiListener = new ApiBase.ApiListener() {
            @Override
            public void onApiSucceed(int requestId, ApiBase<?> request, Object result) {
                if (mOldRequest != null) {
                    mOldRequest = null;
                    toastShort(R.string.checkcode_obtained);
                    mBtnObtainCheckcode.setText(R.string.checkcode_obtain);
                    mBtnObtainCheckcode.setEnabled(false);
                    // startCountingDown runs the first tick at once, so the label changes to 60
                    // right after this, and mWaiting stays true until the count reaches 0.
                    startCountingDown();
                }
            }

            @Override
            public void onApiError(int requestId, ApiBase<?> request, ApiBase.ErrorInfo info) {
                // As on success, this is ignored once release() has cleared mOldRequest. On error
                // the button is enabled at once for an 11-digit phone so the user can retry.
                if (mOldRequest != null) {
                    mOldRequest = null;
                    mWaiting = false;
                    mBtnObtainCheckcode.setText(R.string.checkcode_obtain);
                    toastShort(R.string.checkcode_obtain_error);
                    mBtnObtainCheckcode.setEnabled(mEditPhone.length() == 11);
                }
            }
        };
        private View.OnClickListener mInnerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtainCheckcode();
            }
        };
        // Shows the remaining seconds on the button once per second, then re-enables it.
        private Runnable mCountingDownRunnable = new Runnable() {
            @Override
            public void run() {
                // The first tick shows 60 straight away. Each later tick comes 1000 ms apart, so 0
                // appears about 60 s later and the button is re-enabled for an 11-digit phone.
                mBtnObtainCheckcode.setText(String.valueOf(mCountingDownNum));
                if (mCountingDownNum == 0) {
                    mWaiting = false;
                    mBtnObtainCheckcode.setEnabled(mEditPhone.length() == 11);
                    mBtnObtainCheckcode.setText(R.string.checkcode_obtain);
                } else {
                    --mCountingDownNum;
                    mBtnObtainCheckcode.postDelayed(this, COUNTING_DOWN_INTER);
                }
            }
        };

        public CheckCodeHelper(EditText editPhone, Button btnObtainCheckcode) {
            mBtnObtainCheckcode = btnObtainCheckcode;
            mBtnObtainCheckcode.setEnabled(false);
            mBtnObtainCheckcode.setOnClickListener(mInnerClickListener);
            mEditPhone = editPhone;
            mEditPhone.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // While mWaiting is true, reaching 11 digits does not enable the button, so no
                    // second request can start during a request or a countdown.
                    mBtnObtainCheckcode.setEnabled(s.length() == 11 && !mWaiting);
                }
            });
        }

        private void startCountingDown() {
            // run() is called directly rather than posted, so the first tick happens synchronously
            // on the calling thread.
            mCountingDownNum = COUNTING_DOWN_TIME;
            mCountingDownRunnable.run();
        }

        public void release() {
            if (mOldRequest != null) {
                mOldRequest.cancel();
                mOldRequest = null;
            }
            // Removes a queued tick so the runnable stops updating the button; mWaiting is left as
            // it is.
            mBtnObtainCheckcode.removeCallbacks(mCountingDownRunnable);
        }

        private void obtainCheckcode() {
            // Set before the request so the phone watcher keeps the button disabled even if the
            // phone text changes while waiting.
            mWaiting = true;
            mBtnObtainCheckcode.setEnabled(false);
            mBtnObtainCheckcode.setText(R.string.checkcode_obtaining);
            String phone = mEditPhone.getText().toString();
            // At tap time the phone text has 11 characters, because the button is enabled only at
            // that length.
            mOldRequest = new ApiObtainCheckcode(phone);
            apiManager.request(mOldRequest, API_OBTAIN_CHECK_CODE, mInnerApiListener);
        }

        protected void toastShort(int resId) {
            // Uses the phone field's context, since the helper keeps no context of its own.
            Toast.makeText(mEditPhone.getContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }
}
