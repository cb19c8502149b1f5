package com.zalneren.callsautoresponder.screen

import app.util.ScheduleUtils
import com.zalneren.callsautoresponder.data.Profile
import logging.Logger
import java.util.Date

fun SetStatus.applyCurrentProfile(profileId: Int, statusId: Int) {
	Logger.info("SetStatus", "initCurrentProfile profileId=$profileId statusId=$statusId")
	val now = System.currentTimeMillis()
	startTime = Date(now)
	// Default window runs from now to two hours later (1000*60*60*2 = 7,200,000 ms).
	endTime = Date(System.currentTimeMillis() + 1000 * 60 * 60 * 2)
	if (profileId >= 0) {
		profile = dbHandler?.getProfile(profileId, false)
		startTime = buildTimeOf(profile!!.startHours, profile!!.startMinutes)
		endTime = buildTimeOf(profile!!.endHours, profile!!.endMinutes)
		updateRepeatTypeOf()
		loadReadTtsSettingsOf()
	}
	// A negative id gets a new profile built from the default two-hour window.
	if (profileId < 0 || profile == null) {
		profile = Profile().apply {
			startTimeString = ScheduleUtils.formatTimeString(startTime)
			endTimeString = ScheduleUtils.formatTimeString(endTime)
		}
		repeatTypeValue = altStatusTypeOf()
	}
	// A non-negative id picks that status, otherwise the first of statusType; a null lookup leaves
	// the profile's status unchanged.
	if (statusId > -1) {
		val status = dbHandler!!.statusDao.getStatus(statusId)
		if (status != null) {
			profile!!.statusId = statusId
			profile!!.statusName = status.name
			profile!!.status = status
		}
	} else {
		val status = dbHandler!!.statusDao.getFirstStatus(statusType)
		if (status != null) {
			profile!!.statusId = status.id
			profile!!.statusName = status.name
			profile!!.status = status
		}
	}
}
