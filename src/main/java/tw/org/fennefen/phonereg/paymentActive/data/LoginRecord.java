/*
 * Plain holder pairing a user id with a password, both strings.
 */
package tw.org.fennefen.phonereg.paymentActive.data;

public class LoginRecord {
	public String userId ;
	public String password ;
}
