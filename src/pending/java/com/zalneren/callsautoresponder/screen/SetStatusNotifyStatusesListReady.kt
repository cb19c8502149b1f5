package com.zalneren.callsautoresponder.screen

/**
 * Forwards to onStatusesListReady with no work of its own.
 */
fun SetStatus.notifyStatusesListReady() {
	onStatusesListReady()
}
