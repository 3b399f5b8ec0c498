/*
 * Holds the title, body and ticker text parsed from one incoming push message.
 */
package tw.org.fennefen.phonereg.M21.Push;

public class PushMessage {
    String title;
    String body;
    String ticker;
}
