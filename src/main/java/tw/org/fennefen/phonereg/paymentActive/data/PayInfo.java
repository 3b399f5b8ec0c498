/*
 * Serializable holder for one fee item of a visit: public String fields, plus a selected flag that
 * starts false.
 */
package tw.org.fennefen.phonereg.paymentActive.data;

import java.io.Serializable;

public class PayInfo implements Serializable {
	public String clinicNo ;
	public String opdDate ;
	public String opdTimeName ;
	public String deptName ;
	public String doctorName ;
	public String amount ;
	public String chartNo ;
	public String patientName ;
	public String idNumber ;
	public String birthday ;
	public String abnormalFlag ;// "Y" = locked, not payable here
	public String receiveMedicineNo ;
	public String feesDate ;
	public String feeeDate ;
	public String errorMessage ;// why the fee is locked
	public String transNo ;
	public String transTime ;
	public boolean selected ;
}
