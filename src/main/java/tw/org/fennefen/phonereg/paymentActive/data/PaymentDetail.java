/*
 * Plain holder of one payment's date, number, amount, bank code and memo.
 */
package tw.org.fennefen.phonereg.paymentActive.data;

public class PaymentDetail {

	public String payDate ;
	public String payNo ;
	public String amount ;
	public String bankCode ;
	public String memo;
}
