/*
 * Mutable holder for one registration row. Every field is a public String that starts null, and
 * flags such as canCancel stay strings, so callers compare text rather than booleans.
 */
package tw.org.fennefen.phonereg.model;

/**
 * One registration of a patient from today on; estimatedTime is filled in later by the screen.
 */
public class OutPatient {
    public String visitStatus;
    public String hospital;
    public String deptCode;
    public String divName;
    public String opdDate;
    public String opdTimeId;
    public String roomName;
    public String roomCode;
    public String roomId;
    public String doctorId;
    public String doctorName;
    public String regNumber;
    public String regCode;
    public String chartNo;
    public String memo;
    public String calledNumber;
    public String roomLocation;
    public String accountNo;
    public String estimatedTime;
    public String canCancel;
}
