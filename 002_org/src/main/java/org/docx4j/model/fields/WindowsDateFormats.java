package org.docx4j.model.fields;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats a date the way a date field with no format picture is written: in the culture's short
 * date pattern followed by its long time pattern.
 * 
 * <p>The cultures, their patterns and their designators are read from
 * {@code windows-date-time-formats.tsv}, one tab-separated
 * {@code Culture/ShortDate/LongTime/AM/PM} line per culture; empty lines and lines starting
 * with {@code #} are skipped. Patterns are kept in {@code .NET} notation.
 * 
 * <p>A culture that isn't in the table falls back by language, and one whose language isn't in
 * the table either is written in en-US's form.
 */
public final class WindowsDateFormats {

    private static final Logger log = LoggerFactory.getLogger(WindowsDateFormats.class);

    /**
     * A culture's short date and long time patterns, in .NET notation, and its time-of-day
     * designators.
     */
    static final class Culture {
        final String name;
        final String shortDate;
        final String longTime;
        final String am;
        final String pm;

        Culture(String name, String shortDate, String longTime, String am, String pm) {
            this.name = name;
            this.shortDate = shortDate;
            this.longTime = longTime;
            this.am = am;
            this.pm = pm;
        }
    }

    private static final Map<String, Culture> CULTURES = load();

    private static Map<String, Culture> load() {
        Map<String, Culture> cultures = new LinkedHashMap<>();
        try (InputStream in = WindowsDateFormats.class
                .getResourceAsStream("windows-date-time-formats.tsv")) {
            if (in == null) {
                // without the table every culture falls back to en-US
                log.error("windows-date-time-formats.tsv is missing: a date field with no picture"
                        + " is written in en-US's form");
                return Collections.emptyMap();
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                if (f.length < 5) {
                    continue;
                }
                cultures.put(f[0].toLowerCase(Locale.ROOT), new Culture(f[0], f[1], f[2], f[3], f[4]));
            }
        } catch (Exception e) {
            // whatever was read before the failure is kept; the rest falls back to en-US
            log.error("windows-date-time-formats.tsv can't be read: " + e.getMessage(), e);
        }
        return cultures;
    }

    /** The culture Word's locale default falls back to. */
    private static final Culture EN_US = new Culture("en-US", "M/d/yyyy", "h:mm:ss tt", "AM", "PM");

    private WindowsDateFormats() {
    }

    /** The culture for the given .NET culture name, or en-US's when none is found. */
    static Culture culture(String lang) {
        Culture c = find(lang);
        return c != null ? c : EN_US;
    }

    /**
     * The culture with exactly this name, else the language's primary culture
     * ({@code xx-xx}), else the first culture of the same language in the table;
     * {@code null} if there is none.
     */
    static Culture find(String lang) {
        if (lang == null || lang.trim().isEmpty()) {
            return null;
        }
        // underscores are read as hyphens, and names are matched case-insensitively
        String tag = lang.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        Culture c = CULTURES.get(tag);
        if (c != null) {
            return c;
        }
        String language = tag.indexOf('-') < 0 ? tag : tag.substring(0, tag.indexOf('-'));
        c = CULTURES.get(language + "-" + language);
        if (c != null) {
            return c;
        }
        for (Map.Entry<String, Culture> e : CULTURES.entrySet()) {
            if (e.getKey().startsWith(language + "-")) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * The date in the culture's short date pattern, a space, and its long time pattern. The
     * culture is a .NET name; the default time zone is used when {@code zone} is {@code null}.
     */
    public static String shortDateLongTime(Date date, String lang, TimeZone zone) {
        Culture c = culture(lang);
        Locale locale = Locale.forLanguageTag(c.name);
        Calendar cal = new GregorianCalendar(zone != null ? zone : TimeZone.getDefault(), locale);
        cal.setTime(date);
        return format(c.shortDate, cal, locale, c) + " " + format(c.longTime, cal, locale, c);
    }

    /**
     * Formats the calendar by a .NET date and time picture.
     *
     * <p>
     * {@code d} and {@code M} are the day of the month and the month as figures when there is
     * one, two figures when there are two, and the abbreviated, respectively whole weekday or
     * month name when there are three, respectively more; {@code y} is the year's last two
     * figures, padded to the count, when the count is one or two, and the whole year padded to
     * the count otherwise; {@code H}, {@code h}, {@code m} and {@code s} are the hour (24 and 12
     * hour), minute and second in up to two figures; {@code t} is the designator, its first
     * letter when single; {@code g} is the era. Text in single or double quotes, and a character
     * after a backslash, is literal, as is any other character.
     */
    static String format(String pattern, Calendar cal, Locale locale, Culture c) {
        StringBuilder out = new StringBuilder();
        DateFormatSymbols names = DateFormatSymbols.getInstance(locale);
        int i = 0, n = pattern.length();
        while (i < n) {
            char ch = pattern.charAt(i);
            if (ch == '\'' || ch == '"') {
                int close = pattern.indexOf(ch, i + 1);
                if (close < 0) {
                    close = n;
                }
                out.append(pattern, i + 1, close);
                i = close + 1;
                continue;
            }
            if (ch == '\\' && i + 1 < n) {
                out.append(pattern.charAt(i + 1));
                i += 2;
                continue;
            }
            int run = 1;
            while (i + run < n && pattern.charAt(i + run) == ch) {
                run++;
            }
            switch (ch) {
                case 'd':
                    if (run == 1) {
                        out.append(cal.get(Calendar.DAY_OF_MONTH));
                    } else if (run == 2) {
                        pad(out, cal.get(Calendar.DAY_OF_MONTH), 2);
                    } else if (run == 3) {
                        out.append(names.getShortWeekdays()[cal.get(Calendar.DAY_OF_WEEK)]);
                    } else {
                        out.append(names.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)]);
                    }
                    break;
                case 'M':
                    if (run == 1) {
                        out.append(cal.get(Calendar.MONTH) + 1);
                    } else if (run == 2) {
                        pad(out, cal.get(Calendar.MONTH) + 1, 2);
                    } else if (run == 3) {
                        out.append(names.getShortMonths()[cal.get(Calendar.MONTH)]);
                    } else {
                        out.append(names.getMonths()[cal.get(Calendar.MONTH)]);
                    }
                    break;
                case 'y':
                    int y = cal.get(Calendar.YEAR);
                    if (run <= 2) {
                        pad(out, y % 100, run);
                    } else {
                        pad(out, y, run);
                    }
                    break;
                case 'H':
                    pad(out, cal.get(Calendar.HOUR_OF_DAY), Math.min(run, 2));
                    break;
                case 'h':
                    int h = cal.get(Calendar.HOUR);
                    pad(out, h == 0 ? 12 : h, Math.min(run, 2));
                    break;
                case 'm':
                    pad(out, cal.get(Calendar.MINUTE), Math.min(run, 2));
                    break;
                case 's':
                    pad(out, cal.get(Calendar.SECOND), Math.min(run, 2));
                    break;
                case 't':
                    String designator = cal.get(Calendar.AM_PM) == Calendar.AM ? c.am : c.pm;
                    out.append(run == 1 && !designator.isEmpty() ? designator.substring(0, 1) : designator);
                    break;
                case 'g':
                    // the era's name in the locale
                    out.append(names.getEras()[cal.get(Calendar.ERA)]);
                    break;
                default:
                    for (int k = 0; k < run; k++) {
                        out.append(ch);
                    }
                    break;
            }
            i += run;
        }
        return out.toString();
    }

    /** A number zero-padded to {@code width} figures; a longer number is kept whole. */
    private static void pad(StringBuilder out, int value, int width) {
        String s = Integer.toString(value);
        for (int k = s.length(); k < width; k++) {
            out.append('0');
        }
        out.append(s);
    }
}
