/*
 * Sets the screen's profile, times and status. Times default to now and two hours later. A
 * nonnegative profileId loads a stored profile with its schedule; otherwise a new Profile takes
 * the default times, formatted.
 */
package com.zalneren.callsautoresponder.screen

import app.util.ScheduleUtils
import com.zalneren.callsautoresponder.data.Profile
import logging.Logger
import java.util.Date

fun SetStatus.applyCurrentProfile(profileId: Int, statusId: Int) {
	Logger.info("SetStatus", "initCurrentProfile profileId=$profileId statusId=$statusId")
	val now = System.currentTimeMillis()
	startTime = Date(now)
	// 1000 * 60 * 60 * 2 ms is two hours, so a start of 10:00 gives an end of 12:00.
	endTime = Date(System.currentTimeMillis() + 1000 * 60 * 60 * 2)
	if (profileId >= 0) {
		profile = repository?.getProfile(profileId.toLong(), false)
		startTime = buildCalendarTime(profile!!.getStartTimeParts(), null)
		endTime = buildCalendarTime(profile!!.getEndTimeParts(), null)
		updateRepeatTypeFromProfile()
		loadReadTtsSettings()
	}
	if (profileId < 0 || profile == null) {
		profile = Profile().apply {
			setStartTime(ScheduleUtils.formatTimeString(this@applyCurrentProfile.startTime))
			setEndTime(ScheduleUtils.formatTimeString(this@applyCurrentProfile.endTime))
		}
		repeatType = altStatusType
	}
	// A negative statusId takes the first status of statusType. An unknown id leaves the profile's
	// status unchanged.
	if (statusId > -1) {
		val status = repository!!.statusDao.getStatus(statusId)
		if (status != null) {
			profile!!.statusId = statusId
			profile!!.status = status
		}
	} else {
		val status = repository!!.statusDao.getFirstStatus(statusType)
		if (status != null) {
			profile!!.statusId = status.id
			profile!!.status = status
		}
	}
}
