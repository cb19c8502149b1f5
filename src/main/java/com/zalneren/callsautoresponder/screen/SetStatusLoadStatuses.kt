package com.zalneren.callsautoresponder.screen

import logging.Logger

fun SetStatus.loadStatuses(type: Int) {
	Logger.info("SetStatus", "initStatusesList type=$type")
	// Stays null when repository or its statusDao is null.
	statuses = repository?.statusDao?.getStatusesByType(type)
}
