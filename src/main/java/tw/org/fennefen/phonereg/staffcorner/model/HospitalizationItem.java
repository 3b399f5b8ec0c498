/*
 * Holds one pre-admission row as five strings set by the constructor and only read afterwards.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

/**
 * One row of GetReserveAdmissionToApp: ChartNo (detail), PtName, PreAdmDate (admit time),
 * VisitZone (hospital area) and PreAdmCauseDesc (description), all as returned.
 */
public class HospitalizationItem {
    private String patientDetail;
    private String patientName;
    private String admitTime;
    private String hospitalArea;
    private String description;

    /**
     * The parameters go detail, name, admit time, hospital area, description; all are Strings, so
     * swapped values compile and then show up in the wrong getter.
     */
    public HospitalizationItem(String patientDetail, String patientName, String admitTime,
                               String hospitalArea, String description) {
        this.patientDetail = patientDetail;
        this.patientName = patientName;
        this.admitTime = admitTime;
        this.hospitalArea = hospitalArea;
        this.description = description;
    }

    public String getHospitalArea() {
        return hospitalArea;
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
