/*
 * Mutable holder that mirrors one local table row: all fields are public Strings that start null,
 * password and idNumber included.
 */
package tw.org.fennefen.phonereg.model;

/**
 * One row of the local REG_RECORD table.
 */
public class RegRecord {
    public String hospital;
    public String deptCode;
    public String deptName;
    public String date;
    public String doctor;
    public String doctorId;
    public String idNumber;
    public String birthday;
    public String opdTimeId;
    public String idType;
    public String patNumber;
    public String userName;
    public String regCode;
    public String notice;
    public String regNumber;
    public String roomCode;
    public String roomId;
    public String password;
}
