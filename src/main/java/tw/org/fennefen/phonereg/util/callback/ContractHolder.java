/*
 * Holds an empty marker interface with no methods.
 */
package tw.org.fennefen.phonereg.util.callback;

public class ContractHolder {
    public interface Contract {}

}
