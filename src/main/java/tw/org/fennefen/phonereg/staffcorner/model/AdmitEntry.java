/*
 * Holds one inpatient row as five strings set by the constructor and read through getters. No
 * setter exists, so the values cannot change after construction, although the fields are not
 * final.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

/**
 * One inpatient row of GetPatientList: ChartNo (detail), PtName, RoomBed (case number), AdmitTime
 * (already formatted) and IcdName (description).
 */
public class AdmitEntry {
    private String patientDetail;
    private String patientName;
    private String caseNumber;
    private String admitTime;
    private String description;

    /**
     * All five parameters are Strings, in the order detail, name, case number, admit time,
     * description; swapped values compile and then show up in the wrong getter.
     */
    public AdmitEntry(String patientDetail, String patientName, String caseNumber,
                      String admitTime, String description) {
        this.patientDetail = patientDetail;
        this.patientName = patientName;
        this.caseNumber = caseNumber;
        this.admitTime = admitTime;
        this.description = description;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientDetail() {
        return patientDetail;
    }

    public String getAdmitTime() {
        return admitTime;
    }

    public String getDescription() {
        return description;
    }
}
