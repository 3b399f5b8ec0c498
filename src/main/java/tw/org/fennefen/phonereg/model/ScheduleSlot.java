/*
 * Mutable holder for one clinic session; every field is a public String that starts null, except
 * appointmentClinic.
 */
package tw.org.fennefen.phonereg.model;

/**
 * One clinic session of a doctor in a room on a date, as listed by the schedule queries.
 * Flags are "Y"/"N" strings; status is the NewVisitMark code; displayHtml is filled by the screen.
 */
public class ScheduleSlot {
    public String opdDate;
    public String opdTimeId;
    public String divNo;
    public String divName;
    public String doctorId;
    public String doctorCName;
    public String subDoctorId;
    public String substituteDrName;
    public String ptCount;
    public String status;
    public String overRegTime;
    public String registerFlag;
    public String roomCode;
    public String roomId;
    public String roomCName;
    public String memo;
    public String availableFlag;
    public String fullFlag;
    public String stopFlag;
    /**
     * The only non-String field; it starts false, so a slot counts as no appointment clinic until
     * it is set.
     */
    public boolean appointmentClinic;
    public String displayHtml;
    public String extraNote;
    public String extraDetail;
    public String extraInfo;
}
