/*
 * Holds the three request values as strings set once and read through getters, in the order Date1,
 * Date2, EmpCode.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

/**
 * Date1/Date2 and EmpCode of a GetOperScheduleListToApp request.
 */
public class DateRange {
    private String date1;
    private String date2;
    private String empCode;

    public DateRange(String date1, String date2, String empCode) {
        this.date1 = date1;
        this.date2 = date2;
        this.empCode = empCode;
    }

    public String getDate1() {
        return date1;
    }

    public String getDate2() {
        return date2;
    }

    public String getEmpCode() {
        return empCode;
    }
}
