/*
 * Logs in with a user name and password and stores the returned UserInfo in WhxStorage. If already
 * logged in, it pops itself and returns no view. The login button is disabled while the request
 * runs and enabled again on either result. Its other buttons close the screen or open the
 * registration, password reset and phone login fragments through MainActivity.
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
import com.calravia.data.UserInfo;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiLogin;

public class FragmentLogin extends BaseFragment implements View.OnClickListener {
	/**
	 * Request id that routes replies in onApiError and onApiSucceed to the login case.
	 */
	private static final int API_LOGIN = 0;
	private EditText mUseName;
	private EditText mPassword;
	private Button mBtnLogin;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = null;
		if (WhxStorage.getInstance().isLogined()) {
			// Pops straight away and returns a null view, so no fields exist on this path.
			getFragmentManager().popBackStack();
		} else {
			root = inflater.inflate(R.layout.fragment_login, container, false);
			root.findViewById(R.id.close).setOnClickListener(this);
			root.findViewById(R.id.loginWithPhone).setOnClickListener(this);
			root.findViewById(R.id.regist).setOnClickListener(this);
			root.findViewById(R.id.forgotPass).setOnClickListener(this);
			mBtnLogin = (Button) root.findViewById(R.id.login);
			mBtnLogin.setOnClickListener(this);
			mUseName = (EditText) root.findViewById(R.id.username);
			mPassword = (EditText) root.findViewById(R.id.password);
			UserInfo userInfo = WhxStorage.getInstance().getUserInfo();
			if (userInfo != null) {
				// Prefills the user name from the stored profile's nikeName.
				mUseName.setText(userInfo.nikeName);
			}
			UiUtils.showInputMethod(mUseName);
		}
		return root;
	}

	@Override
	public void onStop() {
		super.onStop();
		UiUtils.hideInputMethod(mPassword);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			getFragmentManager().popBackStack();
			break;
		case R.id.login:
			login();
			break;
		case R.id.regist:
			((MainActivity) getActivity()).jumpNewFragment(new FragmentRegister(), "Register");
			break;
		case R.id.forgotPass:
			((MainActivity) getActivity()).jumpNewFragment(new FragmentForgetPass(), "FragmentForgetPass");
			break;
		case R.id.loginWithPhone:
			((MainActivity) getActivity()).jumpNewFragment(new FragmentLoginWithPhone(), "LoginWithPhone");
			break;
		}
	}

	@Override
	public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
		super.onApiError(type, api, error);
		switch (type) {
		case API_LOGIN:
			// Restores the button label that login() changed, so the user can try again.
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
			// Saved before the pop, so the previous screen sees the logged-in state.
			WhxStorage.getInstance().saveUserInfo(info);
			getFragmentManager().popBackStack();
			break;
		}
	}

	/**
	 * Checks the name first, then the password. Each failure shows a toast and sends nothing. On
	 * success the button is disabled to block a second request while the first is pending.
	 */
	private void login() {
		String userName = mUseName.getText().toString();
		if (TextUtils.isEmpty(userName)) {
			Toast.makeText(getActivity(), R.string.login_username_null, Toast.LENGTH_SHORT).show();
			return;
		}
		String password = mPassword.getText().toString();
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(getActivity(), R.string.login_password_null, Toast.LENGTH_SHORT).show();
			return;
		}
		mBtnLogin.setEnabled(false);
		mBtnLogin.setText(R.string.login_loging);
		requestApi(new ApiLogin(userName, password), API_LOGIN);
	}
}
