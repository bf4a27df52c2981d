/*
 * Logs in with a phone number and an SMS check code, storing the returned UserInfo in WhxStorage
 * and popping the back stack on success. FragmentRegister.CheckCodeHelper drives the obtain-code
 * button from the phone field and is released in onDestroy. Text watchers on both fields keep the
 * login button enabled only while both are non-empty. login() sends the code to ApiLogin as an
 * integer.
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
import com.calravia.net.ApiLogin;
import com.calravia.util.Util;

public class FragmentLoginWithPhone extends BaseFragment implements View.OnClickListener {
	private static final int API_LOGIN = 1;
	private FragmentRegister.CheckCodeHelper mCheckCodeHelper;
	private EditText mPhone;
	private EditText mCheckcodeEdit;
	private Button mBtnObtainCheckcode;
	private Button mBtnLogin;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_login_with_phone, container, false);
		mPhone = (EditText) root.findViewById(R.id.phone);
		// Prefills the phone field from Util.getPhoneNumber.
		mPhone.setText(Util.getPhoneNumber(getActivity()));
		mPhone.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateNextState();
			}
		});
		mCheckcodeEdit = (EditText) root.findViewById(R.id.checkcode);
		mCheckcodeEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateNextState();
			}
		});
		mBtnObtainCheckcode = (Button) root.findViewById(R.id.obtainCheckcode);
		// The helper reads the phone field and drives the obtain-code button, so neither needs a
		// click listener here.
		mCheckCodeHelper = new FragmentRegister.CheckCodeHelper(mPhone, mBtnObtainCheckcode);
		mPhone.setEnabled(true);
		mBtnLogin = (Button) root.findViewById(R.id.login);
		mBtnLogin.setOnClickListener(this);
		root.findViewById(R.id.back).setOnClickListener(this);
		UiUtils.showInputMethod(mPhone);
		return root;
	}

	private void updateNextState() {
		// Both fields must contain text. The content is checked only when the code is parsed in
		// login().
		boolean enable = mPhone.length() != 0 && mCheckcodeEdit.length() != 0;
		mBtnLogin.setEnabled(enable);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what the helper holds once the fragment is destroyed.
		mCheckCodeHelper.release();
	}

	@Override
	public void onStop() {
		super.onStop();
		UiUtils.hideInputMethod(mPhone);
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
	public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
		super.onApiError(type, api, error);
		switch (type) {
		case API_LOGIN:
			mBtnLogin.setEnabled(true);
			mBtnLogin.setText(R.string.login_login);
			toastShort(R.string.login_failed);
			break;
		}
	}

	@Override
	public void onApiSucceed(int type, ApiBase<?> api, Object result) {
		super.onApiSucceed(type, api, result);
		switch (type) {
		case API_LOGIN:
			mBtnLogin.setEnabled(true);
			toastShort(R.string.login_succeed);
			UserInfo info = (UserInfo) result;
			WhxStorage.getInstance().saveUserInfo(info);
			getFragmentManager().popBackStack();
			break;
		}
	}

	private void login() {
		String userName = mPhone.getText().toString();
		if (TextUtils.isEmpty(userName)) {
			// The keyboard is opened on the empty field so the user can fill it straight away.
			UiUtils.showInputMethod(mPhone);
			Toast.makeText(getActivity(), R.string.login_username_null, Toast.LENGTH_SHORT).show();
			return;
		}
		String checkcode = mCheckcodeEdit.getText().toString();
		if (TextUtils.isEmpty(checkcode)) {
			UiUtils.showInputMethod(mCheckcodeEdit);
			Toast.makeText(getActivity(), R.string.login_checkcode_null, Toast.LENGTH_SHORT).show();
			return;
		}
		mBtnLogin.setEnabled(false);
		mBtnLogin.setText(R.string.login_loging);
		// Stays -1 when the text does not parse, for example non-digits or a value beyond int
		// range, and -1 is sent as is. Leading zeros are lost: "0123" becomes 123.
		int code = -1;
		try {
			code = Integer.valueOf(checkcode);
		} catch (NumberFormatException e) {
		}
		requestApi(new ApiLogin(userName, code), API_LOGIN);
	}
}
