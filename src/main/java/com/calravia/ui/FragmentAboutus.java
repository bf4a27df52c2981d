/*
 * Shows the about screen. onCreateView inflates the layout, points the back button at this
 * fragment's onClick, and fills the version line from a format string using the app name and the
 * installed versionName. The back button pops this screen off the fragment manager's back stack.
 */
package com.calravia.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ashy.earl.ui.BaseFragment;

import com.huijifen.android.R;

/**
 * About page: the app's name and version, and a short description.
 */
public class FragmentAboutus extends BaseFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_aboutus, container, false);
        root.findViewById(R.id.back).setOnClickListener(this);
        TextView version = (TextView) root.findViewById(R.id.version);
        // The format string takes two arguments in this order: the app name, then the version
        // name, which is empty when the package reports none.
        version.setText(getString(R.string.aboutus_version, getString(R.string.app_name),
                getVersionName(getActivity())));
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            // Pops the newest back-stack entry, which returns to the screen that opened this one.
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The installed package's versionName; an empty string when the package gives none.
     */
    static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
