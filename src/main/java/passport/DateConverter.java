package passport;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date converter
 */
public abstract class DateConverter {


    /**
     * Convert short date (yyMMdd) to the format dd.MM.yyyy
     *
     * @param shortDate date in the format yyMMdd
     * @return String with the format dd.MM.yyyy, or null if it cannot be parsed
     */
    public static String convertShortDate(String shortDate) {
        // "yy" reads a two-digit year, which SimpleDateFormat places within 80 years before and 20
        // years after the moment this format is created, so the century depends on when the code
        // runs.
        SimpleDateFormat inFormat = new SimpleDateFormat("yyMMdd");
        Date date = parseDate(shortDate, inFormat);

        // Example: "240105" is returned as "05.01.2024".
        SimpleDateFormat outFormat = new SimpleDateFormat("dd.MM.yyyy");
        return date == null ? null : formatDate(date, outFormat);
    }


    /**
     * Format date for output
     *
     * @param date   Date
     * @param format DateFormat
     * @return String with formatted date
     */
    public static String formatDate(Date date, DateFormat format) {
        return format.format(date);
    }


    /**
     * Parse String into Date
     *
     * @param shortDate date string in the given format
     * @param format    DateFormat
     * @return Parsed Date, or null if it cannot be parsed
     */
    public static Date parseDate(String shortDate, DateFormat format) {
        // Stays null when parsing fails, so callers get null instead of a ParseException.
        Date date = null;
        try {
            date = format.parse(shortDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
}
