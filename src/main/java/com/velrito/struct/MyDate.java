/*
 * Wraps one Calendar instant and converts it to and from the app's text forms: local display
 * strings, UTC timestamps and elapsed-time counts. Every constructor calls makeFormats, so each
 * instance has its own formatters before any get...Date or get...Time call. The static helpers
 * build a fresh formatter on each call instead. Setters and add methods all change the same
 * Calendar, so every getter and formatter reflects the latest change. ONE_SEC to TEN_MIN give
 * common durations in milliseconds.
 */
package com.velrito.struct;

import android.content.Context;

import com.velrito.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class MyDate {
    //Date дата состоит из: год месяц день час минуты секунды

    private Calendar mCalendar;

    public int getYear(){
        return mCalendar.get(Calendar.YEAR);
    }

    public int getMonth(){
        // Calendar months are zero-based, so January returns 0 and December 11; setDate takes the
        // same numbering.
        return mCalendar.get(Calendar.MONTH);
    }

    public int getDay(){
        return mCalendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour(){
        // 24-hour clock, 0 to 23.
        return mCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinutes(){
        return mCalendar.get(Calendar.MINUTE);
    }

    public int getSeconds(){
        return mCalendar.get(Calendar.SECOND);
    }

    //формат даты
    private SimpleDateFormat shortTimeFormat;
    private SimpleDateFormat shortDateFormat;
    private SimpleDateFormat DateFormat;
    private SimpleDateFormat DateUTCFormat;
    /**
     * Time first, then the date with a two-digit year, separated by two spaces.
     */
    public final static String DATE_FORMAT_NORMAL = "HH:mm:ss  dd.MM.yy";
    /**
     * Uses the default locale and the default time zone, with a new formatter on each call so no
     * formatter state is shared between callers.
     */
    public static String format(long time){
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NORMAL, Locale.getDefault());
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(time);
        return sdf.format(c.getTime());
    }

    public static String formatUTC(long time){
        // Always UTC, with milliseconds and a literal Z; parseUTC reads this same pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(time);
        return sdf.format(c.getTime());
    }

    /**
     * Worked example: 90061000 ms gives 90061 s, which is 1 s, 1501 min, 1 min, 25 h, 1 h and 1
     * day, so the result is 1, the day_short string, then 1:01:01; 3725000 ms has no days and
     * gives 1:02:05.
     */
    public static String formatTimeCount(long countMs, Context context ) {
        long millseconds = countMs;
        // Integer division drops leftover milliseconds, so 1999 ms counts as 1 s.
        millseconds = millseconds / 1000;
        long deltaSeconds = millseconds % 60;
        millseconds = millseconds / 60;
        long deltaMinutes = millseconds % 60;
        millseconds = millseconds / 60;
        long deltaHours = millseconds % 24;
        long days = millseconds / 24;

        String result;
        if (days == 0){
            result=String.format(Locale.US,"%d:%02d:%02d", deltaHours, deltaMinutes, deltaSeconds);
        }
        else {
            result=String.format(Locale.US,
                    "%d %s %d:%02d:%02d", days, context.getString(R.string.day_short), deltaHours, deltaMinutes, deltaSeconds);
        }
        return result;
    }

    /**
     * On a ParseException the result is a MyDate at 0 ms, the epoch, rather than null.
     */
    public static MyDate parseUTC(String timeStr){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long ms;
        try {
            Date date = sdf.parse(timeStr);
            ms = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            ms = 0;
        }
        return new MyDate(ms);
    }

    public static final long ONE_SEC = 1000;
    public static final long ONE_MIN = 60 * ONE_SEC;
    public static final long ONE_HOUR = 60 * ONE_MIN;
    public static final long ONE_DAY = 24 * ONE_HOUR;
    public static final long HALF_SEC = 500;
    public static final long TWO_SEC = 2 * ONE_SEC;
    public static final long FIVE_SEC = 5 * ONE_SEC;
    public static final long TWO_MIN = 2 * ONE_MIN;
    public static final long THREE_MIN = 3 * ONE_MIN;
    public static final long FIVE_MIN = 5 * ONE_MIN;
    public static final long TEN_MIN = 10 * ONE_MIN;

    /**
     * Current moment, from the default locale and time zone.
     */
    public MyDate() {
        this.mCalendar = Calendar.getInstance();
        makeFormats();
    }

    public MyDate(final long time) {
        this.mCalendar = new GregorianCalendar();
        this.mCalendar.setTimeInMillis(time);
        makeFormats();
    }

    /**
     * Copies only the instant: the new object has its own Calendar and formatters, so later
     * changes to either object leave the other alone.
     */
    public MyDate(MyDate date) {
        this.mCalendar = new GregorianCalendar();
        this.mCalendar.setTimeInMillis(date.mCalendar.getTimeInMillis());
        makeFormats();
    }

    /**
     * shortTime and shortDate use Locale.US and DateFormat uses the default locale. DateUTCFormat
     * is set to UTC and has no milliseconds, unlike formatUTC.
     */
    private void makeFormats(){
        shortTimeFormat = new SimpleDateFormat("HH:mm",Locale.US);
        shortDateFormat = new SimpleDateFormat("dd.MM.yy",Locale.US);
        DateFormat = new SimpleDateFormat(DATE_FORMAT_NORMAL,Locale.getDefault());
        DateUTCFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        DateUTCFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The month is zero-based and the millisecond field keeps its old value. Calendar is lenient
     * by default, so out-of-range values roll over when fields are next read; day 32 of January
     * becomes 1 February.
     */
    public void setDate(final int year, final int month, final int day, final int hour, final int minutes,final int sec) {
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH, day);
        mCalendar.set(Calendar.HOUR_OF_DAY, hour);
        mCalendar.set(Calendar.MINUTE, minutes);
        mCalendar.set(Calendar.SECOND, sec);
    }


    public String getshortTime() {
        return shortTimeFormat.format(this.mCalendar.getTime());
    }

    public String getshortDate() {
        return shortDateFormat.format(this.mCalendar.getTime());
    }

    public String getUTCDate() {
        return DateUTCFormat.format(this.mCalendar.getTime());
    }

    public String getDate() {
        return DateFormat.format(this.mCalendar.getTime());
    }

    /**
     * add carries into the date, so 23:30 becomes 00:30 the next day.
     */
    public void HourAdd() {
        this.mCalendar.add( Calendar.HOUR_OF_DAY, 1);
    }

    public void setDate(MyDate newDate) {
        this.mCalendar.setTimeInMillis(newDate.mCalendar.getTimeInMillis());
    }

    /**
     * Positive when start is later than this date, truncated to whole hours toward zero: start 3 h
     * 59 min later gives 3, and 3 h 59 min earlier gives -3.
     */
    long getHourCountFrom(final MyDate start){
        long timeDelta = start.getLongTime() - this.getLongTime();
        return timeDelta/ONE_HOUR;
    }

    /**
     * Compares millisecond instants only: negative if this is earlier than right, 0 if equal,
     * positive if later.
     */
    public int compare(final MyDate right) {
        return this.mCalendar.compareTo(right.mCalendar);
    }

    /**
     * add carries into larger fields, so adding 90 to MINUTE at 10:45 gives 12:15; any exception
     * is printed and the date is left as it was.
     */
    public void addDisp(int field, int value){
        try {
            this.mCalendar.add(field,value);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public long getLongTime(){
        return mCalendar.getTimeInMillis();
    }

    public void setDate(long newTime){
        this.mCalendar.setTimeInMillis(newTime);
    }

    /**
     * Sets one Calendar field and leaves the others alone; an exception is printed and swallowed.
     */
    public void setField(int field, int value){
        try {
            this.mCalendar.set(field,value);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows only the largest nonzero unit, truncated: 3725000 ms gives 1 with hour_short, 59999 ms
     * gives 59 with sec_short, and 0 gives 0 with sec_short.
     */
    public static String formatTimeCountShort(long countMs, Context context) {
        long millseconds = countMs;
        millseconds = millseconds / 1000;
        long deltaSeconds = millseconds % 60;
        millseconds = millseconds / 60;
        long deltaMinutes = millseconds % 60;
        millseconds = millseconds / 60;
        long deltaHours = millseconds % 24;
        long days = millseconds / 24;

        String result;
        if(days > 0){
            result=String.format(Locale.US,
                    "%d %s", days, context.getString(R.string.day_short));
        }
        else if(deltaHours > 0) {
            result = String.format(Locale.US,
                    "%d %s", deltaHours, context.getString(R.string.hour_short));
        }
        else if (deltaMinutes > 0){
            result = String.format(Locale.US,
                    "%d %s", deltaMinutes, context.getString(R.string.min_short));
        }
        else{
            result = String.format(Locale.US,
                    "%d %s", deltaSeconds, context.getString(R.string.sec_short));
        }
        return result;
    }
}
