/*
 * Static helpers for profile scheduling: they parse and format colon-separated time strings
 * ("H:m") and date strings ("day:month:year", with a zero-based month), turn them into epoch
 * milliseconds in the default time zone, and work out when a profile next starts and ends.
 * getProfileNextRunTime and getCorrectStartAndEndStatusDay both place the profile's start clock on
 * the day of `now`. They derive an end with getNextTimeMillis and pass the pair to
 * getNextRunDayMillis, which steps day by day over weekday repeat flags, or by calendar month or
 * year for monthly and yearly repeats. Countdown text for the UI comes from createDurationString.
 * Smaller helpers read content URIs, file extensions and the mobile-data setting; the two pattern
 * fields are the only shared state.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.web.keywordsmsautoreply.R;
import app.billing.model.FileNameUtil;
import logging.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

public class ScheduleUtils {
    /**
     * Pattern used by formatShowTime and formatTimeString: 24-hour clock with leading zeros, so
     * 9:05 becomes "09:05".
     */
    static String timeFormat = "HH:mm";
    /**
     * Pattern for formatDateForProfile; the month comes out as an abbreviated name, so its output
     * cannot be read back by splitToInts, which only accepts integer tokens.
     */
    static String dateFormat = "dd:MMM:yy";


    /**
     * time is {hour, minute} and date is {day, zero-based month, year}; the date is built at
     * midnight because only day and month are printed after the clock text.
     */
    public static String formatTimeAndDate(int[] time, int[] date, boolean use24HourFormat) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd MMM");
        Date startDate = buildDate(0, 0, date[0], date[1], date[2]);
        String timeStr = formatTimeOfDay(time[0], time[1], use24HourFormat);
        return timeStr + " " + fmt.format(startDate);
    }

    /**
     * Any negative hour or minute yields "". In 12-hour mode the deprecated Date constructor fills
     * only hour and minute, and the date fields do not matter because just "hh:mm aaa" is printed,
     * e.g. 13, 5 gives "01:05" plus the locale's PM marker.
     */
    public static String formatTimeOfDay(int hourOfDay, int minute, boolean is24HourFormat) {
        String timeString = "";
        if (hourOfDay < 0 || minute < 0) {
            return timeString;
        }
        if (is24HourFormat) {
            String hourText = FileNameUtil.formatTwoDigits(hourOfDay);
            String minuteText = FileNameUtil.formatTwoDigits(minute);
            timeString = hourText + ":" + minuteText;
        } else {
            Date d = new Date(0, 0, 0, hourOfDay, minute);
            timeString = (String) DateFormat.format("hh:mm aaa", d);
        }
        return timeString;
    }

    /**
     * A null date yields ""; the 24-hour branch formats with the shared timeFormat pattern.
     */
    public static String formatShowTime(Date date, boolean use24HourFormat) {
        if (date == null) {
            return "";
        }
        if (use24HourFormat) {
            Logger.info("Utils", "getShowTimeString: " + new SimpleDateFormat(
                ScheduleUtils.timeFormat).format(date));
            return new SimpleDateFormat(ScheduleUtils.timeFormat).format(date);
        } else {
            return (String) DateFormat.format("hh:mm aaa", date);
        }
    }

    /**
     * Returns 0 when the profile counts as starting or running now, -1 when no countdown text can
     * be built (start not in the future or not parseable), and 1 after appending the countdown to
     * the caller's builder, which is never cleared here.
     */
    public static int appendStartInString(Context context,
        StringBuilder durationString, Profile p, boolean checkRepeate, long nowTime) {
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getStartInString for profileId=" + p.getId() + " startTime=" + p.getStartTime());
        }
        // With checkRepeate set, a start in the same clock minute as nowTime and less than 60 s
        // away counts as now.
        if (checkRepeate && ScheduleUtils.isNow(p.getStartTimeMillis(), nowTime)) {
            return 0;
        }

        // Only status type 1 is tested against the start-end window; every other status goes
        // straight to the countdown text.
        if (p.getStatus().getType() == 1
            && isWithinRange(p.getStartTime(), p.getEndTime(), p.getStartTimeMillis(), p.getEndTimeMillis(), nowTime)) {
            return 0;
        } else {
            // The countdown is measured from System.currentTimeMillis, not from nowTime, so the
            // two can differ slightly.
            String startDuration = getStartDurationString(context, p.getStartTime(), p.getStartDate());
            if (TextUtils.isEmpty(startDuration)) {
                // createDurationString returns null for a start that is not in the future;
                // TextUtils.isEmpty covers that null.
                return -1;
            } else {
                durationString.append(startDuration);
                return 1;
            }
        }
    }

    /**
     * Splits on any character in delimiters, which are dropped, and parses each token as a decimal
     * int; null or empty input returns null. Empty tokens are skipped, so "9::30" gives {9, 30},
     * while a token such as "ab" throws NumberFormatException.
     */
    public static int[] splitToInts(String sequence, String delimiters) {
        int[] res = null;

        if (TextUtils.isEmpty(sequence)) {
            return res;
        }

        StringTokenizer parser = new StringTokenizer(sequence, delimiters, false);
        // countTokens is read before any token is consumed, so the array matches the token count
        // exactly.
        res = new int[parser.countTokens()];

        for (int i = 0; parser.hasMoreTokens(); i++) {
            res[i] = Integer.parseInt(parser.nextToken());
        }
        return res;
    }

    /**
     * Looks the resource up by name at runtime; an empty name returns "". An unknown name gives id
     * 0, getString then throws, and the exception is logged and "" returned.
     */
    public static String getStringResourceByName(Context c, String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String result = "";
        try {
            String pkgName = c.getPackageName();
            int resId = c.getResources().getIdentifier(name, "string", pkgName);
            result = c.getString(resId);
        } catch (Exception e) {
            Logger.error("Utils", "getStringResourceByName by string=" + name + " exception " + e.getMessage(), e);
        }
        return result;
    }


    /**
     * Time must hold at least two parts and date three ("day:month:year", zero-based month as
     * Calendar expects), or indexing throws ArrayIndexOutOfBoundsException; either string empty
     * returns -1.
     */
    public static long timeStringsToMillis(String sStartTime, String sStartDate) {
        long timeMillis = -1;
        if (TextUtils.isEmpty(sStartTime) || TextUtils.isEmpty(sStartDate)) {
            return timeMillis;
        }

        int[] iStartTime = splitToInts(sStartTime, ":");
        int[] iStartDate = splitToInts(sStartDate, ":");
        timeMillis = buildDate(iStartTime[0], iStartTime[1],
            iStartDate[0], iStartDate[1], iStartDate[2]).getTime();
        return timeMillis;
    }


    /**
     * Keeps the calendar day of `time` in the default zone and replaces its clock with dayTime
     * {hour, minute}, zeroing seconds and milliseconds. The result can be earlier than `time`;
     * getNextTimeMillis rolls it forward when needed.
     */
    public static long getMillisAtTime(int[] dayTime, long time) {
        GregorianCalendar todayStartCal = new GregorianCalendar();
        todayStartCal.setTimeInMillis(time);
        todayStartCal.set(Calendar.MILLISECOND, 0);
        todayStartCal.set(Calendar.SECOND, 0);
        todayStartCal.set(Calendar.MINUTE, dayTime[1]);
        todayStartCal.set(Calendar.HOUR_OF_DAY, dayTime[0]);
        Date todayStart = todayStartCal.getTime();
        return todayStart.getTime();
    }


    /**
     * Decides only from path segments: fewer than two segments gives false, and otherwise the
     * first segment must be "document".
     */
    public static boolean isDocumentUri(Uri uri) {
        List<String> paths = uri.getPathSegments();
        if (Logger.DEBUG) {
            Logger.debug("Utils", "paths[" + paths + "]");
        }

        if (paths.size() < 2) {
            return false;
        }
        if ("document".equals(paths.get(0))) {
            return true;
        }
        if (!"document".equals(paths.get(0))) {
            return false;
        }
        String authority = uri.getAuthority();
        final String DownloadsAuthority = "com.android.providers.downloads.documents";
        final String ExternalStorage = "com.android.externalstorage.documents";
        final String LocalStorage = "com.android.providers.media.documents";
        String[] authes = {LocalStorage, ExternalStorage, DownloadsAuthority, LocalStorage};
        String allAutoraties = " ";
        for (String a : authes) {
            allAutoraties += a + " ";
        }
        return allAutoraties.contains(authority);
    }

    /**
     * Compares year, month, day, hour and minute in the current zone, ignoring seconds, so
     * 10:05:01 and 10:05:59 on the same day match.
     */
    public static boolean isSameTimeAndDate(long time1, long time2) {
        Time t1 = new Time(Time.getCurrentTimezone());
        t1.set(time1);

        Time t2 = new Time(Time.getCurrentTimezone());
        t2.set(time2);

        boolean isEqualsByTimeAndDate = t1.year == t2.year &&
            t1.month == t2.month &&
            t1.monthDay == t2.monthDay &&
            t1.hour == t2.hour &&
            t1.minute == t2.minute;
        if (Logger.DEBUG) {
            Logger.debug("Utils", "isEqualsByTimeAndDate return " + isEqualsByTimeAndDate);
        }
        return isEqualsByTimeAndDate;
    }

    /**
     * sTimeTo must be in the unpadded form formatHourMinute produces, e.g. 9:05 is "9:5", so a
     * padded "09:05" never matches; a null sTimeTo throws NullPointerException.
     */
    public static boolean isTimeEqualTo(String sTimeTo, long millis) {
        Time t = new Time(Time.getCurrentTimezone());
        t.set(millis);
        String sTimeFrom = formatHourMinute(t.hour, t.minute);
        return sTimeTo.equals(sTimeFrom);
    }

    /**
     * Reads "mobile_data" from both the Secure and Global settings, treating a missing value as 1;
     * the result is false only when neither table holds 1.
     */
    public static boolean isMobileDataEnabled(Context context) {
        boolean retVal = true;

        boolean retValSecure = android.provider.Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1;

        boolean retValGlobal = true;
        int globalMobileDataValue = getGlobalMobileDataSetting(context);
        retValGlobal = (globalMobileDataValue == 1);

        if (Logger.DEBUG) {
            Logger.debug("Utils", "isMobileDataEnabled() secureRetVal=" + retValSecure + " globalRetVal=" + retValGlobal);
        }

        if (!retValSecure && !retValGlobal) {
            retVal = false;
        }
        return retVal;

    }

    /**
     * The annotation only tells lint that this call needs API 17, where Settings.Global exists.
     */
    @TargetApi(17)
    private static int getGlobalMobileDataSetting(Context context) {
        return android.provider.Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1);
    }

    /**
     * Both checks are needed: the minute-string test alone would match the same clock minute on
     * different days, and the 60 s test alone would accept 10:00:50 against 10:01:10, which are 20
     * s apart but in different minutes.
     */
    public static boolean isNow(long time, long now) {
        Time t0 = new Time();
        t0.set(time);

        Time t1 = new Time();
        t1.set(now);

        String sTime0 = formatHourMinute(t0.hour, t0.minute);
        String sTime1 = formatHourMinute(t1.hour, t1.minute);

        long diff = Math.abs(now - time);
        long sixtySecMillis = 60 * 1000;
        boolean isNowVal = sTime0.equals(sTime1) && diff < sixtySecMillis;
        if (Logger.DEBUG) {
            Logger.debug("Utils", "isNow diff=" + diff + " timeStr1=" + sTime0 + " timeStr2=" + sTime1 + " isNowVal=" + isNowVal);
        }
        return isNowVal;
    }

    /**
     * Unlike isNow, the clock compared is the sTime string against now's "H:m"; dateTime only
     * feeds the 60 s distance test.
     */
    public static boolean isTimeNow(String sTime, long dateTime, long now) {
        Time t1 = new Time();
        t1.set(now);

        String sTime1 = formatHourMinute(t1.hour, t1.minute);

        long diff = Math.abs(now - dateTime);
        long sixtySecMillis = 60 * 1000;
        return sTime.equals(sTime1) && diff < sixtySecMillis;
    }

    /**
     * The strings are only logged; the decision uses the millisecond values. For a window 9:00 to
     * 10:00, now 9:30 is inside and true, now 10:00:20 falls in the end minute and goes to isNow
     * against the start, giving false, and now exactly 9:00 fails the strict start < now test but
     * isNow on the start gives true.
     */
    public static boolean isWithinRange(String timeStart, String timeEnd, long timeStartVal,
        long timeEndVal, long now) {
        boolean isNowVal = false;
        if (Logger.DEBUG) {
            Logger.debug("Utils", "isNow timeStartStr=" + timeStart + " timeEndStr=" + timeEnd
                + " timeStart=" + timeStartVal + " timeEnd=" + timeEndVal + " now=" + now);
        }

        if (Logger.DEBUG) {
            Logger.debug("Utils", "isNow dates timeStart=" + new Date(timeStartVal).toString()
                + " timeEnd=" + new Date(timeEndVal).toString() + " now=" + new Date(now).toString());
        }

        if (timeStartVal < now && now < timeEndVal && !isNow(timeEndVal, now)) {
            isNowVal = true;
            if (Logger.DEBUG) {
                Logger.debug("Utils", "isNow : timeStart < now && now < timeEnd and now not end time -> return true");
            }
        } else {
            isNowVal = isNow(timeStartVal, now);
            if (Logger.DEBUG) {
                Logger.debug("Utils", "isNow=" + isNowVal);
            }
        }
        return isNowVal;
    }


    /**
     * A non-positive date clears the end date to ""; otherwise it is written as
     * "monthDay:month:year" with a zero-based month, the form timeStringsToMillis reads back.
     */
    public static void setEndDateToProfile(Profile p, long date) {
        if (date > 0) {
            Time cDate = new Time();
            cDate.set(date);
            String sEndDate = formatDayMonthYear(
                cDate.monthDay, cDate.month, cDate.year);
            p.setEndDate(sEndDate);
        } else {
            p.setEndDate("");
        }
    }

    /**
     * Same conversion as setEndDateToProfile, applied to the start date.
     */
    public static void setStartDateToProfile(Profile p, long date) {
        if (date > 0) {
            Time sDate = new Time();
            sDate.set(date);
            String sStartDate = formatDayMonthYear(
                sDate.monthDay, sDate.month, sDate.year);
            p.setStartDate(sStartDate);
        } else {
            p.setStartDate("");
        }
    }

    /**
     * times is {start, end} as returned by getCorrectStartAndEndStatusDay or getProfileNextRunTime
     * and must have two entries even for status type 2, because the log line reads both. Status
     * type 2 only updates the start date and leaves the stored end date unchanged.
     */
    public static void setStartEndDaysToProfile(Profile profile, long[] times) {
        Logger.debug("Utils", "setStartEndDaysToProfile start=" + new Date(times[0]).toString() + " end=" + new Date(times[1]).toString());
        if (profile.getStatusType() == 2) {
            setStartDateToProfile(profile, times[0]);
        } else {
            setStartDateToProfile(profile, times[0]);
            setEndDateToProfile(profile, times[1]);
        }
    }

    /**
     * Sender type 1 is never changed. When the end clock falls before the start (start 22:00, end
     * 06:00 on the same day), the moment one day after the end is passed to setEndDay, and true
     * tells the caller the profile changed.
     */
    public static boolean correctEndDay(Profile profile) {
        if (profile.getSenderType() == 1) {
            if (Logger.DEBUG) {
                Logger.debug("Utils", "correctEndDay : don't correct for SENDER_TYPE_BY_DATE");
            }
            return false;
        }

        long startTime = profile.getStartTimeMillis();
        long endTime = profile.getEndTimeMillis();
        if (endTime < startTime) {
            Time time = new Time();
            time.set(endTime + 86400000L);
            profile.setEndDay(time);
            return true;
        } else {
            if (Logger.DEBUG) {
                Logger.debug("Utils", "correctEndDay endDate=" + profile.getEndDate());
            }
            return false;
        }
    }

    /**
     * For diff > 0, takes whole days, then whole hours and minutes of the remainder, with one
     * minute added. E.g. 1 day 2 h 30 min 10 s gives 150 remaining minutes, 150 % 60 + 1 = 31, so
     * "1 <in_days> 2:31"; exactly 30 minutes gives "0:31". A non-positive diff returns null.
     */
    private static String createDurationString(Context c, long diff) {
        if (Logger.DEBUG) {
            Logger.debug("Utils", "createDurationString diff=" + diff);
        }
        String durationString = null;
        if (diff > 0) {
            long daysInt = diff / 86400000L;
            diff -= daysInt * 86400000L;
            int hoursInt = (int) (diff / 3600000L);
            int minuteInt = (int) (diff / 60000L);
            // rounds up to the next full minute
            minuteInt = minuteInt % 60 + 1;
            // A minute count of 60 carries into the hour: 59 min 30 s becomes 1:00.
            while (minuteInt >= 60) {
                hoursInt++;
                minuteInt -= 60;
            }
            // Hours reach 24 only through that carry, e.g. a remainder of 23 h 59 min 30 s becomes
            // one more day with 0 hours.
            while (hoursInt >= 24) {
                daysInt += 1;
                hoursInt -= 24;
            }

            StringBuffer buf = new StringBuffer();
            if (daysInt > 0) {
                String days = c.getString(R.string.in_days);
                buf.append(daysInt).append(" ").append(days).append(" ");
            }
            // When carrying leaves 0 hours and 0 minutes, only the day part with its trailing
            // space is returned.
            if (hoursInt > 0 || minuteInt > 0) {
                buf.append(hoursInt).append(":").append(FileNameUtil.formatTwoDigits(minuteInt));
            }
            durationString = buf.toString();
        } else {
            if (Logger.DEBUG) {
                Logger.warn("Utils", "Warning! Start duration in the past.");
            }
        }
        return durationString;
    }

    /**
     * Despite the name, returns only the text after the last dot of the DISPLAY_NAME column in the
     * first row. A null cursor, no rows or any exception give null, and the finally block closes
     * the cursor on every path.
     */
    public static String getDisplayNameFromUri(Context context, Uri uri) {
        Cursor returnCursor = null;
        try {
            returnCursor = context.getContentResolver().query(uri, null, null, null, null, null);
            if (returnCursor != null && returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String displayName = returnCursor.getString(nameIndex);
                Logger.debug("Utils", "Display Name: " + displayName);
                return extractExtension(displayName);
            }
        } catch (Exception e) {
            Logger.error("Utils", "dumpImageMetaData exception " + e.getMessage(), e);
        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }
        return null;
    }

    /**
     * Weekday in the default zone, with 0 as Sunday as in Time.weekDay; the repeat-day lookups use
     * the same numbering.
     */
    public static int getWeekDay(long day) {
        Time t1 = new Time();
        t1.set(day);
        return t1.weekDay;
    }

    /**
     * Returns the text after the last '.', "" when there is no dot or the name is empty, e.g.
     * "report.v2.pdf" gives "pdf".
     */
    private static String extractExtension(String name) {
        Logger.debug("Utils", "extractExtensionFromPath fullPath=" + name);
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String res = "";
        int lastIndex = name.lastIndexOf(".");
        if (lastIndex >= 0) {
            int extentionStartIndex = lastIndex + 1;
            res = name.substring(extentionStartIndex);
        }
        Logger.debug("Utils", "extractExtensionFromPath name=" + name + " extention=" + res);
        return res;
    }


    /**
     * Wrapper over getNextRunDayMillis with the argument order changed; -1 means no further run.
     */
    public static long getClosestDayMillis(Profile profile,
        long now, long startMillis, long endMillis) {
        long nextDateMillis = getNextRunDayMillis(now, startMillis, endMillis, profile);
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getClosestDayMillis is " + (nextDateMillis == -1 ? "-1" : new Date(nextDateMillis).toString()));
        }
        return nextDateMillis;
    }

    /**
     * Searches the six weekdays after the start's weekday from farthest to nearest and returns
     * start plus i days for the first repeat day hit, i.e. the farthest repeat day within six
     * days. Start on Monday with Mon/Wed/Fri repeats: i=6 Sunday and i=5 Saturday miss, i=4 Friday
     * hits, giving start + 4 days. With no hit the start itself is returned; willWorkToday is only
     * logged.
     */
    public static long getCorrectEndStatusDay(Profile profile, long now, long startMillis) {
        int startWeekDay = getWeekDay(startMillis);

        boolean willWorkToday = isSameTimeAndDate(startMillis, now);

        int count = 6;
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getCorrectEndStatusDay start=" + new Date(startMillis).toString() + " startWeekDay=" + startWeekDay + " willWorkToday=" + willWorkToday + " count=" + count);
        }
        for (int i = count; i > 0; i--) {
            // Wraps back into 0..6, e.g. Friday (5) + 4 = 9 becomes 2, Tuesday.
            int repWeekDay = (startWeekDay + i);
            if (repWeekDay >= 7) {
                repWeekDay -= 7;
            }
            boolean isRepeatByRequestAnswerDay = profile.isRepeatDay(repWeekDay);
            if (isRepeatByRequestAnswerDay) {
                // i is at most 6, so the int product stays at 518,400,000 or less.
                int newFrom = i * 86400000;
                long result = startMillis + newFrom;
                if (Logger.DEBUG) {
                    Logger.debug("Utils", "getCorrectEndStatusDay=" + new Date(result).toString());
                }
                return result;
            }
        }
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getCorrectEndStatusDay=" + new Date(startMillis).toString());
        }
        return startMillis;
    }

    /**
     * Returns {start, end}. The start is the profile's start clock on today's date, with the end
     * clock's next occurrence as the window end, moved by getClosestDayMillis to the next run day.
     * The end is the farthest repeat day within six days when repeat days exist, otherwise the
     * next end clock at or after the start.
     */
    public static long[] getCorrectStartAndEndStatusDay(Profile profile, long now) {
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getCorrectStartAndEndStatusDay " + profile.getName());
        }

        long millisAtTime = getMillisAtTime(profile.getStartTimeParts(), now);
        long nextRunDayMillis = millisAtTime;
        long nearestTime = getNextTimeMillis(millisAtTime, profile.getEndTimeParts());
        long startMillis = getClosestDayMillis(profile, now,
            nextRunDayMillis, nearestTime);
        isTimeNow(profile.getStartTime(), nextRunDayMillis, now);
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getCorrectStartAndEndStatusDay correctStartDay=" + new Date(startMillis).toString());
        }

        long correctEndDay = 0;
        if (profile.hasRepeatDays()) {
            correctEndDay = getCorrectEndStatusDay(profile, now, startMillis);
        } else {
            correctEndDay = getNextTimeMillis(startMillis, profile.getEndTimeParts());
        }
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getCorrectStartAndEndStatusDay correctEndDay=" + new Date(correctEndDay).toString());
        }
        // An end still before the start, such as an overnight window, moves one day later.
        if (correctEndDay > 0 && correctEndDay < startMillis) {
            correctEndDay = correctEndDay + 86400000L;
        }

        long[] res = {startMillis, correctEndDay};
        return res;
    }

    /**
     * Puts the end clock on the profile's start date and adds whole days until it is not before
     * `time`. End 06:00 with `time` two days later at 07:00 gives 06:00 three days after the start
     * date; a negative time returns -1.
     */
    public static long getProfileEndTime(Profile profile, long time) {
        if (time < 0) {
            return -1;
        }
        long timeMillis = timeStringsToMillis(profile.getEndTime(), profile.getStartDate());
        while (timeMillis < time) {
            timeMillis += 86400000L;
        }
        return timeMillis;
    }

    /**
     * Starts from the current moment and overwrites each field, month zero-based. The calendar is
     * lenient by default, so day 32 of month 0 rolls into February; fields are resolved only at
     * getTime, so the order of the set calls does not matter.
     */
    public static Date buildDate(int hourOfDay, int minute,
        int dayOfMonth, int month, int year) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);

        return cal.getTime();
    }

    /**
     * Order {monthDay, zero-based month, year} matches what buildDate, formatShortDate and
     * formatDateRange take.
     */
    public static int[] getDateParts(long day) {
        Time t1 = new Time();
        t1.set(day);
        int[] parts = {t1.monthDay, t1.month, t1.year};
        return parts;
    }

    /**
     * Despite the parameter names, these are day and month; any negative part returns "".
     */
    public static String formatDayMonthYear(int from, int to, int year) {
        if (from < 0 || to < 0 || year < 0) {
            return "";
        }
        return from + ":" + to + ":" + year;
    }

    /**
     * Produces the same "day:month:year" form with a zero-based month as formatDayMonthYear, taken
     * from a Date.
     */
    public static String formatDayMonthYearColon(Date date) {
        if (date == null) {
            return "";
        }

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH) + ":" + cal.get(Calendar.MONTH) + ":" + cal.get(Calendar.YEAR);
    }

    /**
     * Countdown from the wall clock to `time`; null when `time` is not in the future.
     */
    public static String getDurationFromNow(Context c, long time) {
        long nowMillis = System.currentTimeMillis();
        long diff = time - nowMillis;
        return createDurationString(c, diff);
    }

    /**
     * Empty or missing strings make millis -1, so diff is negative and the result is null.
     */
    public static String getStartDurationString(Context c, String time, String date) {
        long millis = timeStringsToMillis(time, date);
        long nowMillis = System.currentTimeMillis();
        long diff = millis - nowMillis;
        return createDurationString(c, diff);
    }

    /**
     * Monthly and yearly repeats are handed off entirely. Otherwise lastRunTime is the start clock
     * on the profile's end date, kept only when already past. The window is shifted back one day
     * and each of nine passes tests one day, yesterday through a week ahead: with no repeat days
     * or the weekday flagged, it returns when the start clock is now, the start is ahead (subject
     * to lastRunTime), or the window's end has not passed. E.g. now Wednesday 12:00, window 9:00
     * to 17:00, repeat Wednesday only: Tuesday is not flagged, then Wednesday's end 17:00 is still
     * ahead, so Wednesday 9:00 is returned.
     */
    public static long getNextRunDayMillis(long now, long startMillis, long endMillis, Profile profile) {
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getNextRunDayMillis startMillis=" + new Date(startMillis).toString() + " endMillis=" + new Date(endMillis).toString());
        }

        int dayCount = 7;
        if (profile.isRepeatMonthly() || profile.isRepeatYearly()) {
            return getNextMonthlyYearlyRunMillis(now, startMillis, endMillis, profile);

        }
        int nowWeekDay = getWeekDay(now);
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getNextRunDayMillis nowWeekDay=" + nowWeekDay);
        }
        long lastRunTime = -1;
        if (profile.getEndDate() != null) {
            lastRunTime = timeStringsToMillis(profile.getStartTime(), profile.getEndDate());
        }
        if (lastRunTime > now) {
            lastRunTime = -1;
        }
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getNextRunDayMillis lastRunTime=" + new Date(lastRunTime).toString());
        }

        // dayCount - 6 is 1, so this moves both bounds back exactly one day to line up with i = -1
        // below.
        long startMillisMin7Days = startMillis - 86400000L * (dayCount - 6);
        long endMillisMin7Days = endMillis - 86400000L * (dayCount - 6);
        startMillis = startMillisMin7Days;
        endMillis = endMillisMin7Days;
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getNextRunDayMillis before startMillis=" + new Date(startMillis).toString());
        }
        for (int i = -1; i <= dayCount; i++) {
            // Adding dayCount keeps the operand non-negative at i = -1, so yesterday's weekday
            // index is in 0..6.
            int ind = (nowWeekDay + i + dayCount) % dayCount;
            if (Logger.DEBUG) {
                Logger.debug("Utils", "ind=" + ind + " hasRepeatByDays=" + profile.hasRepeatDays() + " RepeatByDay=" + profile.isRepeatDay(ind));
            }
            if (!profile.hasRepeatDays() || profile.isRepeatDay(ind)) {
                if (nowWeekDay == ind && ScheduleUtils.isTimeEqualTo(profile.getStartTime(), now)) {
                    if (Logger.DEBUG) {
                        Logger.debug("Utils", "1 getNextRunDayMillis return " + startMillis);
                    }
                    return startMillis;
                } else if (startMillis >= now && (startMillis < lastRunTime || lastRunTime < 0 || now < lastRunTime)) {
                    if (Logger.DEBUG) {
                        Logger.debug("Utils", "startMillis >= now 1");
                    }
                    return startMillis;
                } else if (startMillis >= now && startMillis > lastRunTime) {
                    if (Logger.DEBUG) {
                        Logger.debug("Utils", "start in this date.");
                    }
                    return startMillis;
                } else if (endMillis >= now) {
                    Logger.debug("Utils", "startMillis >= now 2");
                    return startMillis;
                }
            }
            // A non-repeating profile whose candidate has reached its last run time has no further
            // run.
            if (lastRunTime > 0 && startMillis >= lastRunTime && !profile.isRepeating()) {
                if (Logger.DEBUG) {
                    Logger.debug("Utils", "startMillis more than last run time");
                }
                return -1;
            }
            // ind is always 0..6, so both bounds advance one day on every pass that does not
            // return.
            if (ind < dayCount) {
                startMillis += 86400000L;
                endMillis += 86400000L;
                if (Logger.DEBUG) {
                    Logger.debug("Utils", "getNextRunDayMillis set startMillis=" + new Date(startMillis).toString());
                }
            }
        }
        if (Logger.DEBUG) {
            Logger.debug("Utils", "2 getNextRunDayMillis return startMillis long=" + startMillis);
        }
        return startMillis;
    }

    /**
     * Steps from startMillis by one calendar month or year until it is no longer before now;
     * endMillis is unused and a start already ahead is returned unchanged. Calendar.add clamps the
     * day, so the 31st plus one month lands on the 30th (or the 28th or 29th in February), and
     * later steps continue from the clamped day, while dayOfFirstDay is only logged.
     */
    private static long getNextMonthlyYearlyRunMillis(long now, long startMillis, long endMillis, Profile profile) {
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getNextRunDayMillisWithMonthlyYearlyRepeating now=" + new Date(now).toString() + " startMillis=" + new Date(startMillis).toString());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis);
        int dayOfFirstDay = calendar.get(Calendar.DAY_OF_MONTH);
        if (Logger.DEBUG) {
            Logger.debug("Utils", "dayOfFirstDay=" + dayOfFirstDay);
        }
        while (startMillis < now) {
            if (profile.isRepeatMonthly()) {
                calendar.add(Calendar.MONTH, 1);
            } else if (profile.isRepeatYearly()) {
                calendar.add(Calendar.YEAR, 1);
            }

            startMillis = calendar.getTimeInMillis();
            if (Logger.DEBUG) {
                Logger.debug("Utils", "Next Date is " + new Date(calendar.getTimeInMillis()).toString());
            }
        }
        return calendar.getTimeInMillis();
    }


    /**
     * The current moment as a Time in the current default zone.
     */
    public static Time getCurrentTime() {

        Time nowTime = new Time(Time.getCurrentTimezone());
        nowTime.setToNow();
        return nowTime;
    }

    /**
     * Returns {start, end} as produced by getClosestDayMillis. Status type 2 uses the start as its
     * end; otherwise the end clock is placed on the first day not before the start, and a -1 start
     * gives a -1 end.
     */
    public static long[] getProfileNextRunTime(Profile profile, long now) {
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getProfileNextRunTime");
        }

        long millisAtTime = getMillisAtTime(profile.getStartTimeParts(), now);
        long nextRunDayMillis = millisAtTime;
        long nearestTime = getNextTimeMillis(millisAtTime, profile.getEndTimeParts());
        long startMillis = getClosestDayMillis(profile, now,
            nextRunDayMillis, nearestTime);
        long endOfRunTime = 0;
        if (profile.getStatusType() == 2) {
            endOfRunTime = startMillis;
        } else {
            endOfRunTime = getProfileEndTime(profile, startMillis);
        }
        if (Logger.DEBUG) {
            Logger.debug("Utils", "getProfileNextRunTime nextStartTime=" + new Date(startMillis).toString() + " nextEndOfRunTime=" + new Date(endOfRunTime).toString());
        }

        long[] res = {startMillis, endOfRunTime};
        return res;
    }

    /**
     * Places nearestTime {hour, minute} on todayMillis's day and moves it a day on when earlier:
     * at 22:00 with {6, 0} this gives 06:00 the next day. An equal moment is kept.
     */
    public static long getNextTimeMillis(long todayMillis, int[] nearestTime) {
        long nextMillis = getMillisAtTime(nearestTime, todayMillis);
        return nextMillis < todayMillis ? nextMillis + 86400000L : nextMillis;
    }

    /**
     * Despite the names, sTimeFrom is an "H:m" time and sTimeTo a "day:month:year" date; they fill
     * Time.set(second, minute, hour, monthDay, month, year) with seconds 0. Either string empty
     * returns null.
     */
    public static Time parseTimeRange(String sTimeFrom, String sTimeTo) {
        Time result = null;
        if (TextUtils.isEmpty(sTimeFrom) || TextUtils.isEmpty(sTimeTo)) {
            return result;
        }

        int[] iTimeTo = splitToInts(sTimeFrom, ":");
        int[] iTimeTo1 = splitToInts(sTimeTo, ":");

        result = new Time(Time.getCurrentTimezone());

        result.set(0, iTimeTo[1], iTimeTo[0], iTimeTo1[0], iTimeTo1[1], iTimeTo1[2]);

        return result;
    }

    /**
     * Despite the name, uses the locale's default medium date style from
     * DateFormat.getDateInstance.
     */
    public static String formatShortDate(int dayOfMonth, int month, int year) {
        Date d = buildDate(0, 0, dayOfMonth, month, year);
        java.text.DateFormat mediumDateFormat = java.text.DateFormat.getDateInstance();
        String strDate = mediumDateFormat.format(d);
        if (Logger.DEBUG) {
            Logger.debug("Utils", "Short Date : " + strDate);
        }
        return strDate.toString();
    }

    /**
     * A null or identical dateTo gives one date. The same month and year give "3 - 9 " plus that
     * month and year, with unpadded days; the same year gives "dd MMM - dd MMM yy"; otherwise both
     * dates are printed in full.
     */
    public static String formatDateRange(int[] dateFrom, int[] dateTo) {
        if (dateTo == null) {
            return formatShortDate(dateFrom[0], dateFrom[1], dateFrom[2]);
        }

        if (dateFrom[0] == dateTo[0]
            && dateFrom[1] == dateTo[1]
            && dateFrom[2] == dateTo[2]) {
            return formatShortDate(dateFrom[0], dateFrom[1], dateFrom[2]);
        }

        StringBuilder builder = new StringBuilder();
        SimpleDateFormat f = null;

        Date d1 = buildDate(0, 0, dateFrom[0], dateFrom[1], dateFrom[2]);
        Date d2 = buildDate(0, 0, dateTo[0], dateTo[1], dateTo[2]);

        if (dateFrom[1] == dateTo[1]
            && dateFrom[2] == dateTo[2]) {
            builder.append(dateFrom[0]).append(" - ").append(dateTo[0])
                .append(" ").append(new SimpleDateFormat("MMM yy").format(d2));

        } else if (dateFrom[2] == dateTo[2]) {
            f = new SimpleDateFormat("dd MMM");
            builder.append(f.format(d1));
            builder.append(" - ");
            builder.append(f.format(d2));
            builder.append(" ");
            builder.append(new SimpleDateFormat("yy").format(d2));
        } else {
            f = new SimpleDateFormat("dd MMM yy");
            builder.append(f.format(d1));
            builder.append(" - ");
            builder.append(f.format(d2));
        }

        return builder.toString();
    }

    /**
     * The same output as formatShowTime in 24-hour mode, without the log line.
     */
    public static String formatTimeString(Date d) {
        if (d == null) {
            return "";
        }
        return new SimpleDateFormat(timeFormat).format(d);
    }

    public static String formatDateForProfile(Date d) {
        if (d == null) {
            return "";
        }
        return new SimpleDateFormat(dateFormat).format(d);
    }

    /**
     * No zero padding, so 9, 5 gives "9:5"; isNow and isTimeEqualTo compare against this form, so
     * profile start-time strings must use it to match.
     */
    public static String formatHourMinute(int nHour, int nMinute) {
        if (nHour < 0 || nMinute < 0) {
            return "";
        }
        return nHour + ":" + nMinute;
    }

    /**
     * Content URIs open through the resolver; anything else opens the parsed path as a file, so a
     * plain "/dir/f.txt" with no scheme still works. FileNotFoundException or NullPointerException
     * is logged and null returned; the caller must close the stream.
     */
    public static InputStream openInputStream(Context context, String realPath) {
        Uri id_uri = Uri.parse(realPath);
        InputStream res = null;
        try {
            if ("content".equals(id_uri.getScheme())) {
                res = context.getContentResolver().openInputStream(id_uri);
            } else {
                String path = id_uri.getPath();
                res = new FileInputStream(path);
            }
        } catch (FileNotFoundException e) {
            Logger.error("Utils", "FileNotFoundException", e);
        } catch (NullPointerException e) {
            Logger.error("Utils", "", e);
        }
        return res;
    }

    /**
     * Delegates to isDocumentUri; the context is not used.
     */
    private static boolean isDisplayNameAvailable(Context context, Uri uri) {
        return isDocumentUri(uri);
    }

    /**
     * Document URIs take their extension from the provider's display name; others use the text
     * after the last dot of the whole URI string.
     */
    public static String getFileName(Context c, Uri uriSource) {
        return (isDisplayNameAvailable(c, uriSource) ? getDisplayNameFromUri(c, uriSource) : extractExtension(uriSource.toString()));
    }
}
