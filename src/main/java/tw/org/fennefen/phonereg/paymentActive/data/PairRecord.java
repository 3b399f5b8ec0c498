/*
 * Plain mutable pair of a string key and a string value.
 */
package tw.org.fennefen.phonereg.paymentActive.data;

public class PairRecord {
	public String key;
	public String value;
}
