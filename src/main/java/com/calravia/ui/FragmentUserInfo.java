/*
 * Shows and edits the stored user profile. onCreateView fills the form from the stored UserInfo,
 * and the two gender options act as a pair in which one is checked. Tapping the image area starts
 * a photo pick whose result path becomes the pending new icon. Saving copies the form into the
 * shared UserInfo object and sends an info request, plus a separate icon request when an icon was
 * picked; two success flags hold the screen open until every request sent has succeeded. Logout
 * stores the user with id -1 and leaves.
 */
package com.calravia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import ashy.earl.api.ApiBase;
import ashy.earl.imageloader.NetworkImageView;
import ashy.earl.ui.BaseFragment;
import ashy.earl.util.UiUtils;

import com.huijifen.android.R;
import com.calravia.data.UserInfo;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiSaveUserIcon;
import com.calravia.net.ApiSaveUserInfo;
import com.calravia.util.MediaPicker;

import java.io.File;

public class FragmentUserInfo extends BaseFragment implements View.OnClickListener, MediaPicker.PickListener {

    /**
     * Distinct request ids let onApiSucceed tell the info reply from the icon reply.
     */
    private static final int API_SAVE_INFO = 1;
    private static final int API_SAVE_ICON = 2;
    private NetworkImageView mIcon;
    private EditText mNikename;
    private CheckedTextView mMale;
    private CheckedTextView mFemale;
    private EditText mPhone;
    private EditText mQq;
    private EditText mEmail;
    private TextView mSave;
    private UserInfo mUserInfo;
    /**
     * Each flag is set when its request succeeds and is reset at the start of every save, so flags
     * from an earlier attempt cannot close the screen early.
     */
    private boolean mInfoSaved;
    private boolean mIconSaved;
    /**
     * Stays null until onPicked runs; when set, saving also uploads the icon and waits for that
     * upload.
     */
    private String mIconPath;
    private MediaPicker mMediaPicker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The anonymous subclass launches the picker through this fragment, so the result comes
        // back to this fragment's onActivityResult rather than only to the activity's.
        mMediaPicker = new MediaPicker(getActivity(), this, 1) {
            @Override
            public void startPhotoActivity(Intent intent, int requestCode) {
                FragmentUserInfo.this.startActivityForResult(intent, requestCode);
            }
        };
        mMediaPicker.setIsCrop(true, 400, 400);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_info, container, false);

        UserInfo userInfo = WhxStorage.getInstance().getUserInfo();
        // The same object is later edited in place by saveUserinfo() and logout(), which both use
        // it without a null check.
        mUserInfo = userInfo;
        mSave = (TextView)root.findViewById(R.id.save);
        mSave.setOnClickListener(this);
        mSave.setEnabled(true);
        root.findViewById(R.id.back).setOnClickListener(this);
        mIcon = (NetworkImageView) root.findViewById(R.id.icon);
        mNikename = (EditText) root.findViewById(R.id.nikename);
        mMale = (CheckedTextView)root.findViewById(R.id.male);
        mMale.setOnClickListener(this);
        mFemale = (CheckedTextView)root.findViewById(R.id.female);
        mFemale.setOnClickListener(this);
        mPhone = (EditText) root.findViewById(R.id.phone);
        mQq = (EditText) root.findViewById(R.id.qq);
        mEmail = (EditText) root.findViewById(R.id.email);
        root.findViewById(R.id.logout).setOnClickListener(this);
        root.findViewById(R.id.imageContent).setOnClickListener(this);

        if (userInfo != null) {
            mIcon.setImageUri(userInfo.icon);
            mNikename.setText(userInfo.nikeName);
            // Gender is a single boolean, so exactly one of the two options ends up checked.
            if (userInfo.male) {
                mMale.setChecked(true);
                mFemale.setChecked(false);
            } else {
                mMale.setChecked(false);
                mFemale.setChecked(true);
            }
            mPhone.setText(userInfo.mobile);
            mQq.setText(userInfo.qq);
            mEmail.setText(userInfo.email);
        }

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker sees every result first; only results it does not handle fall through to the
        // default handling.
        if (!mMediaPicker.handlePhotoActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                getFragmentManager().popBackStack();
                break;
            case R.id.save:
                saveUserinfo();
                break;
            case R.id.imageContent: {
                // A timestamped name in the app's external files directory gives each pick its own
                // target file.
                File imgFile = new File(getActivity().getExternalFilesDir(null), "image-" + System.currentTimeMillis() + ".jpg");
                mMediaPicker.startPick(MediaPicker.TYPE_ALL, imgFile.getAbsolutePath());
            }
            break;
            case R.id.male:
                mMale.setChecked(true);
                mFemale.setChecked(false);
                break;
            case R.id.female:
                mMale.setChecked(false);
                mFemale.setChecked(true);
                break;
            case R.id.logout:
                logout();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        UiUtils.hideInputMethod(mEmail);
    }

    private void logout() {
        // Logout keeps the rest of the profile and only stores userId -1.
        mUserInfo.userId = -1;
        WhxStorage.getInstance().saveUserInfo(mUserInfo);
        getFragmentManager().popBackStack();
    }

    private void saveUserinfo() {
        mUserInfo.nikeName = mNikename.getText().toString();
        // The user name is overwritten with the nickname on every save.
        mUserInfo.userName = mUserInfo.nikeName;
        mUserInfo.male = mMale.isChecked();
        mUserInfo.mobile = mPhone.getText().toString();
        mUserInfo.qq = mQq.getText().toString();
        mUserInfo.email = mEmail.getText().toString();

        mSave.setEnabled(false);
        mSave.setText(R.string.userinfo_saving);

        mInfoSaved = false;
        mIconSaved = false;
        // Both requests are sent at once without waiting for each other, so their replies can
        // arrive in either order; this is why success is tracked with flags.
        requestApi(new ApiSaveUserInfo(mUserInfo), API_SAVE_INFO);

        if (!TextUtils.isEmpty(mIconPath)) {
            requestApi(new ApiSaveUserIcon(mUserInfo.userId, mIconPath), API_SAVE_ICON);
        }
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        super.onApiSucceed(type, api, result);

        if (type == API_SAVE_INFO) {
            mInfoSaved = true;
            WhxStorage.getInstance().saveUserInfo(mUserInfo);
        } else if (type == API_SAVE_ICON) {
            mIconSaved = true;
            // The icon reply's result is cast to String and stored as the new icon URI before the
            // profile is persisted again.
            mUserInfo.icon = (String)result;
            WhxStorage.getInstance().saveUserInfo(mUserInfo);
        }

        // Closes only when the info request succeeded and either no icon was picked or its upload
        // also succeeded; e.g. with an icon picked, the info reply alone sets mInfoSaved but the
        // screen waits for the icon reply.
        if (mInfoSaved && (mIconPath == null || mIconSaved)) {
            toastShort(R.string.userinfo_saved);
            mSave.setText(R.string.userinfo_save);
            mSave.setEnabled(true);
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
        // A failure in either request leaves its flag false, so the other request's success cannot
        // close the screen; the re-enabled button lets the user retry.
        super.onApiError(type, api, error);
        toastShort(R.string.userinfo_save_failed);
        mSave.setText(R.string.userinfo_save);
        mSave.setEnabled(true);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onPicked(boolean isImage, String picPath) {
        // Only records the path and previews the local file; the upload happens on the next save.
        mIconPath = picPath;
        mIcon.setImageUri("file://"+picPath);
    }
}
