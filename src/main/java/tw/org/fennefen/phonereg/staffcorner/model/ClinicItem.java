/*
 * Holds one clinic session as three strings that are only read after construction.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

/**
 * One clinic session of GetVisitScheduleDtByDrNo: the raw VisitSction code and VisitDate, which go
 * back into GetPatientList, and the text shown in the date spinner.
 */
public class ClinicItem {
    private String code;
    private String date;
    private String label;

    /**
     * code and date are kept apart from label, so changing the shown text never changes what is
     * sent back.
     */
    public ClinicItem(String code, String date, String label) {
        this.code = code;
        this.date = date;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }
}
