package com.zalneren.callsautoresponder.screen

/**
 * Forwards to onStatusesListInitialized with no work of its own.
 */
fun SetStatus.notifyStatusesListReady() {
	onStatusesListInitialized()
}
