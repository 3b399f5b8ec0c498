/*
 * Mutable holder for one receipt. The visit, patient and transaction fields are public Strings,
 * and the payment records are an array that starts null.
 */
package tw.org.fennefen.phonereg.paymentActive.data;

public class ReceiptDetail {
	public String opdDate ;
	public String opdTimeName ;
	public String deptName ;
	public String doctorName ;
	public PaymentRecord[] accounts ;
	public String payAmt ;
	public String idNum ;
	public String idNumHidden ;
	public String chartNo ;
	public String patientName ;
	public String insuranceInfo ;
	public String patientClass ;
	public String clinicNo ;
	public String receiptNo ;
	public String birthday ;
	public String sex ;
	public String transNo ;
	public String transTime ;
}
