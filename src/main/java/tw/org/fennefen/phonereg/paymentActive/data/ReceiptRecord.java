/*
 * Receipt number, date, amount and bank code, with flag starting at "0".
 */
package tw.org.fennefen.phonereg.paymentActive.data;

public class ReceiptRecord {
	public String receiptNo ;
	public String payDate ;
	public String amount ;
	public String bankCode ;
	public String flag = "0";
}
