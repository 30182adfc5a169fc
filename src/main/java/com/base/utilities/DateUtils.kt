/*
 * Formats epoch-millisecond timestamps with Joda-Time patterns and returns an empty string for
 * null input.
 */
package com.base.utilities

import org.joda.time.format.DateTimeFormat

class DateUtils {
    companion object {
        fun getDateWithFormatYearMonthDay(date: Long?): String {
            if (date == null)
                return ""

            val strPattern = "yyyy-MM-dd"
            // Printed in the device's default time zone, so 0L gives "1970-01-01" in UTC but
            // "1969-12-31" in zones west of it.
            val dtfOut = DateTimeFormat.forPattern(strPattern)

            return dtfOut.print(date)
        }

        fun getDateWithFormatYearMonthDayHourMinute(date: Long?): String {
            if (date == null)
                return ""

            val strPattern = "yyyy-MM-dd HH:mm"
            val dtfOut = DateTimeFormat.forPattern(strPattern)

            return dtfOut.print(date)
        }

        public fun getDateWithFormatYearMonthDayHourMinuteSeconds(date: Long?): String {
            if (date == null)
                return ""

            val strPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"
            // Unlike the other two, this one forces UTC so the literal 'Z' holds; 0L prints as
            // "1970-01-01T00:00:00.000000Z".
            val dtfOut = DateTimeFormat.forPattern(strPattern).withZoneUTC()

            return dtfOut.print(date)
        }
    }
}
