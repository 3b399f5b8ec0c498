/*
 * Receives a single int value chosen by the user.
 */
package tw.org.fennefen.phonereg.util.callback;

public interface IntCallback {
    void onSelected(int value);
}
