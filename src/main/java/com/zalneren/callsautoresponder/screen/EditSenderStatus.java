package com.zalneren.callsautoresponder.screen;

/**
 * EditStatus for scheduled sender statuses (status type 2).
 */
public class EditSenderStatus extends EditStatus {

	@Override
	protected int getStatusType() {
		return 2;
	}

	@Override
	protected boolean needsExtraSetup() {
		return false;
	}
}
