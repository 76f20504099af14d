/*
 * Turns a past timestamp in milliseconds into a relative "time ago" string built from string
 * resources. It uses either plural long forms or single-character short forms, chosen by a
 * preference read once when the object is built. format is the public entry point and picks
 * formatShort or formatLong. A static helper also gives a timestamp in seconds rounded to a local
 * midnight.
 */
package com.melrolin.utils;

import android.content.Context;

import com.melrolin.R;
import com.melrolin.settings.PrefUtils;
import com.squareup.phrase.Phrase;

import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {

  private Context mContext;
  private final boolean shortf;

  public TimeFormatter(Context context) {
    // Keeps the application context, so the formatter does not keep the passed-in context alive.
    mContext = context.getApplicationContext();
    // Read only here; a preference change takes effect only in a new TimeFormatter.
    shortf = PrefUtils.shortTimeSince(context);
  }

  private static final long minute = 1000 * 60;
  private static final long hour = minute * 60;
  private static final long day = hour * 24;
  private static final long week = day * 7;
  /**
   * A month is a fixed 28 days and a year 336 days, not calendar lengths: a 30-day gap gives "1
   * month".
   */
  private static final long month = week * 4;
  private static final long year = month * 12;

  /**
   * Formats a timestamp in milliseconds into a long time-relative string.
   */
  private String formatLong(long timeSinceEpochMs) {
    long now = System.currentTimeMillis();
    long diff = now - timeSinceEpochMs;

    // Bounds are inclusive, so a gap of exactly 60000 ms is still "now", and so is any future
    // timestamp, whose diff is negative.
    if (diff <= minute) {
      return mContext.getString(R.string.time_ago_now);
    } else if (diff <= hour) {
      // Integer division truncates, and each branch's diff exceeds its unit, so quantity is at
      // least 1. For example, 90 minutes falls in the hour branch as 1 hour. Quantity also selects
      // the plural form.
      int quantity = (int) (diff / minute);
      return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_minutes, quantity))
          .put("value", quantity).format()
          .toString();
    } else if (diff <= day) {
      int quantity = (int) (diff / hour);
      return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_hours, quantity))
          .put("value", quantity).format()
          .toString();
    } else if (diff <= week) {
      int quantity = (int) (diff / day);
      return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_days, quantity))
          .put("value", quantity).format()
          .toString();
    } else if (diff <= month) {
      int quantity = (int) (diff / week);
      return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_weeks, quantity))
          .put("value", quantity).format()
          .toString();
    } else if (diff <= year) {
      int quantity = (int) (diff / month);
      return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_months, quantity))
          .put("value", quantity).format()
          .toString();
    } else {
      int quantity = (int) (diff / year);
      return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_years, quantity))
          .put("value", quantity).format()
          .toString();
    }
  }

  /**
   * Minutes keep the plural wording; from hours upward single-character templates are used, with
   * no plural choice.
   */
  String formatShort(long timeSinceEpochMs) {
    long now = System.currentTimeMillis();
    long diff = now - timeSinceEpochMs;

    if (diff <= minute) {
      return mContext.getString(R.string.time_ago_now);
    } else if (diff <= hour) {
      int quantity = (int) (diff / minute);
      return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_minutes, quantity))
          .put("value", quantity).format()
          .toString();
    } else if (diff <= day) {
      int quantity = (int) (diff / hour);
      return Phrase.from(mContext.getString(R.string.time_ago_hours_single_char))
          .put("value", quantity).format()
          .toString();
    } else if (diff <= week) {
      int quantity = (int) (diff / day);
      return Phrase.from(mContext.getString(R.string.time_ago_days_single_char))
          .put("value", quantity).format()
          .toString();
    } else if (diff <= month) {
      int quantity = (int) (diff / week);
      return Phrase.from(mContext.getString(R.string.time_ago_weeks_single_char))
          .put("value", quantity).format()
          .toString();
    } else if (diff <= year) {
      int quantity = (int) (diff / month);
      return Phrase.from(mContext.getString(R.string.time_ago_months_single_char))
          .put("value", quantity).format()
          .toString();
    } else {
      int quantity = (int) (diff / year);
      return Phrase.from(mContext.getString(R.string.time_ago_years_single_char))
          .put("value", quantity).format()
          .toString();
    }
  }

  /**
   * Returns the timestamp in seconds of now minus a given number of days.
   * The actual value is rounded to the nearest day.
   */
  public static long timestampSecondsDaysAgoRoundedNearest(int days) {
    // The 24L makes the product a long, so large day counts do not overflow int.
    final long timestampMilliseconds = System.currentTimeMillis() - (days * 24L * 60 * 60 * 1000L);
    final Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(timestampMilliseconds));
    // Adding 12 hours and then clearing the time rounds to the nearest midnight in the default
    // time zone. 18:00 becomes 06:00 the next day, giving that day's midnight; 09:00 becomes
    // 21:00, giving the same day's midnight.
    cal.add(Calendar.HOUR_OF_DAY, 12);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis() / 1000;
  }

  public String format(long timeSinceEpochMs) {
    if (shortf) {
      return formatShort(timeSinceEpochMs);
    }
    return formatLong(timeSinceEpochMs);
  }
}
