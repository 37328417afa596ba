/*
 * Formats, parses and compares java.util.Date values, and turns the gap between a date and now
 * into English text such as "3 days ago" or "2 hours left". Each call builds its own
 * SimpleDateFormat or Calendar, so nothing is shared between calls. The ISO methods fix the zone
 * to UTC, while the other formatters, getDate and the Calendar helpers use the device's default
 * zone. The relative-time methods combine getDiffYears, which compares calendar fields, with the
 * millisecond helpers, which count fixed-length units.
 */
package io.jalvibex.proximity.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date utility which is use across the application app.
 *
 */
object DateUtils {

    /**
     * Same as getTimeISO8601UTCToFormat(null). The output has no milliseconds, so two calls within
     * one second can give the same text.
     */
    fun getCurrentTimeISO8601UTC(): String {
        return getTimeISO8601UTCToFormat(Date())
    }

    /**
     * Written in UTC, as its 'Z' suffix says. A null date formats the current time.
     */
    fun getTimeISO8601UTCToFormat(date: Date?): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(date ?: Date())
    }

    /**
     * Parses text written by getTimeISO8601UTCToFormat back into a Date. Null, empty or
     * unparseable input never throws and returns the fallback from getDate(1901,
     * Calendar.FEBRUARY, 1), which is midnight in the default zone. DateFormat.parse may stop
     * before the end of the text, so any characters after the 'Z' are ignored.
     */
    fun retrievedTimeISO8601UTCToDate(formattedDate: String?): Date {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        // The input is in UTC, as its 'Z' suffix says.
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date
        if (formattedDate != null && formattedDate.isNotEmpty()) {
            try {
                date = formatter.parse(formattedDate)
            } catch (e: ParseException) {
                e.printStackTrace()
                date = getDate(1901, Calendar.FEBRUARY, 1)
            }
        } else {
            date = getDate(1901, Calendar.FEBRUARY, 1)
        }
        return date
    }

    fun getCurrentTimeToFormat(format: String?): String {
        return getDateTimeToFormat(Date(), format)
    }

    /**
     * A null date formats the current time, using the default locale and zone. SimpleDateFormat
     * throws on a null pattern, and throws IllegalArgumentException on an invalid one.
     */
    fun getDateTimeToFormat(date: Date?, format: String?): String {
        val dateFormat = SimpleDateFormat(format)
        val dateToReturn = date ?: Date()
        return dateFormat.format(dateToReturn)
    }

    fun getDateTimeToFormat(date: Date?, format: String?, locale: Locale?): String {
        val dateFormat = SimpleDateFormat(format, locale)
        val dateToReturn = date ?: Date()
        return dateFormat.format(dateToReturn)
    }

    /**
     * The result starts as the current time and is replaced only by a successful parse, so a null
     * or unparseable string returns now instead of failing.
     */
    fun getStringTimeToFormat(date: String?, format: String?): Date {
        val dateFormat = SimpleDateFormat(format)
        var formatDate = Date()
        try {
            if (date != null) {
                formatDate = dateFormat.parse(date)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return formatDate
    }

    /**
     * Adds calendar days in the default zone, so month and year roll over and a negative count
     * moves back. Adding 1 to the last day of a month gives the first of the next month. A null
     * date makes Calendar.setTime throw.
     */
    fun incrementDays(date: Date?, days: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.DATE, days)
        return calendar.time
    }


    fun decrementDays(date: Date?, days: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.DATE, -days)
        return calendar.time
    }


    /**
     * Counts whole years like an age: the year gap drops by one when last has not yet reached
     * first's month and day. Example: month 6 day 10 of year Y to month 6 day 9 of year Y+3 gives
     * 3 - 1 = 2. When last is earlier, the result is zero or negative.
     */
    fun getDiffYears(first: Date?, last: Date?): Int {
        val firstCalendar = getCalendar(first)
        val lastCalendar = getCalendar(last)
        var diff = lastCalendar.get(Calendar.YEAR) - firstCalendar.get(Calendar.YEAR)
        if (firstCalendar.get(Calendar.MONTH) > lastCalendar.get(Calendar.MONTH) ||
            firstCalendar.get(Calendar.MONTH) == lastCalendar.get(Calendar.MONTH) && firstCalendar.get(Calendar.DATE) > lastCalendar.get(
                Calendar.DATE
            )
        ) {
            diff--
        }
        return diff
    }


    /**
     * Each diff helper computes date1 minus date2 in milliseconds and divides by fixed unit
     * lengths, and Long division truncates toward zero. So 90,000,000 ms gives 25 hours and 1 day.
     * A month is a flat 30 days, so 59 days counts as 1 month.
     */
    fun getDiffSeconds(date1: Date, date2: Date): Long {
        val diffInMilli = date1.time - date2.time
        return diffInMilli / 1000
    }

    fun getDiffMinutes(date1: Date, date2: Date): Long {
        val diffInMilli = date1.time - date2.time
        return diffInMilli / 1000 / 60
    }

    fun getDiffHours(date1: Date, date2: Date): Long {
        val diffInMilli = date1.time - date2.time
        return diffInMilli / 1000 / 60 / 60
    }

    fun getDiffDays(date1: Date, date2: Date): Long {
        val diffInMilli = date1.time - date2.time
        return diffInMilli / 1000 / 60 / 60 / 24
    }

    fun getDiffMonths(date1: Date, date2: Date): Long {
        val diffInMilli = date1.time - date2.time
        return diffInMilli / 1000 / 60 / 60 / 24 / 30
    }

    /**
     * The French locale only changes locale rules such as the first day of the week. Fields are
     * still read in the default time zone.
     */
    fun getCalendar(date: Date?): Calendar {
        val cal = Calendar.getInstance(Locale.FRANCE)
        cal.time = date
        return cal
    }

    /**
     * Month is zero-based, so pass Calendar constants. The time is set to midnight in the default
     * zone. A lenient calendar rolls an out-of-range day into the next month.
     */
    fun getDate(year: Int, month: Int, day: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DATE, day)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /**
     * Picks the largest unit with a positive count, from years down to minutes, truncated, with
     * the singular form for 1. So 45 days ago gives "1 month ago" and 59 seconds gives "few
     * seconds ago". A future date makes every count non-positive, so it also gives "few seconds
     * ago".
     */
    fun getTimePastAsString(date: Date): String {
        val diffSeconds = getDiffSeconds(Date(), date)
        val diffMinutes = getDiffMinutes(Date(), date)
        val diffHours = getDiffHours(Date(), date)
        val diffDays = getDiffDays(Date(), date)
        val diffMonths = getDiffMonths(Date(), date)
        val diffYears = getDiffYears(date, Date()).toLong()

        if (diffYears > 0) {
            return if (diffYears > 1) {
                "$diffYears years ago"
            } else {
                "$diffYears year ago"
            }
        } else if (diffMonths > 0) {
            return if (diffMonths > 1) {
                "$diffMonths months ago"
            } else {
                "$diffMonths month ago"
            }
        } else if (diffDays > 0) {
            return if (diffDays > 1) {
                "$diffDays days ago"
            } else {
                "$diffDays day ago"
            }
        } else if (diffHours > 0) {
            return if (diffHours > 1) {
                "$diffHours hours ago"
            } else {
                "$diffHours hour ago"
            }
        } else if (diffMinutes > 0) {
            return if (diffMinutes > 1) {
                "$diffMinutes minutes ago"
            } else {
                "$diffMinutes minute ago"
            }
        } else {
            return "few seconds ago"
        }

    }

    /**
     * Uses the same largest-positive-unit choice as getTimePastAsString. A date already past gives
     * "few seconds left".
     */
    fun getTimeLeftAsString(date: Date): String {
        val diffSeconds = getDiffSeconds(Date(), date)
        // The differences are now minus date, negated so that a future date gives positive counts.
        // Example: 3 days ahead gives -3 days, shown as "3 days left". getDiffYears takes
        // (earlier, later), so now comes first and no negation is needed: a date a few weeks ahead
        // in the next calendar year gives 0 years.
        val diffMinutes = getDiffMinutes(Date(), date) * -1
        val diffHours = getDiffHours(Date(), date) * -1
        val diffDays = getDiffDays(Date(), date) * -1
        val diffMonths = getDiffMonths(Date(), date) * -1
        val diffYears = getDiffYears(Date(), date).toLong()

        if (diffYears > 0) {
            return if (diffYears > 1) {
                "$diffYears years left"
            } else {
                "$diffYears year left"
            }
        } else if (diffMonths > 0) {
            return if (diffMonths > 1) {
                "$diffMonths months left"
            } else {
                "$diffMonths month left"
            }
        } else if (diffDays > 0) {
            return if (diffDays > 1) {
                "$diffDays days left"
            } else {
                "$diffDays day left"
            }
        } else if (diffHours > 0) {
            return if (diffHours > 1) {
                "$diffHours hours left"
            } else {
                "$diffHours hour left"
            }
        } else if (diffMinutes > 0) {
            return if (diffMinutes > 1) {
                "$diffMinutes minutes left"
            } else {
                "$diffMinutes minute left"
            }
        } else {
            return "few seconds left"
        }

    }

}
