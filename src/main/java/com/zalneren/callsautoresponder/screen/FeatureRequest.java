/*
 * Request screen variant for feature requests: it fills the header with the feature-request text
 * and icon and sets requestType to 1.
 */
package com.zalneren.callsautoresponder.screen;

import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.web.keywordsmsautoreply.R;

public class FeatureRequest extends Request {
    @Override
    protected void bindHeader(TextView title, ImageView image, Integer typeInt) {
        title.setText(R.string.request_feature_text);
        image.setImageResource(R.drawable.ic_menu_feature_request);
    }

    @Override
    protected void setRequestType() {
        requestType = 1;
    }
}
