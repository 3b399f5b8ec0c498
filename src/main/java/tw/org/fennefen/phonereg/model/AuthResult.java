/*
 * Immutable outcome of a patient lookup: chart number, name and birthday as strings, and the
 * result as an int code. The chart number is read through getCharNo.
 */
package tw.org.fennefen.phonereg.model;

/**
 * Outcome of a patient lookup by ID number: result 0 matched, 1 not found, 98 no match, 99 error.
 */
public final class AuthResult {
    private final String chartNo;
    private final String ptName;
    private final int result;
    private final String birthDay;

    /**
     * Nothing is checked here: the strings may be null and result may be any int.
     */
    public AuthResult(String chartNo, String ptName, int result, String birthDay) {
        super();
        this.chartNo = chartNo;
        this.ptName = ptName;
        this.result = result;
        this.birthDay = birthDay;
    }

    public String getCharNo() {
        return chartNo;
    }

    public String getName() {
        return ptName;
    }

    public int getResultCode() {
        return result;
    }

    public String getBirthday() {
        return birthDay;
    }
}
