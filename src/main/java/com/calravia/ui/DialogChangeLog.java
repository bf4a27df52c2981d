/*
 * A titleless dialog that shows the app's version in a format string and closes on the ok button
 * or on a touch outside it.
 */
package com.calravia.ui;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.huijifen.android.R;

/**
 * The change log of this version. MainActivity shows it once, the first time it is asked to.
 */
public class DialogChangeLog extends AppCompatDialog implements View.OnClickListener {

    public DialogChangeLog(Context context) {
        super(context);
        // The window feature has to be requested before setContentView, which is why it comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_log);
        setCanceledOnTouchOutside(true);

        TextView version = (TextView) findViewById(R.id.version);
        // changelog_version takes one argument, the version name supplied by FragmentAboutus.
        version.setText(context.getString(R.string.changelog_version,
                FragmentAboutus.getVersionName(context)));
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
