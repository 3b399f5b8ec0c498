/*
 * Holds the two login values as strings set once and read through getters.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

/**
 * The ID number and staff password typed at the staff login.
 */
public class Credentials {
    private String idNo;
    private String empPassword;

    public Credentials(String idNo, String empPassword) {
        this.idNo = idNo;
        this.empPassword = empPassword;
    }

    public String getIdNo() {
        return idNo;
    }

    public String getEmpPassword() {
        return empPassword;
    }
}
