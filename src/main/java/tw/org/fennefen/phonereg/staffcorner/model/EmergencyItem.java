/*
 * Holds one emergency row as five strings set by the constructor and read through getters.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

/**
 * One emergency row of GetPatientList: RoomBed (case number), ChartNo (detail), PtName, Age (note)
 * and CheckInTime (registration date, as returned).
 */
public class EmergencyItem {
    private String caseNumber;
    private String patientDetail;
    private String patientName;
    private String patientNote;
    private String registrationDate;

    /**
     * Unlike AdmitEntry and HospitalizationItem, which take the patient detail first, this
     * constructor takes the case number first; all arguments are Strings, so a mix-up still
     * compiles.
     */
    public EmergencyItem(String caseNumber, String patientDetail, String patientName,
                         String patientNote, String registrationDate) {
        this.caseNumber = caseNumber;
        this.patientDetail = patientDetail;
        this.patientName = patientName;
        this.patientNote = patientNote;
        this.registrationDate = registrationDate;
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

    public String getPatientNote() {
        return patientNote;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }
}
