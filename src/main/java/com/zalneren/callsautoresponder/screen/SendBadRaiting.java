/*
 * Request subclass for reporting a bad rating: the header shows the bad-rating text and the
 * bug-report icon.
 */
package com.zalneren.callsautoresponder.screen;

import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.web.keywordsmsautoreply.R;

public class SendBadRaiting extends Request {

	@Override
	protected void bindHeader(TextView text, ImageView imageRaiting, Integer overrideColor) {
		text.setText(R.string.bad_rating_text);
		imageRaiting.setImageResource(R.drawable.ic_menu_bug_report);
	}

	@Override
	protected void setRequestType() {
		// Value 3 has no label of its own in sendReport, so these reports are sent as "bug".
		requestType = 3;
	}
}
