/*
 * Reformats timestamp or eight-digit compact date strings, and compares a date with a birthday by
 * their digits.
 */
package tw.org.fennefen.phonereg.util.callback;

import java.text.SimpleDateFormat;

import tw.org.fennefen.phonereg.RegUtils;

public class DateUtils {

    /**
     * Parses only the first 19 characters, dropping any fraction or zone. On any failure,
     * including input shorter than 19, it prints the trace and returns an empty string.
     */
    public static String convertDate(String date, String toFormat) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat formatter = new SimpleDateFormat(toFormat);
        String output = "";
        try {
            output = formatter.format(inputFormat.parse(date.substring(0, 19)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    public static String formatDate(String date) {
        return convertDate(date, "yyyy/MM/dd");
    }

    public static String formatCompactDate(String date) {
        return date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
    }

    /**
     * The date is cut to 10 characters and stripped only when it is longer than 10, and an empty
     * date never matches.
     */
    public static boolean matchesDate(String date, String birthday) {

        birthday = RegUtils.stripNonDigits(birthday);
        if (date.length() > 10) {
            date = date.substring(0, 10);
            date = RegUtils.stripNonDigits(date);
        }
        return !"".equals(date) && birthday.equals(date);
    }


}
