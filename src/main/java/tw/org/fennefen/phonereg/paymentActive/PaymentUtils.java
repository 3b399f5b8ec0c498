/*
 * Static helpers for payment screens. They turn error codes into messages or dialogs, check
 * connectivity and validate a mobile number. They also convert between western and ROC years and
 * format a date with a weekday name. The string arrays are read from the app resources on every
 * call.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.org.fennefen.phonereg.R;

public class PaymentUtils {

    /**
     * For the ErrUser code, returns errUser as given. Otherwise it finds errCode's index in
     * errCodes and returns errMsg at that index. An unknown code falls back to index 0, and a code
     * listed twice uses its last match.
     */
    public static String getErrorMessage(Context context, String errCode, String errUser) {
        String ErrorMessage = errUser;
        if (errCode != "ErrUser") {
            int count = 0;
            String[] errList = context.getResources().getStringArray(R.array.errCodes);
            String[] errMsg = context.getResources().getStringArray(R.array.errMsg);
            for (int i = 0; i < errList.length; i++) {
                if (errCode.equals(errList[i])){
                    count = i;
                }
            }
            ErrorMessage = errMsg[count];
        }

        return ErrorMessage;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network the result is false, not an error.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected() && activeNetwork.isAvailable();
        return isConnected;
    }

    public static boolean matchesPattern(String url) {
        // matches() needs the whole string to fit: "09" and then exactly eight digits, so
        // "0912345678" passes and an eleven-digit number fails.
        String pattern="09[0-9]{8}";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(url);
        return m.matches();
    }

    /**
     * Reads the year from the first four of at least eight yyyyMMdd characters and drops anything
     * past eight. The year minus 1911 is padded to three digits, so 1999 becomes "088".
     */
    public static String toRocDate(String wDate) {
        String chYear = wDate.substring(0, 4);
        String DateTail = wDate.substring(4, 8);
        int chnY = Integer.valueOf(chYear) - 1911;
        DecimalFormat ft = new DecimalFormat("000");
        String rocDate = ft.format(chnY) + DateTail;

        return rocDate;
    }

    public static String toWesternDate(String rocDate) {
        String westernDate = rocDate;
        // Only a seven-character string is converted, adding 1911 to its first three digits ("088"
        // gives 1999). Any other length comes back unchanged.
        if (rocDate.length() == 7) {
            System.out.println(rocDate.substring(0, 3));
            System.out.println(rocDate.substring(3, 7));
            int wesY = Integer.valueOf(rocDate.substring(0, 3)) + 1911;
            westernDate = Integer.toString(wesY) + rocDate.substring(3, 7);
        }
        return westernDate;
    }

    public static String formatDateWithWeekday(Context context, String strDate, String format, int weekTypeId) {


        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date R_time = new Date();
        try {
            // On a parse failure the current time is kept, so the result shows today instead of
            // throwing.
            R_time = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String[] weekName = context.getResources().getStringArray(R.array.PaymentWeekdayType1);

        // Ids 1 to 5 pick a weekday array; any other id, 99 included, keeps the type 1 array.
        switch (weekTypeId) {
            case 1:
                weekName = context.getResources().getStringArray(R.array.PaymentWeekdayType1);
                break;
            case 2:
                weekName = context.getResources().getStringArray(R.array.PaymentWeekdayType2);
                break;
            case 3:
                weekName = context.getResources().getStringArray(R.array.PaymentWeekdayType3);
                break;
            case 4:
                weekName = context.getResources().getStringArray(R.array.PaymentWeekdayType4);
                break;
            case 5:
                weekName = context.getResources().getStringArray(R.array.PaymentWeekdayType5);
            default:
                break;
        }

        SimpleDateFormat formatWithWeekdaySDF = new SimpleDateFormat(format);

        // getDay counts Sunday as 0 through Saturday as 6, so each weekday array needs seven
        // entries starting with Sunday.
        int weekid = R_time.getDay();
        String week_result = weekName[weekid];

        // Id 99 returns the formatted date alone; every other id appends a space and the weekday
        // name.
        if (weekTypeId == 99) {
            return formatWithWeekdaySDF.format(R_time);
        } else {
            return formatWithWeekdaySDF.format(R_time) + " " + week_result;
        }
    }

    /**
     * Shows errUser for the ErrUser code. Otherwise it shows the PaymentErrMsg entry at errCode's
     * index in PaymentErrCodes, with index 0 for an unknown code. The dialog's OK button only
     * dismisses it.
     */
    public static void showPaymentError(Context context, String errCode, AlertDialog.Builder alert, String errUser) {
        String[] errList = context.getResources().getStringArray(R.array.PaymentErrCodes);
        String[] errTitle = context.getResources().getStringArray(R.array.PaymentErrTitle);
        String[] errMsg = context.getResources().getStringArray(R.array.PaymentErrMsg);

        int count = 0;


        if (errCode == "ErrUser") {
            alert.setMessage(errUser);
        } else {
            for (int i = 0; i < errList.length; i++) {
                if (errCode.equals(errList[i])){
                    count = i;
                }
            }
            alert.setMessage(errMsg[count]);
        }
        alert.setNegativeButton(android.R.string.ok, null);
        alert.create();
        alert.show();
    }

    /**
     * Same lookup and dialog as showPaymentError, taking errUser and the builder in a different
     * order.
     */
    public static void showPaymentErrorDialog(Context context, String errCode, String errUser, AlertDialog.Builder alert) {
        String[] errList = context.getResources().getStringArray(R.array.PaymentErrCodes);
        String[] errMsg = context.getResources().getStringArray(R.array.PaymentErrMsg);
        int count = 0;

        if (errCode == "ErrUser") {
            alert.setMessage(errUser);
        } else {
            for (int i = 0; i < errList.length; i++) {
                if (errCode.equals(errList[i])) {
                    count = i;
                }
            }
            alert.setMessage(errMsg[count]);
        }
        alert.setNegativeButton(android.R.string.ok, null);
        alert.create();
        alert.show();
    }
}
