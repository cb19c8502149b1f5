package com.zalneren.callsautoresponder.screen

fun SetStatus.showCurrentProfile() {
	showLayout()
	selectRepeatType(repeatTypeValue)
	// The switch is left untouched while no profile is loaded.
	profile?.let { setProfileSwitchOf(it) }
}
