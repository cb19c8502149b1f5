package com.zalneren.callsautoresponder.screen;

/**
 * EditStatus for subscription messages (status type 4).
 */
public class EditSubscriptionMessage extends EditStatus {

	@Override
	protected int getStatusType() {
		return 4;
	}

	@Override
	protected boolean needsExtraSetup() {
		return false;
	}
}
