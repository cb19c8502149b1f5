package com.zalneren.callsautoresponder.data;

import android.text.format.Time;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * A profile: the schedule that runs a status (row of table "profilers").
 * Times are stored as "H:m", dates as "d:m:y" with a zero-based month.
 * Sender types (run modes): 1 by date, 2 by time (optionally on week days), 3 manual, 4 Bluetooth.
 * Status types: 1 responder, 2 sender, 3 keyword responder, 4 subscription.
 * Week day indexes are Time.weekDay values, 0 = Sunday.
 */
public class Profile implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id = -1;
    private int statusId = -1;
    private int statusType;
    private String startTime;
    private String endTime;
    private String startDate;
    private String endDate;
    private boolean active;
    private boolean needAlarm;
    private boolean repeatWeekly;
    private boolean isDefault;
    private boolean[] repeatDays = new boolean[7];
    private boolean repeatMonthly;
    private boolean repeatYearly;
    private int lastRunId;
    private boolean workingNow;
    private int senderType;
    private boolean temporary;
    private String bluetoothDevices;
    private Status status;
    private transient boolean hasErrorMessages;

    public Profile() {
    }

    public Profile(int id, int statusId, int statusType, String startTime, String endTime,
                   String startDate, String endDate, boolean active, boolean needAlarm,
                   boolean repeatWeekly, boolean isDefault) {
        this.id = id;
        this.statusId = statusId;
        this.statusType = statusType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startDate = startDate;
        this.endDate = endDate;
        this.active = active;
        this.needAlarm = needAlarm;
        this.repeatWeekly = repeatWeekly;
        this.isDefault = isDefault;
    }

    /** A copy of other (the status object is shared). */
    public Profile(Profile other) {
        this(other.id, other.statusId, other.statusType, other.startTime, other.endTime,
                other.startDate, other.endDate, other.active, other.needAlarm,
                other.repeatWeekly, other.isDefault);
        this.repeatDays = other.repeatDays.clone();
        this.repeatMonthly = other.repeatMonthly;
        this.repeatYearly = other.repeatYearly;
        this.lastRunId = other.lastRunId;
        this.workingNow = other.workingNow;
        this.senderType = other.senderType;
        this.temporary = other.temporary;
        this.bluetoothDevices = other.bluetoothDevices;
        this.status = other.status;
        this.hasErrorMessages = other.hasErrorMessages;
    }

    /** The default profile: runs statusId without a schedule until it is switched off. */
    public static Profile createDefault(int statusId, int statusType) {
        return new Profile(-1, statusId, statusType, null, null, null, null,
                false, false, false, true);
    }

    public int getId() {
        return id;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getStatusType() {
        return statusType;
    }

    public void setStatusType(int statusType) {
        this.statusType = statusType;
    }

    public Status getStatus() {
        return status;
    }

    /** Attaches the status and takes over its id and type. */
    public void setStatus(Status status) {
        this.status = status;
        if (status != null) {
            this.statusId = status.getId();
            this.statusType = status.getType();
        }
    }

    /** The name of the attached status, or "" when none is attached. */
    public String getName() {
        return status == null || status.getName() == null ? "" : status.getName();
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /** Sets the end date to the day of t. */
    public void setEndDay(Time t) {
        this.endDate = t.monthDay + ":" + t.month + ":" + t.year;
    }

    /** {hour, minute} of the start time, or null when none is set. */
    public int[] getStartTimeParts() {
        return splitToInts(startTime);
    }

    public int[] getEndTimeParts() {
        return splitToInts(endTime);
    }

    /** {day, zero-based month, year} of the start date, or null when none is set. */
    public int[] getStartDateParts() {
        return splitToInts(startDate);
    }

    public int[] getEndDateParts() {
        return splitToInts(endDate);
    }

    /** Local millis of the start time on the start date, or -1 when either is missing. */
    public long getStartTimeMillis() {
        return toMillis(getStartTimeParts(), getStartDateParts());
    }

    /** Local millis of the end time on the end date, or -1 when either is missing. */
    public long getEndTimeMillis() {
        return toMillis(getEndTimeParts(), getEndDateParts());
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isNeedAlarm() {
        return needAlarm;
    }

    public void setNeedAlarm(boolean needAlarm) {
        this.needAlarm = needAlarm;
    }

    public boolean isRepeatWeekly() {
        return repeatWeekly;
    }

    public void setRepeatWeekly(boolean repeatWeekly) {
        this.repeatWeekly = repeatWeekly;
    }

    public boolean isRepeatDay(int weekDay) {
        return repeatDays[weekDay];
    }

    public void setRepeatDay(int weekDay, boolean repeat) {
        repeatDays[weekDay] = repeat;
    }

    public void setRepeatDays(boolean day0, boolean day1, boolean day2, boolean day3,
                              boolean day4, boolean day5, boolean day6) {
        repeatDays = new boolean[]{day0, day1, day2, day3, day4, day5, day6};
    }

    /** True when at least one week day is selected. */
    public boolean hasRepeatDays() {
        for (boolean day : repeatDays) {
            if (day) return true;
        }
        return false;
    }

    public boolean isRepeatMonthly() {
        return repeatMonthly;
    }

    public void setRepeatMonthly(boolean repeatMonthly) {
        this.repeatMonthly = repeatMonthly;
    }

    public boolean isRepeatYearly() {
        return repeatYearly;
    }

    public void setRepeatYearly(boolean repeatYearly) {
        this.repeatYearly = repeatYearly;
    }

    /** True when the schedule repeats weekly, monthly or yearly. */
    public boolean isRepeating() {
        return repeatWeekly || repeatMonthly || repeatYearly;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public int getLastRunId() {
        return lastRunId;
    }

    public void setLastRunId(int lastRunId) {
        this.lastRunId = lastRunId;
    }

    public boolean isWorkingNow() {
        return workingNow;
    }

    public void setWorkingNow(boolean workingNow) {
        this.workingNow = workingNow;
    }

    /** 1 by date, 2 by time, 3 manual, 4 Bluetooth. */
    public int getSenderType() {
        return senderType;
    }

    public void setSenderType(int senderType) {
        this.senderType = senderType;
    }

    public boolean isManual() {
        return senderType == 3;
    }

    public boolean isBluetooth() {
        return senderType == 4;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    /** Comma separated names of the Bluetooth devices that start this profile. */
    public String getBluetoothDevices() {
        return bluetoothDevices;
    }

    public void setBluetoothDevices(String bluetoothDevices) {
        this.bluetoothDevices = bluetoothDevices;
    }

    public boolean hasErrorMessages() {
        return hasErrorMessages;
    }

    public void setHasErrorMessages(boolean hasErrorMessages) {
        this.hasErrorMessages = hasErrorMessages;
    }

    public String describe() {
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (repeatDays[i]) days.append(i);
        }
        return "Profile{id=" + id + " statusId=" + statusId + " statusType=" + statusType
                + " name=" + getName() + " senderType=" + senderType
                + " start=" + startTime + " " + startDate + " end=" + endTime + " " + endDate
                + " active=" + active + " workingNow=" + workingNow + " default=" + isDefault
                + " temporary=" + temporary + " alarm=" + needAlarm + " weekly=" + repeatWeekly
                + " days=" + days + " monthly=" + repeatMonthly + " yearly=" + repeatYearly
                + " lastRunId=" + lastRunId + " bluetooth=" + bluetoothDevices + "}";
    }

    private static int[] splitToInts(String sequence) {
        if (sequence == null || sequence.length() == 0) {
            return null;
        }
        StringTokenizer parser = new StringTokenizer(sequence, ":");
        int[] res = new int[parser.countTokens()];
        for (int i = 0; parser.hasMoreTokens(); i++) {
            res[i] = Integer.parseInt(parser.nextToken().trim());
        }
        return res;
    }

    private static long toMillis(int[] time, int[] date) {
        if (time == null || date == null || time.length < 2 || date.length < 3) {
            return -1;
        }
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, time[1]);
        cal.set(Calendar.HOUR_OF_DAY, time[0]);
        cal.set(Calendar.DAY_OF_MONTH, date[0]);
        cal.set(Calendar.MONTH, date[1]);
        cal.set(Calendar.YEAR, date[2]);
        return cal.getTimeInMillis();
    }
}
