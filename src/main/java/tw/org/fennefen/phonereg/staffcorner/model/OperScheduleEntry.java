/*
 * Holds one operation-schedule row as nine strings set once by the constructor, each read through
 * its own getter.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

/**
 * One row of GetOperScheduleListToApp: ChartNo (detail), PtName, Sex (note), OperNo, OperDate,
 * OperRoom, TimeFollow (operation time), OperDr and OperName, all as returned.
 */
public class OperScheduleEntry {
    private String patientDetail;
    private String patientName;
    private String patientNote;
    private String operationNumber;
    private String operationDate;
    private String roomNumber;
    private String operationTime;
    private String doctor;
    private String operationName;

    /**
     * Nine String parameters in a row make order errors easy to miss. The order is detail, name,
     * note, operation number, date, room, time, doctor, operation name. The getters below list
     * time before room, so the two orders differ there.
     */
    public OperScheduleEntry(String patientDetail, String patientName, String patientNote,
                             String operationNumber, String operationDate, String roomNumber,
                             String operationTime, String doctor, String operationName) {
        this.patientDetail = patientDetail;
        this.patientName = patientName;
        this.patientNote = patientNote;
        this.operationNumber = operationNumber;
        this.operationDate = operationDate;
        this.roomNumber = roomNumber;
        this.operationTime = operationTime;
        this.doctor = doctor;
        this.operationName = operationName;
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

    public String getOperationNumber() {
        return operationNumber;
    }

    public String getOperationDate() {
        return operationDate;
    }

    public String getOperationTime() {
        return operationTime;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public String getDoctor() {
        return doctor;
    }

    public String getOperationName() {
        return operationName;
    }
}
