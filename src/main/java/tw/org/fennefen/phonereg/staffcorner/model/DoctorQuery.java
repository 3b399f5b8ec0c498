/*
 * Collects the six values of a patient-list request. Five are strings kept as given; the visit
 * type is an enum that is turned into its code only when read.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

/**
 * Parameters of a GetPatientList (or GetReserveAdmissionToApp) request; fields not used by a list
 * are passed as "".
 */
public class DoctorQuery {
    private PatientListBase.VisitType visitType;
    private String zone;
    private String visitDate;
    private String visitSection;
    private String roomNo;
    private String drCode;

    /**
     * visitType must not be null, because getVisitType calls getCode on it; the string arguments
     * are stored without checks.
     */
    public DoctorQuery(PatientListBase.VisitType visitType, String zone, String visitDate,
                       String visitSection, String roomNo, String drCode) {
        this.visitType = visitType;
        this.zone = zone;
        this.visitDate = visitDate;
        this.visitSection = visitSection;
        this.roomNo = roomNo;
        this.drCode = drCode;
    }

    /**
     * The code sent as VisitType: "O", "I" or "E".
     */
    public String getVisitType() {
        return visitType.getCode();
    }

    public String getZone() {
        return zone;
    }

    public String getVisitDate() {
        return visitDate;
    }

    public String getVisitSection() {
        return visitSection;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public String getDrCode() {
        return drCode;
    }
}
