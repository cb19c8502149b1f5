package com.zalneren.callsautoresponder.screen;

/**
 * EditStatus for keyword reply statuses (status type 3).
 */
public class EditKeywordRespStatus extends EditStatus {

	@Override
	protected int getStatusType() {
		return 3;
	}

	@Override
	protected boolean needsExtraSetup() {
		return false;
	}
}
