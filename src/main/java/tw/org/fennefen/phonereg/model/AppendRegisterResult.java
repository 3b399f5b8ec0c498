/*
 * Mutable holder for a registration reply: every field is a public String, isSuccess included,
 * that stays null until assigned.
 */
package tw.org.fennefen.phonereg.model;

/**
 * Reply of a registration: regNumber is the queue number, regCode the visit number used to cancel.
 */
public class AppendRegisterResult {
    public String roomCode;
    public String regNumber;
    public String regCode;
    public String reserved;
    public String status;
    public String isSuccess;
    public String errorMessage;
    public String estimateTime;
    public String roomLocation;
    public String notices;
    public String patientName;
}
