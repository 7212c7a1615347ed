/*
 * Parses "yyyy-MM-dd HH:mm:ss" strings into Dates and turns them into relative-time text or an
 * expiry flag. getTimeAgo and isExpired both go through parseDate with an empty pattern, so the
 * default format applies, and both treat null or unparsable input as a neutral answer: "0" text or
 * not expired.
 */
package app.util;

import android.text.TextUtils;

import com.wt.vote.MyApplication;
import com.wt.vote.R;

import app.util2.CommonHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * Log tag for parse failures.
     */
    public static String tag = "l";

    /**
     * 字符串时间转化为相对当前时间的描述(多少秒/分/时/天/月/年前或后)
     *
     * @param time 时间字符串
     */
    public static String getTimeAgo(String time) {
        // Returns a literal "0", not a resource string, for null or unparsable input.
        if (time == null) {
            return "0";
        }
        long currentTime = System.currentTimeMillis();
        Date date = parseDate(time, "");
        if (date == null) {
            return "0";
        }
        long difference = currentTime - date.getTime();

        // A non-negative difference is in the past; the else branch mirrors these bands with the
        // fromNow strings for future times.
        if (difference >= 0) {
            // Within 5 seconds either way, the Plus string is returned with no number.
            if (difference <= 5000) {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.Plus));

            } else if (difference < 60 * 1000) {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.secondsAgo), (difference / 1000));

            } else if (difference < 60 * 60 * 1000) {
                // Integer division truncates: 90000 ms falls in this band and prints 1 minute.
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.MinutessAgo), (difference / (60 * 1000)));

            } else if (difference < 24 * 60 * 60 * 1000) {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.HourssAgo), difference / (60 * 60 * 1000));

            } else if (difference < 30L * 24 * 60 * 60 * 1000) {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.DayssAgo), difference / (24 * 60 * 60 * 1000));

            } else if (difference < 365L * 24 * 60 * 60 * 1000) {
                // Months count 30 days and years 365 days, so 45 days shows as 1 month and 400
                // days as 1 year; the L suffixes keep these products in long, since 30 days is
                // 2,592,000,000 ms, above int's 2,147,483,647.
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.MonthssAgo), difference / (30L * 24 * 60 * 60 * 1000));

            } else {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.YearsAgo), difference / (365L * 24 * 60 * 60 * 1000));
            }
        } else {
            difference = Math.abs(difference);
            if (difference <= 5000) {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.Plus));

            } else if (difference < 60 * 1000) {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.fromNowSecondss), (difference / 1000));

            } else if (difference < 60 * 60 * 1000) {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.fromNowMinutess), (difference / (60 * 1000)));

            } else if (difference < 24 * 60 * 60 * 1000) {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.fromNowHourss), (difference / (60 * 60 * 1000)));

            } else if (difference < 30L * 24 * 60 * 60 * 1000) {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.fromNowDayss), (difference / (24 * 60 * 60 * 1000)));

            } else if (difference < 365L * 24 * 60 * 60 * 1000) {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.fromNowMonthss), (difference / (30L * 24 * 60 * 60 * 1000)));

            } else {
                return String.format(Locale.CHINA, MyApplication.instance.getString(R.string.fromNowYearss), (difference / (365L * 24 * 60 * 60 * 1000)));
            }
        }

    }

    public static boolean isExpired(String time) {
        if (time == null) {
            return false;
        }
        // Expired only when the parsed time is strictly before now; a time equal to now is not
        // expired.
        Date date = Calendar.getInstance().getTime();
        Date expireDate = parseDate(time, "");
        if (expireDate == null) {
            return false;
        }
        long timeToExpire = expireDate.getTime() - date.getTime();
        return timeToExpire < 0;
    }

    /**
     * A new SimpleDateFormat per call uses the default locale and time zone and is never shared
     * between threads. parse(String) reads from the start of the text and ignores trailing
     * characters after a match, and a ParseException is logged and yields null.
     */
    public static Date parseDate(String date, String pattern) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        if (TextUtils.isEmpty(pattern)) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Date parseDate = null;
        try {
            parseDate = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.error(tag, CommonHelper.newBuilder("parseDate error：").append(e.getMessage()).toString());
        }
        return parseDate;
    }

}
