/*
 * Request screen variant for bug reports: it fills the header with the bug-report text and icon
 * and sets requestType to 2.
 */
package com.zalneren.callsautoresponder.screen;

import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.web.keywordsmsautoreply.R;

public class BugReport extends Request {
    @Override
    protected void bindHeader(TextView title, ImageView image, Integer typeInt) {
        title.setText(R.string.bug_report_text);
        image.setImageResource(R.drawable.ic_menu_bug_report);
    }

    @Override
    protected void setRequestType() {
        requestType = 2;
    }
}
