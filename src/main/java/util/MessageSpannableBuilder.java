package util;

import android.text.SpannableStringBuilder;

/**
 * Editing buffer of a status message: its text plus the AttachmentImageSpans that mark the MMS
 * attachments in it (EditStatus).
 */
public class MessageSpannableBuilder extends SpannableStringBuilder {

	public MessageSpannableBuilder() {
		super();
	}

	public MessageSpannableBuilder(CharSequence text) {
		super(text);
	}
}
