/*
 * Payment date, amount and account number; being Serializable, HexSerializer.serialize accepts it.
 */
package tw.org.fennefen.phonereg.paymentActive.data;

import java.io.Serializable;

public class PaymentRecord implements Serializable {
	public String payDate ;
	public String amount ;
	public String accountNo ;
}
