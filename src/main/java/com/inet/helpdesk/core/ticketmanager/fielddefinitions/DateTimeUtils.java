package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * converts date information into strings.
 */
public class DateTimeUtils {

  /**
   * converts a date to a format for use in a list
   *
   * @param dateAsMillis date to format
   * @return date as a date in the current date format
   */
  public static String dateTimeToShortFormat(long dateAsMillis) {
    // Delegates with the current system time as the reference for deciding which of the relative
    // formats applies.
    return dateTimeToShortFormat(dateAsMillis, System.currentTimeMillis());
  }

  /**
   * converts a date to a format for use in a list
   *
   * @param dateAsMillis date to format
   * @param dateCurrentAsMillis date for actual day
   * @return date as a date in the current date format
   */
  static String dateTimeToShortFormat(long dateAsMillis, long dateCurrentAsMillis) {

    // Day boundaries are built from the client zone's midnight and converted to epoch millis in
    // the client zone, so "today" begins at the client's midnight.
    ZoneId zoneId = ClientTimezone.getTimeZone().toZoneId();
    LocalDateTime today = LocalDateTime.ofInstant( Instant.ofEpochMilli(dateCurrentAsMillis), zoneId).withNano(0).withSecond(0).withMinute(0).withHour(0);
    LocalDateTime tomorrow = today.plusDays(1);

    // Anything from today's midnight onward lands here, so dates after tomorrow get the medium
    // date format, not the weekday form.
    if (dateAsMillis >= today.atZone(zoneId).toInstant().toEpochMilli()) {
      if (dateAsMillis < tomorrow.atZone(zoneId).toInstant().toEpochMilli()) { // today
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, ClientLocale.getThreadLocale());
        dateFormat.setTimeZone(ClientTimezone.getTimeZone());
        return dateFormat.format(new Date(dateAsMillis));
      } else {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, ClientLocale.getThreadLocale());
        dateFormat.setTimeZone(ClientTimezone.getTimeZone());
        return dateFormat.format(new Date(dateAsMillis));
      }
    }

    // Six days back plus today gives a seven-day window; older dates fall through to the medium
    // date format.
    LocalDateTime lastWeek = today.minusDays(6);
    if (dateAsMillis >= lastWeek.atZone(zoneId).toInstant().toEpochMilli()) {
      SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.SHORT, ClientLocale.getThreadLocale());
      String shortTimeFormat = dateFormat.toPattern();
      // Reuses the locale's short time pattern and prefixes the abbreviated weekday, e.g. "Mon,
      // 14:05" for a date earlier this week.
      dateFormat = new SimpleDateFormat("EE, " + shortTimeFormat, ClientLocale.getThreadLocale());
      dateFormat.setTimeZone(ClientTimezone.getTimeZone());
      return dateFormat.format(new Date(dateAsMillis));
    }

    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, ClientLocale.getThreadLocale());
    dateFormat.setTimeZone(ClientTimezone.getTimeZone());
    return dateFormat.format(new Date(dateAsMillis));
  }

  /**
   * converts a date to a date format
   * @param dateAsMillis date to format
   * @return date as a date in the current date format
   */
  public static String dateTimeToLongFormat(long dateAsMillis) {
    // Medium date plus short time in the client's locale and time zone, with no relative
    // shortening.
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, ClientLocale.getThreadLocale());
    dateFormat.setTimeZone(ClientTimezone.getTimeZone());
    return dateFormat.format(new Date(dateAsMillis));
  }
}
