/*
 * Plain holder of a token, a request id and a phone string.
 */
package tw.org.fennefen.phonereg.paymentActive.data;

public class RequestRecord {
    public String token;
    public String requestId ;
    public String phone ;
}
