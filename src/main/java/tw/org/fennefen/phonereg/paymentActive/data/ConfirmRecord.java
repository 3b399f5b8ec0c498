/*
 * Plain string holder for a confirmation's id, status, amount and message.
 */
package tw.org.fennefen.phonereg.paymentActive.data;

public class ConfirmRecord {
	public String confirmId ;
	public String status ;
	public String amount ;
	public String message;
}
