package com.zalneren.callsautoresponder.screen;

/**
 * EditStatus for auto-responder statuses (status type 1).
 */
public class EditResponderStatus extends EditStatus {

	@Override
	protected int getStatusType() {
		return 1;
	}

	@Override
	protected boolean needsExtraSetup() {
		return false;
	}
}
