/*
 * Shows the signed-in user's avatar and nickname, or a login prompt, and sends taps on the avatar
 * and four menu rows to sub-screens opened on the parent fragment. User info is read once from
 * WhxStorage when the view is built, and updatePage fills the views from it. isLogined decides
 * what is shown, and it requires the info to be present with a positive userId. It also decides
 * where most taps lead: the avatar, points and security rows send a logged-out user to
 * FragmentLogin instead of their own screen, while the about row opens either way.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ashy.earl.imageloader.NetworkImageView;
import ashy.earl.ui.BaseFragment;
import ashy.earl.widget.RoundedImageView;

import com.huijifen.android.R;
import com.calravia.data.UserInfo;
import com.calravia.data.WhxStorage;
import com.calravia.util.UiUtils;

public class FragmentMe extends BaseFragment implements View.OnClickListener {

    private RoundedImageView mUserIcon;
    private NetworkImageView mHeaderImage;
    private TextView mUserName;
    private TextView mUserPoi;


    /**
     * Snapshot taken in onCreateView and not reread until the view is rebuilt, so a login done in
     * a sub-screen only shows here after that.
     */
    private UserInfo mUserInfo;

    public FragmentMe() {
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read before updatePage runs below, since updatePage and isLogined both depend on it.
        mUserInfo = WhxStorage.getInstance().getUserInfo();

        final View root = inflater.inflate(R.layout.fragment_me, container, false);
        mHeaderImage = (NetworkImageView) root.findViewById(R.id.headerImage);
        mUserIcon = (RoundedImageView) root.findViewById(R.id.userIcon);
        mUserIcon.setOnClickListener(this);
        mUserName = (TextView) root.findViewById(R.id.userName);
        mUserPoi = (TextView) root.findViewById(R.id.poi);

        // Each row reports to onClick, which tells them apart by view id.
        root.findViewById(R.id.poiObtainRecord).setOnClickListener(this);
        root.findViewById(R.id.poiChangeRecord).setOnClickListener(this);
        root.findViewById(R.id.securitySetting).setOnClickListener(this);
        root.findViewById(R.id.aboutUs).setOnClickListener(this);

        updatePage();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the views lets updatePage detect a destroyed view through its mUserIcon check
        // and skip the update.
        mUserIcon = null;
        mUserName = null;
        mUserPoi = null;
    }

    private void updatePage() {
        // mUserIcon is null before onCreateView and after onDestroyView, so this one check covers
        // the whole view set.
        if (mUserIcon != null) {
            if (isLogined()) {
                mUserIcon.setImageUri(mUserInfo.icon);
                mUserName.setText(mUserInfo.nikeName);
                // The points text is cleared in both branches; nothing here fills it.
                mUserPoi.setText(null);
            } else {
                mUserIcon.setImageUri(null);
                mUserName.setText(R.string.me_click_login);
                mUserPoi.setText(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userIcon:
                // Example: with a userId of 0 the avatar opens FragmentLogin; with a userId of 42
                // it opens FragmentUserInfo.
                if (!isLogined()) {
                    UiUtils.showSubFragment(getParentFragment(), new FragmentLogin());
                } else {
                    UiUtils.showSubFragment(getParentFragment(), new FragmentUserInfo());
                }
                break;
            case R.id.poiObtainRecord:
                if (!isLogined()) {
                    UiUtils.showSubFragment(getParentFragment(), new FragmentLogin());
                } else {
                    UiUtils.showSubFragment(getParentFragment(), new FragmentObtainPoints());
                }
                break;
            case R.id.poiChangeRecord:
                if (!isLogined()) {
                    UiUtils.showSubFragment(getParentFragment(), new FragmentLogin());
                } else {
                    UiUtils.showSubFragment(getParentFragment(), new FragmentPointExchangeHistory());
                }
                break;
            case R.id.securitySetting:
                if (!isLogined()) {
                    UiUtils.showSubFragment(getParentFragment(), new FragmentLogin());
                } else {
                    UiUtils.showSubFragment(getParentFragment(), new FragmentSafty());
                }
                break;
            case R.id.aboutUs:
                // About needs no login, so it skips the isLogined check.
                UiUtils.showSubFragment(getParentFragment(), new FragmentAboutus());
                break;
        }
    }

    private boolean isLogined() {
        // Null info and a userId of zero or below both count as logged out.
        return (mUserInfo != null && mUserInfo.userId > 0);
    }

}
