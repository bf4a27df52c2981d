/*
 * First step of password recovery: the user enters a phone number and a check code, and Next opens
 * the screen that sets the new password. Next is enabled only while both fields are non-empty,
 * rechecked after every edit. Requesting the code is handled by the CheckCodeHelper shared with
 * the register screen, which is released in onDestroy. A user who is already logged in never sees
 * this screen.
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

import ashy.earl.ui.BaseFragment;
import ashy.earl.ui.SimpleTextWatcher;
import ashy.earl.util.UiUtils;

import com.huijifen.android.R;
import com.calravia.data.WhxStorage;
import com.calravia.util.Util;

/**
 * 忘记密码：输入手机号和验证码，然后进入设置新密码的页面。
 */
public class FragmentForgetPass extends BaseFragment implements View.OnClickListener {
    private Button mBtnObtainCheckcode;
    private EditText mCheckcode;
    private EditText mPhone;
    private Button mNext;
    private FragmentRegister.CheckCodeHelper mCheckCodeHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A logged-in user is sent back at once and no view is built, so the fields and the helper
        // stay null.
        if (WhxStorage.getInstance().isLogined()){
            getFragmentManager().popBackStack();
            return null;
        }
        View root = inflater.inflate(R.layout.fragment_forget_password, container, false);
        mPhone = (EditText) root.findViewById(R.id.phone);
        // The phone field is prefilled from the device, so the user may only need to type the
        // code.
        mPhone.setText(Util.getPhoneNumber(getActivity()));
        mPhone.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateNextState();
            }
        });
        mBtnObtainCheckcode = (Button) root.findViewById(R.id.obtainCheckcode);
        mCheckcode = (EditText) root.findViewById(R.id.checkcode);
        mCheckcode.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateNextState();
            }
        });

        // The helper is given the phone field and the code button and takes over requesting the
        // code.
        mCheckCodeHelper = new FragmentRegister.CheckCodeHelper(mPhone, mBtnObtainCheckcode);

        mNext = (Button) root.findViewById(R.id.next);
        mNext.setOnClickListener(this);

        UiUtils.showInputMethod(mPhone);
        root.findViewById(R.id.back).setOnClickListener(this);
        // Sets the Next state for the prefilled phone number and the empty code field before the
        // view is shown.
        updateNextState();
        return root;
    }

    private void updateNextState() {
        // Only checks that both fields are non-empty; the values are checked after Next, on the
        // following screen.
        boolean enable = mPhone.length() != 0 && mCheckcode.length() != 0;
        mNext.setEnabled(enable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 已登录时不会创建视图，也就没有 helper
        if (mCheckCodeHelper != null) {
            mCheckCodeHelper.release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard opened in onCreateView when the screen stops.
        UiUtils.hideInputMethod(mPhone);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getFragmentManager().popBackStack();
                break;
            case R.id.next:
                // 点击下一步。
                getFragmentManager().popBackStack();
                ((MainActivity) getActivity()).jumpNewFragment(
                        FragmentForgetPassFinal.newInstance(
                                mCheckcode.getText().toString(),
                                mPhone.getText().toString()),
                        "LoginWithPhone");
                break;
        }
    }
}
