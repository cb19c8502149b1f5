package com.zalneren.callsautoresponder.screen

import logging.Logger

fun SetStatus.loadStatuses(type: Int) {
	Logger.info("SetStatus", "initStatusesList type=$type")
	// Stays null when dbHandler or its statusDao is null.
	statuses = dbHandler?.statusDao?.getStatusesByType(type)
}
