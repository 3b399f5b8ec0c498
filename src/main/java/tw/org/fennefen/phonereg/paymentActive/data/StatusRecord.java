/*
 * Holds a single status code string, which starts as "0".
 */
package tw.org.fennefen.phonereg.paymentActive.data;

public class StatusRecord {
	public String code = "0";
}
