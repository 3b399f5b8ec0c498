/*
 * Immutable error message and error id, both set once; the constructor's errMsg argument is stored
 * as message.
 */
package tw.org.fennefen.phonereg.model;

public final class ErrorRecord {
    private final String message;
    private final String errId;

    public ErrorRecord(String errMsg, String errId) {
        super();
        this.message = errMsg;
        this.errId = errId;
    }
}
