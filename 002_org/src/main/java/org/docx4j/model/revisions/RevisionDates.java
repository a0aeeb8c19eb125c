/*
 * Converts XMLGregorianCalendar revision timestamps into LocalDateTime, ZoneOffset and text.
 * localTime reads the calendar's wall-clock fields, utc shifts a second calendar back by its
 * timezone minutes, and offset derives a zone offset from the gap between the two. text combines
 * these, printing local time with an offset, local time alone, or UTC time marked "Z" when only
 * the second calendar has a year.
 */
package org.docx4j.model.revisions;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

public final class RevisionDates {
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter OFFSET = DateTimeFormatter.ofPattern("xxx");
    private static final int MIN_OFFSET = -12 * 60 * 60;
    private static final int MAX_OFFSET = 14 * 60 * 60;

    private RevisionDates() {
    }

    public static LocalDateTime localTime(XMLGregorianCalendar date) {
        // A year is required to build any date; unset month and day fall back to 1, and unset
        // hour, minute and second fall back to 0.
        if (date == null || date.getYear() == DatatypeConstants.FIELD_UNDEFINED) {
            return null;
        }
        return LocalDateTime.of(
                date.getYear(),
                field(date.getMonth(), 1),
                field(date.getDay(), 1),
                field(date.getHour(), 0),
                field(date.getMinute(), 0),
                field(date.getSecond(), 0));
    }

    public static ZoneOffset offset(XMLGregorianCalendar date, XMLGregorianCalendar dateUtc) {
        LocalDateTime local = localTime(date);
        LocalDateTime utc = utc(dateUtc);
        if (local == null || utc == null) {
            return null;
        }
        // Example: local 10:30 and UTC 08:30 give 7200 seconds, which passes the checks and
        // becomes +02:00.
        long seconds = Duration.between(utc, local).getSeconds();
        // Only whole quarter-hour offsets within the valid zone range are accepted.
        if (seconds % 900 != 0 || seconds < MIN_OFFSET || seconds > MAX_OFFSET) {
            return null;
        }
        return ZoneOffset.ofTotalSeconds((int) seconds);
    }

    public static String text(XMLGregorianCalendar date, XMLGregorianCalendar dateUtc) {
        LocalDateTime local = localTime(date);
        if (local == null) {
            LocalDateTime utc = utc(dateUtc);
            // With no usable local calendar, the UTC time is printed and suffixed with Z.
            return utc == null ? null : LOCAL.format(utc) + "Z";
        }
        ZoneOffset offset = offset(date, dateUtc);
        // The "xxx" pattern prints the offset as +02:00; if no valid offset can be derived, the
        // local time stays unqualified.
        return offset == null ? LOCAL.format(local) : LOCAL.format(local) + OFFSET.format(offset);
    }

    private static LocalDateTime utc(XMLGregorianCalendar dateUtc) {
        if (dateUtc == null || dateUtc.getYear() == DatatypeConstants.FIELD_UNDEFINED) {
            return null;
        }
        LocalDateTime local = localTime(dateUtc);
        // Timezone is given in minutes; subtract it to get UTC.
        int minutes = dateUtc.getTimezone();
        // Example: 10:00 with timezone 120 becomes 08:00; an undefined timezone leaves the time as
        // it stands.
        return minutes == DatatypeConstants.FIELD_UNDEFINED ? local : local.minusMinutes(minutes);
    }

    private static int field(int value, int fallback) {
        return value == DatatypeConstants.FIELD_UNDEFINED ? fallback : value;
    }
}
