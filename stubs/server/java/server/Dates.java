package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;

/**
 * Dates as the stand-in server keeps them (ISO "yyyy-MM-dd", "HH:mm", "yyyy-MM-dd HH:mm:ss") and
 * as the app sends and reads them ("dd-MMM-yyyy, hh:mm a", "dd MMM yyyy", "hh:mm a", ...).
 */
final class Dates {
    private static final String[] DATE_TIMES = {"d-MMM-yyyy, h:mm a", "d-MMM-yyyy, H:mm", "d-MMM-yyyy h:mm a",
        "d MMM yyyy, h:mm a", "d MMM yyyy h:mm a", "d-MMM-yyyy, h:mm:ss a", "d-MMM-yyyy h:mm:ss a", "yyyy-MM-dd H:mm:ss",
        "yyyy-MM-dd H:mm", "yyyy-MM-dd h:mm a", "d/M/yyyy H:mm", "d/M/yyyy, h:mm a", "M/d/yyyy H:mm:ss", "d-M-yyyy H:mm"};
    private static final String[] DAYS = {"yyyy-MM-dd", "d-MMM-yyyy", "d MMM yyyy", "d/M/yyyy", "d-M-yyyy", "yyyy/M/d",
        "d MMMM yyyy", "EEE, d MMM yyyy", "yyyyMMdd"};
    private static final String[] TIMES = {"h:mm a", "h:mma", "H:mm", "H:mm:ss", "h:mm:ss a", "h a", "ha"};

    private static DateTimeFormatter f(String p) {
        return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(p).toFormatter(Locale.ENGLISH);
    }

    static String now() {
        return LocalDateTime.now().withNano(0).toString().replace('T', ' ');
    }

    static String today() {
        return LocalDate.now().toString();
    }

    /** A date-time the app sent, as "yyyy-MM-dd HH:mm:ss"; a bare date gets 00:00; "" when unreadable. */
    static String dt(String in) {
        LocalDateTime t = dateTime(in);
        return t == null ? "" : t.toString().replace('T', ' ') + (t.getSecond() == 0 ? ":00" : "");
    }

    static LocalDateTime dateTime(String in) {
        if (in == null || in.isBlank()) return null;
        in = in.trim();
        for (String p : DATE_TIMES) {
            try {
                return LocalDateTime.parse(in, f(p));
            } catch (RuntimeException ignored) {
                // next pattern
            }
        }
        LocalDate d = date(in);
        return d == null ? null : d.atStartOfDay();
    }

    static LocalDate date(String in) {
        if (in == null || in.isBlank()) return null;
        in = in.trim();
        for (String p : DAYS) {
            try {
                return LocalDate.parse(in, f(p));
            } catch (RuntimeException ignored) {
                // next pattern
            }
        }
        LocalDateTime t = null;
        for (String p : DATE_TIMES) {
            try {
                t = LocalDateTime.parse(in, f(p));
                break;
            } catch (RuntimeException ignored) {
                // next pattern
            }
        }
        return t == null ? null : t.toLocalDate();
    }

    /** A date the app sent, as "yyyy-MM-dd"; "" when unreadable. */
    static String day(String in) {
        LocalDate d = date(in);
        return d == null ? "" : d.toString();
    }

    /** A time the app sent (or the time of a date-time), as "HH:mm"; "" when unreadable. */
    static String time(String in) {
        if (in == null || in.isBlank()) return "";
        for (String p : TIMES) {
            try {
                return LocalTime.parse(in.trim(), f(p)).toString();
            } catch (RuntimeException ignored) {
                // next pattern
            }
        }
        LocalDateTime t = dateTime(in);
        return t == null ? "" : t.toLocalTime().toString();
    }

    /**
     * A stored value shown the way the app's screens parse it: D "dd MMM yyyy", d "dd-MMM-yyyy",
     * T "hh:mm a", DT "dd-MMM-yyyy, hh:mm a", DsT "dd MMM yyyy (hh:mm a)", DnT "dd MMM yyyy hh:mm a",
     * DHa "dd MMM yyyy, HH:mm a".
     * Empty and unreadable values are passed through.
     */
    static String show(String v, String fmt) {
        if (v == null || v.isEmpty()) return "";
        String p = fmt.equals("D") ? "dd MMM yyyy" : fmt.equals("d") ? "dd-MMM-yyyy" : fmt.equals("T") ? "hh:mm a"
            : fmt.equals("DsT") ? "dd MMM yyyy (hh:mm a)" : fmt.equals("DnT") ? "dd MMM yyyy hh:mm a"
            : fmt.equals("DHa") ? "dd MMM yyyy, HH:mm a" : "dd-MMM-yyyy, hh:mm a";
        DateTimeFormatter out = DateTimeFormatter.ofPattern(p, Locale.ENGLISH);
        if (fmt.equals("T")) {
            String t = time(v);
            return t.isEmpty() ? v : LocalTime.parse(t).format(out);
        }
        if (fmt.equalsIgnoreCase("D")) {
            LocalDate d = date(v);
            return d == null ? v : d.format(out);
        }
        LocalDateTime t = dateTime(v);
        return t == null ? v : t.format(out);
    }
}
