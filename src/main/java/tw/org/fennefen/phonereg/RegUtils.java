/*
 * Static helpers shared by the registration screens. Some are resource lookups that pair parallel
 * string arrays by index: time slots, error codes and weekday names. Others parse and format dates
 * around the "yyyyMMddHHmmss" and "yyyyMMdd" text forms, check input, or check the network.
 * PickerDialogs opens date or date-time pickers seeded from such strings. MaskingTransformation
 * hides chosen characters of a displayed value according to a numeric mode while keeping its
 * length. Lookups without a match fall back to an empty string or the first array entry instead of
 * throwing.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import simonvt.net.holopicker.PickerDialog;
import simonvt.net.holopicker.OnPickListener;

public class RegUtils {

    // Character used for masking user input
    public static char maskChar = '*';
    /**
     * maskChar is used by masking modes 2 to 4 and altMaskChar by mode 0. Both are public, static
     * and non-final, so reassigning one changes every MaskingTransformation at once.
     */
    public static char altMaskChar = 'Ｏ';
    /**********************************************************************************************/
    // Setup Hospital IDType Spinner
    public static int setupIdTypeSpinner(Spinner idTypeSpinner, Context context) {
        // Never changed below, so callers always receive 2 whatever the spinner shows.
        int idTypeNum = 2;      // default idTypeNum
        Resources resources = context.getResources();
        // Initialize idTypes String array to fill in spinner values
        String[] idTypes = resources.getStringArray(R.array.idTypes);
        ArrayAdapter<String> idTypeAdapter = new ArrayAdapter<>(
                context, R.layout.spinner_style, idTypes);
        idTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        idTypeSpinner.setPrompt(context.getString(R.string.id_type));
        idTypeSpinner.setAdapter(idTypeAdapter);
        idTypeSpinner.setSelected(false);
        // Preselects the second entry (position 1) without animation. No selection listener is
        // attached here.
        idTypeSpinner.setSelection(1, false);

        return idTypeNum;
    }

    /**********************************************************************************************/
    public static long daysBetween(String startDate, String endDate) {
        Date start = parseDate(startDate, "yyyyMMddHHmmss");
        Date end = parseDate(endDate, "yyyyMMddHHmmss");
        // A date that does not parse counts no days.
        if (start == null || end == null) return 0;
        // Get days between two dates
        long different = end.getTime() - start.getTime();
        // toDays truncates toward zero. A 36-hour gap gives 1, a 23-hour gap gives 0, and an end
        // 36 hours before the start gives -1.
        long diffHours = TimeUnit.MILLISECONDS.toDays(different);
        Log.d("checkDaysBetweenDates", String.valueOf(diffHours));
        return diffHours;
    }

    /**********************************************************************************************/
    public static String currentTimestamp() {
        // Same pattern that daysBetween and parseDate read, in the device's default time zone, so
        // the result can be passed straight to them.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String timestamp = simpleDateFormat.format(new Date());
        return timestamp;
    }

    /**********************************************************************************************/
    public static String lookupNoonTime(Context context, String optTimeID) {
        Resources resources = context.getResources();
        String[] optTimeIDs = resources.getStringArray(R.array.optTimeIDs);
        String[] noonTimeStartValues = resources.getStringArray(R.array.noon_time_start);
        String noonTimeStart = "";

        for (int k=0; k< optTimeIDs.length;k++) {
            if (optTimeID.equals(optTimeIDs[k])) {
                noonTimeStart = noonTimeStartValues[k];
            }
        }

        return noonTimeStart;
    }

    /**********************************************************************************************/
    public static String translateErrorMessage(Context context, String errCode, String resp) {
        // For "ErrUser" the caller's resp is returned as is. Any other code is replaced by the
        // errMsg entry at that code's index in errCodes, and an unknown code falls back to index
        // 0. errCode must be non-null outside the "ErrUser" case.
        if (!"ErrUser".equals(errCode)) {

            // From responseString to translate errCodes and display as better readable errMsg
            Resources resources = context.getResources();
            String[] errCodeList = resources.getStringArray(R.array.errCodes);
            String[] errMsgList = resources.getStringArray(R.array.errMsg);
            int i = 0;

            for (int k = 0; k < errCodeList.length; k++) {
                if (errCode.equals(errCodeList[k])) {
                    i = k;
                }
            }

            resp = errMsgList[i];
        }

        return resp;
    }

    /**********************************************************************************************/
    public static String formatDateWithWeekday(Context context, String inputDate, String outputFormat_str, int weekdayType) {
        String formattedDate;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date theDate = new Date();

        // Parse the input date, keeping the current date on failure
        try {
            theDate = simpleDateFormat.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Resources resources = context.getResources();
        // Default for unknown types. It is also read when weekdayType is 99, though that entry is
        // then discarded.
        String[] weekdayStringArray = resources.getStringArray(R.array.weekday_type1);
        switch (weekdayType) {
            case 1:
                weekdayStringArray = resources.getStringArray(R.array.weekday_type1);
                break;
            case 2:
                weekdayStringArray = resources.getStringArray(R.array.weekday_type2);
                break;
            case 3:
                weekdayStringArray = resources.getStringArray(R.array.weekday_type3);
                break;
            case 4:
                weekdayStringArray = resources.getStringArray(R.array.weekday_type4);
                break;
            case 5:
                weekdayStringArray = resources.getStringArray(R.array.weekday_type5);
                break;
        }

        simpleDateFormat = new SimpleDateFormat(outputFormat_str);
        // getDay() returns 0 for Sunday through 6 for Saturday, so every weekday array needs seven
        // entries starting with Sunday.
        String dayOfWeek = weekdayStringArray[theDate.getDay()];
        if (weekdayType == 99) {
            formattedDate = simpleDateFormat.format(theDate);
        } else {
            formattedDate = simpleDateFormat.format(theDate) + " " + dayOfWeek;
        }

        return formattedDate;
    }
    /**
     * Same as formatDateWithWeekday except the caller supplies the input pattern. A dateStr that
     * fails to parse shows the current date instead.
     */
    public static String reformatDateWithWeekday(Context context, String dateStr, String input_fmt, String output_fmt, int weekdayType) {
        String formattedDate;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(input_fmt);
        //Create new object without parameters for current date
        Date theDate = new Date();

        // Parse the input date, keeping the current date on failure
        try {
            theDate = simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Resources resources = context.getResources();
        String[] weekdayStringArray = resources.getStringArray(R.array.weekday_type1);
        switch (weekdayType) {
            case 1:
                weekdayStringArray = resources.getStringArray(R.array.weekday_type1);
                break;
            case 2:
                weekdayStringArray = resources.getStringArray(R.array.weekday_type2);
                break;
            case 3:
                weekdayStringArray = resources.getStringArray(R.array.weekday_type3);
                break;
            case 4:
                weekdayStringArray = resources.getStringArray(R.array.weekday_type4);
                break;
            case 5:
                weekdayStringArray = resources.getStringArray(R.array.weekday_type5);
                break;
        }

        simpleDateFormat = new SimpleDateFormat(output_fmt);
        String dayOfWeek = weekdayStringArray[theDate.getDay()];
        if (weekdayType == 99) {
            formattedDate = simpleDateFormat.format(theDate);
        } else {
            formattedDate = simpleDateFormat.format(theDate) + " " + dayOfWeek;
        }

        return formattedDate;
    }

    /**********************************************************************************************/
    // Parse a date string
    public static Date parseDate(String dateText, String inputPattern) {
        // Unlike the two formatters above, a failed parse yields null rather than the current
        // date. daysBetween tests for that null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(inputPattern);
        Date theDate = new Date();

        // Returns null if the string cannot be parsed
        try {
            theDate = simpleDateFormat.parse(dateText);
        } catch (ParseException e) {
            e.printStackTrace();
            theDate = null;
        }
        return theDate;
    }

    /**********************************************************************************************/
    public static void showErrorDialog(Context context, String errCode, String resp, AlertDialog.Builder alertDialogBuilder) {
        // From responseString to translate errCodes and display as better readable errMsg
        Resources resources = context.getResources();
        // Same index lookup as translateErrorMessage, but the message goes into the caller's
        // builder and is shown at once. "ErrUser" gets a fixed string resource instead, and an
        // unknown code shows the first errMsg entry.
        String[] errCodeList = resources.getStringArray(R.array.errCodes);
        String[] errMsgList = resources.getStringArray(R.array.errMsg);

        if ("ErrUser".equals(errCode)) {
            alertDialogBuilder.setMessage(R.string.id_or_birthday);
        } else {
            int i = 0;
            for (int k = 0; k < errCodeList.length; k++) {
                if (errCode.equals(errCodeList[k])) {
                    i = k;
                }
            }
            alertDialogBuilder.setMessage(errMsgList[i]);
        }
        // OK with a null listener only dismisses the dialog.
        alertDialogBuilder.setNegativeButton(android.R.string.ok, null);
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**********************************************************************************************/
    // Check if network connection available
    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as unavailable. Otherwise the network
        // must be both connected and available.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null &&
                activeNetworkInfo.isConnected() &&
                activeNetworkInfo.isAvailable();
    }

    /**********************************************************************************************/

    public static boolean isDigitsOnly(String str) {
        // matches() tests the whole string and * allows zero digits, so "" counts as digits only
        // and "12a" does not.
        Pattern p = Pattern.compile("[0-9]*");
        return p.matcher(str).matches();
    }

    /**********************************************************************************************/
    public static boolean isBetween(Date date, Date startDate, Date endDate) {
        //Check if date is between startDate and endDate

        if (startDate.compareTo(date) * date.compareTo(endDate) >= 0) {
            // The product of the two comparisons is non-negative when date lies between the bounds
            // or equals one, whichever bound is earlier. With start 10, date 5 and end 1, both
            // signs are positive, giving true. With date 12, the signs are negative and positive,
            // giving false.
            return true;
        } else {
            return false;
        }
    }

    /**********************************************************************************************/
    public static String lookupOptTimeName(Context context, String optTimeID) {
        // Same parallel-array lookup as lookupNoonTime, against optTimeNames: the last match wins
        // and no match returns "".
        Resources resources = context.getResources();
        String[] optTimeIDs = resources.getStringArray(R.array.optTimeIDs);
        String[] optTimeNames = resources.getStringArray(R.array.optTimeNames);
        String optTimeName = "";

        for (int k=0; k< optTimeIDs.length;k++) {
            if (optTimeID.equals(optTimeIDs[k])) {
                optTimeName = optTimeNames[k];
            }
        }

        return optTimeName;
    }

    /**********************************************************************************************/
    public static String stripNonDigits(String originalString) {
        // Removes every character other than ASCII 0 to 9, e.g. "A1-2 3b" becomes "123".
        Pattern p = Pattern.compile("[^0-9]");
        return p.matcher(originalString).replaceAll("").trim();
    }

    /**********************************************************************************************/
    public static boolean isInteger(String str) {
        // null, "", decimals and values outside int range such as "3000000000" all give false. A
        // leading sign is accepted.
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /**********************************************************************************************/
    public static boolean isDouble(String str) {
        // Double.parseDouble also accepts forms such as "1e3", "NaN" or surrounding spaces, so
        // true does not mean digits only.
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }


    /**********************************************************************************************/

    /**
     * Displays a DatePicker/DateTimePicker Dialog
     */
    public static class PickerDialogs {

        /**
         * Starts at dateStr only when it is exactly eight characters that parse as an int, read as
         * yyyyMMdd. Otherwise it starts forty years before the current year on the default month
         * and day. The listener is attached after show().
         */
        public static void showDatePicker(Activity activity, String dateStr, OnPickListener handler) {
            // Auto setup default values
            int startYear = Calendar.getInstance().get(Calendar.YEAR) - 40;
            // With the 0-based months noted below, 6 is the seventh month.
            int startMonth = 6;
            int startDay = 15;

            if (dateStr != null && !dateStr.equals("") && dateStr.length() == 8 && RegUtils.isInteger(dateStr)) {
                startYear = Integer.valueOf(dateStr.substring(0, 4));
                startMonth = Integer.valueOf(dateStr.substring(4, 6)) - 1;    // month value is 0 based
                startDay = Integer.valueOf(dateStr.substring(6, 8));
            }
            PickerDialog datePickerDialog = PickerDialog.newDatePicker(startYear, startMonth, startDay);

            datePickerDialog.show(activity.getFragmentManager(), "dialog");
            datePickerDialog.setOnPickListener(handler);
        }

        /**
         * Accepts "yyyyMMddHHmm". Twelve digits exceed int range, which is why isDouble rather
         * than isInteger gates the parsing here. The confirm and cancel labels come from string
         * resources.
         */
        public static void showDateTimePicker(Activity activity, String dateStr, OnPickListener handler) {
            // Auto setup default values
            int startYear = Calendar.getInstance().get(Calendar.YEAR) - 40;
            int startMonth = 6;
            int startDay = 15;
            int startHour = 0;
            int StartMin = 0;

            if (dateStr != null && !dateStr.equals("") && dateStr.length() == 12 && RegUtils.isDouble(dateStr)) {
                startYear = Integer.valueOf(dateStr.substring(0, 4));
                startMonth = Integer.valueOf(dateStr.substring(4, 6)) - 1;    // month value is 0 based
                startDay = Integer.valueOf(dateStr.substring(6, 8));
                startHour = Integer.valueOf(dateStr.substring(8, 10));
                StartMin = Integer.valueOf(dateStr.substring(10, 12));
            }
            PickerDialog datePickerDialog = PickerDialog.newDateTimePicker(
                    activity.getString(R.string.sure),
                    activity.getString(R.string.cancel),
                    startYear, startMonth, startDay, startHour, StartMin);

            datePickerDialog.show(activity.getFragmentManager(), "dialog");
            datePickerDialog.setOnPickListener(handler);
        }
    }

    /**********************************************************************************************/
    // Masking transformation for displayed text
    public static class MaskingTransformation extends PasswordTransformationMethod {
        private int mode = 0;

        /**
         * mode selects the rule in MaskedText.charAt: 0, 2, 3 and 4 mask characters, and any other
         * value shows the text unchanged.
         */
        public MaskingTransformation(int mode) {
            super();
            this.mode = mode;
        }

        @Override
        public CharSequence getTransformation(final CharSequence source, final View view) {
            // Keeps a reference to source and masks per character as the view reads it, so the
            // shown length always equals the source length.
            return new MaskedText(source);
        }

        /**
         * CharSequence for substitution
         */
        private class MaskedText implements CharSequence {

            private CharSequence text;

            MaskedText(CharSequence text) {
                this.text = text;
            }

            // int index is zero based
            @Override
            public char charAt(final int index) {
                // Mode 0 keeps the first and last character, so "ABCDE" shows A, three
                // altMaskChar, then E. Mode 2 masks indices 4 to 6: "ABCDEFGHIJ" shows
                // "ABCD***HIJ". Mode 3 masks indices 5, 6, 8 and 9: "ABCDE**H**". Mode 4 keeps
                // only the last four: "ABCDEFGH" shows "****EFGH".
                switch (mode) {
                    case 0:
                        if (index == 0 || index == text.length() - 1) {
                            return text.charAt(index);
                        } else {
                            return altMaskChar;
                        }
                    case 2:
                        switch (index) {
                            case 4:
                            case 5:
                            case 6:
                                return maskChar;
                            default:
                                return text.charAt(index);
                        }
                    case 3:
                        switch (index) {
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                                return maskChar;
                            default:
                                return text.charAt(index);
                        }
                    case 4:
                        if (index == text.length() - 1 || index == text.length() - 2 || index == text.length() - 3 || index == text.length() - 4) {
                            return text.charAt(index);
                        } else {
                            return maskChar;
                        }
                    default:
                        return text.charAt(index);
                }
            }

            @Override
            public CharSequence subSequence(final int start, final int end) {
                // Returns the unmasked characters, so anything reading through subSequence sees
                // the real text.
                return text.subSequence(start, end); // Return original
            }

            @Override
            public int length() {
                return text.length();
            }
        }

    }
}
