/*
 * Wraps a mutable GregorianCalendar and its time zone to answer day-level questions about one
 * instant, read calendar fields, shift or set the date and time, and format it. Every constructor
 * sets Monday as the first day of the week, which the week-based methods depend on. Checks against
 * the present build a fresh calendar in the stored zone on each call, so their answers change as
 * the clock moves. The add and set methods change this object in place, and getCopy gives a
 * separate instance.
 */
package com.melravel.rdsmsmms.helpers;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class HandiDate implements Serializable {
    private static final long serialVersionUID = 7941795859901080282L;
    /**
     * Unit sizes for converting between time-of-day fields and milliseconds; getTimeInMs and
     * setTime(int) use the hour, minute and second values.
     */
    public static final long DAY_IN_MS = 86400000L;
    public static final int HOUR_IN_MS = 3600000;
    public static final int MINUTE_IN_MS = 60000;
    public static final int QUARTER_IN_MS = 900000;
    public static final int SECOND_IN_MS = 1000;
    public static final int MINUTE_IN_SECONDS = 60;
    public static final int HOUR_IN_MINUTES = 60;
    public static final int HOURS_IN_DAY = 24;
    /**
     * These day codes equal the DAY_OF_WEEK values of java.util.Calendar, Sunday 1 through
     * Saturday 7, so they can be compared directly with getWeekDay().
     */
    public static final int MONDAY = 2;
    public static final int TUESDAY = 3;
    public static final int WEDNESDAY = 4;
    public static final int THURSDAY = 5;
    public static final int FRIDAY = 6;
    public static final int SATURDAY = 7;
    public static final int SUNDAY = 1;
    /**
     * Codes returned by getDayStatus for the part of the day that the current hour falls in.
     */
    public static final int MORNING = 2001;
    public static final int MIDDAY = 2002;
    public static final int EVENING = 2003;
    public static final int NIGHT = 2004;
    private static final int MORNING_ENDS_HOUR = 9;
    private static final int MIDDAY_ENDS_HOUR = 17;
    private static final int NIGHT_BEGINS_HOUR = 22;
    private static final int NIGHT_ENDS_HOUR = 6;
    /**
     * mTimeZone is the zone used for comparisons with the present and for format(). Every
     * constructor sets it to the same zone the calendar is built with.
     */
    private GregorianCalendar mCalendar;
    private TimeZone mTimeZone;

    public HandiDate() {
        mTimeZone = TimeZone.getDefault();
        this.mCalendar = new GregorianCalendar(this.mTimeZone);
        // This affects week numbers, isThisWeek(), isEvenWeek() and setToFirstDayOfWeek().
        this.mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    /**
     * The month is zero-based as in Calendar, so 0 is January, and the time is midnight at the
     * start of that day in the default zone.
     */
    public HandiDate(int year, int month, int day) {
        this.mTimeZone = TimeZone.getDefault();
        this.mCalendar = new GregorianCalendar(year, month, day);
        this.mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    public HandiDate(long dateTime) {
        this.mTimeZone = TimeZone.getDefault();
        this.mCalendar = new GregorianCalendar(this.mTimeZone);
        this.mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        this.mCalendar.setTimeInMillis(dateTime);
    }

    public HandiDate(long millis, TimeZone zone) {
        this.mTimeZone = zone;
        this.mCalendar = new GregorianCalendar(zone);
        this.mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        this.mCalendar.setTimeInMillis(millis);
    }

    public boolean isToday() {
        Calendar current = new GregorianCalendar(this.mTimeZone);
        // This compares the calendar day and ignores the time.
        return current.get(Calendar.YEAR) == this.mCalendar.get(Calendar.YEAR) && current.get(Calendar.DAY_OF_YEAR) == this.mCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Subtracting a day from now keeps month and year boundaries right: on the first day of a
     * year, this compares against the last day of the previous year.
     */
    public boolean isYesterday() {
        Calendar yesterday = new GregorianCalendar(this.mTimeZone);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        return yesterday.get(Calendar.YEAR) == this.mCalendar.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == this.mCalendar.get(Calendar.DAY_OF_YEAR);
    }

    public boolean isAtSameDayAs(long dateInMs) {
        Calendar day = new GregorianCalendar(this.mTimeZone);
        day.setTimeInMillis(dateInMs);
        return day.get(Calendar.YEAR) == this.mCalendar.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == this.mCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Each object's fields are read in its own zone, so two objects in different zones can share
     * an instant and still differ here.
     */
    public boolean isAtSameDayAs(HandiDate other) {
        return other.getYear() == this.getYear() && other.getDayOfYear() == this.getDayOfYear();
    }

    public boolean isAtSameMonthAs(HandiDate other) {
        return other.getYear() == this.getYear() && other.getMonth() == this.getMonth();
    }

    public boolean isThisWeek() {
        Calendar now = new GregorianCalendar(this.mTimeZone);
        now.setFirstDayOfWeek(Calendar.MONDAY);
        // WEEK_OF_YEAR is counted with weeks that start on Monday.
        return now.get(Calendar.YEAR) == this.mCalendar.get(Calendar.YEAR) && now.get(Calendar.WEEK_OF_YEAR) == this.mCalendar.get(Calendar.WEEK_OF_YEAR);
    }

    public boolean isThisYear() {
        Calendar now = new GregorianCalendar(this.mTimeZone);
        return now.get(Calendar.YEAR) == this.mCalendar.get(Calendar.YEAR);
    }

    /**
     * clear() empties every field before the date is set, so the reference is midnight at the
     * start of today. Any instant before that, even late last evening, counts as a past day, while
     * earlier times today do not.
     */
    public boolean isPastDay() {
        Calendar today = new GregorianCalendar(this.mTimeZone);
        GregorianCalendar todayWithoutTime = new GregorianCalendar(this.mTimeZone);
        todayWithoutTime.clear();
        todayWithoutTime.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        return this.mCalendar.before(todayWithoutTime);
    }

    /**
     * True only when this date falls on a day after today, since both the past-day and the
     * same-day cases are excluded.
     */
    public boolean isInTheFuture() {
        return !this.isPastDay() && !this.isToday();
    }

    public int getSecond() {
        return this.mCalendar.get(Calendar.SECOND);
    }

    public int getMinute() {
        return this.mCalendar.get(Calendar.MINUTE);
    }

    public int getHour() {
        return this.mCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getDayOfMonth() {
        return this.mCalendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getMonth() {
        return this.mCalendar.get(Calendar.MONTH);
    }

    public int getYear() {
        return this.mCalendar.get(Calendar.YEAR);
    }

    public int getDayOfYear() {
        return this.mCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns the raw Calendar value, from Sunday 1 to Saturday 7, matching the day constants
     * above.
     */
    public int getWeekDay() {
        return this.mCalendar.get(Calendar.DAY_OF_WEEK);
    }

    // Monday is 0, Sunday is 6
    public int getNormalizedWeekDay() {
        switch(this.mCalendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return 6;
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            default:
                return -1;
        }
    }

    public int getWeekOfYear() {
        return this.mCalendar.get(Calendar.WEEK_OF_YEAR);
    }

    public long getDateTimeInMs() {
        return this.mCalendar.getTimeInMillis();
    }

    /**
     * The month stays zero-based, so for a year y and March (index 2) this gives y*100+2. Results
     * sort in calendar order because the month never exceeds 11.
     */
    public int getYearMonth() {
        return this.mCalendar.get(Calendar.YEAR) * 100 + this.mCalendar.get(Calendar.MONTH);
    }

    public void clearTime() {
        this.setTime(0, 0, 0, 0);
    }

    public void addMilliseconds(int ms) {
        this.mCalendar.add(Calendar.MILLISECOND, ms);
    }

    /**
     * Calendar.add carries overflow into larger fields, so adding 1 to the last day of a month
     * moves to the first day of the next month.
     */
    public void addDays(int days) {
        this.mCalendar.add(Calendar.DAY_OF_MONTH, days);
    }

    public void addWeeks(int weeks) {
        this.mCalendar.add(Calendar.WEEK_OF_YEAR, weeks);
    }

    /**
     * When the target month is shorter, Calendar.add clamps the day: the 31st of a month followed
     * by a 30-day month becomes the 30th.
     */
    public void addMonth(int months) {
        this.mCalendar.add(Calendar.MONTH, months);
    }

    public void addYears(int years) {
        this.mCalendar.add(Calendar.YEAR, years);
    }

    /**
     * By default Calendar is lenient, so a day beyond the month's length rolls into the following
     * month when the fields are next computed.
     */
    public void setDayOfMonth(int day) {
        this.mCalendar.set(Calendar.DAY_OF_MONTH, day);
    }

    public void setMonth(int month) {
        this.mCalendar.set(Calendar.MONTH, month);
    }

    /**
     * The copy is built from the instant alone, so it shares no state with this object but takes
     * the default zone rather than this object's zone.
     */
    public HandiDate getCopy() {
        return new HandiDate(this.mCalendar.getTimeInMillis());
    }

    public int getDaysThisMonth() {
        return this.mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public int getTimeInMs() {
        // For example, 14:30:05.250 gives 50400000 + 1800000 + 5000 + 250 = 52205250. Values stay
        // below 86400000, so they fit in an int.
        return this.mCalendar.get(Calendar.HOUR_OF_DAY) * HOUR_IN_MS + this.mCalendar.get(Calendar.MINUTE) * MINUTE_IN_MS + this.mCalendar.get(Calendar.SECOND) * SECOND_IN_MS + this.mCalendar.get(Calendar.MILLISECOND);
    }

    /**
     * Subtracts the time of day from the instant. For 14:30:05.250 it removes 52205250 ms, leaving
     * the start of that day.
     */
    public long getDaysInMs() {
        return this.mCalendar.getTimeInMillis() - this.getTimeInMs();
    }

    /**
     * Splits a time of day by repeated division: 52205250 gives hour 14 with remainder 1805250,
     * then minute 30 with remainder 5250, then second 5 and 250 ms.
     */
    public void setTime(int timeInMs) {
        int hour = timeInMs / HOUR_IN_MS;
        int rest = timeInMs - hour * HOUR_IN_MS;
        int minute = rest / MINUTE_IN_MS;
        rest -= minute * MINUTE_IN_MS;
        int second = rest / SECOND_IN_MS;
        rest -= second * SECOND_IN_MS;
        this.setTime(hour, minute, second, rest);
    }

    public void setTime(int hour, int minute) {
        this.setTime(hour, minute, 0);
    }

    public void setTime(int hour, int minute, int second) {
        this.setTime(hour, minute, second, 0);
    }

    /**
     * Only the time fields change and the date is kept; values out of range roll over because
     * Calendar is lenient by default.
     */
    public void setTime(int hour, int minute, int second, int millisecond) {
        this.mCalendar.set(Calendar.HOUR_OF_DAY, hour);
        this.mCalendar.set(Calendar.MINUTE, minute);
        this.mCalendar.set(Calendar.SECOND, second);
        this.mCalendar.set(Calendar.MILLISECOND, millisecond);
    }

    public boolean isEvenWeek() {
        return this.mCalendar.get(Calendar.WEEK_OF_YEAR) % 2 == 0;
    }

    /**
     * Both bounds are inclusive and compared only by year and day of year, so times of day are
     * ignored; no date matches if before falls after after.
     */
    public boolean isWithinDays(HandiDate before, HandiDate after) {
        return (this.getYear() > before.getYear() || this.getYear() == before.getYear() && this.getDayOfYear() >= before.getDayOfYear()) && (this.getYear() < after.getYear() || this.getYear() == after.getYear() && this.getDayOfYear() <= after.getDayOfYear());
    }

    public boolean isEarlierThan(HandiDate date) {
        return this.isEarlierThan(date.getDateTimeInMs());
    }

    public boolean isEarlierThan(long ms) {
        return this.getDateTimeInMs() < ms;
    }

    public void setToFirstDayOfWeek() {
        // With weeks starting on Monday, this moves to the Monday of the same week and keeps the
        // time.
        this.mCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    }

    /**
     * A new SimpleDateFormat is created on each call, using the default locale. Setting it to
     * mTimeZone makes the output show the same fields the getters return.
     */
    public String format(String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(this.mTimeZone);
        return simpleDateFormat.format(this.mCalendar.getTime());
    }

    public Date getDateObject() {
        return this.mCalendar.getTime();
    }

    /**
     * For 14:30 this gives 30 + 14*60 = 870 minutes since midnight.
     */
    public int getTimeAsMinutes() {
        return this.getMinute() + this.getHour() * HOUR_IN_MINUTES;
    }

    /**
     * Hours 6 to 22 count as daytime: 6–9 give MORNING, 10–17 MIDDAY and 18–22 EVENING, while
     * hours 23 and 0–5 give NIGHT. For example, hour 9 is still MORNING and hour 22 is still
     * EVENING.
     */
    public int getDayStatus() {
        return this.getHour() >= NIGHT_ENDS_HOUR && this.getHour() <= NIGHT_BEGINS_HOUR ? (this.getHour() <= MORNING_ENDS_HOUR ? MORNING : (this.getHour() <= MIDDAY_ENDS_HOUR ? MIDDAY : EVENING)) : NIGHT;
    }

    public void reSetDateTimeInMs(long ms) {
        this.mCalendar.setTimeInMillis(ms);
    }

    /**
     * The flags depend on the current clock, so the same object can print differently at another
     * time; the week day shown is the raw Calendar value.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.format("yyyy-MM-dd HH:mm:ss"));
        sb.append(" {isToday: ");
        sb.append(this.isToday());
        sb.append(", isThisWeek: ");
        sb.append(this.isThisWeek());
        sb.append(", isPastDay: ");
        sb.append(this.isPastDay());
        sb.append(", week: ");
        sb.append(this.getWeekOfYear());
        sb.append(", week day: ");
        sb.append(this.getWeekDay());
        sb.append(", ms: ");
        sb.append(this.getDateTimeInMs());
        sb.append("}");
        return sb.toString();
    }

    /**
     * GregorianCalendar.equals compares the instant together with calendar settings such as the
     * zone and first day of week, so equal instants in different zones are not equal. hashCode
     * uses the same calendar and stays consistent with this.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof HandiDate)) {
            return false;
        } else {
            HandiDate handiDate = (HandiDate)o;
            return this.mCalendar.equals(handiDate.mCalendar);
        }
    }

    public int hashCode() {
        return this.mCalendar.hashCode();
    }
}
