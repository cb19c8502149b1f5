/*
 * Refreshes ads, the repeat type choice, and any profile's switch.
 */
package com.zalneren.callsautoresponder.screen

fun SetStatus.showCurrentProfile() {
	updateAdsVisibility()
	selectRepeatType(repeatType)
	profile?.let { setProfileSwitch(it) }
}
