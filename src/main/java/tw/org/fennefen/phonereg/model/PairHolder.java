/*
 * Immutable result holder that pairs an ErrorRecord with a ksoap2 SoapObject. Both are fixed at
 * construction, and either may be null because nothing checks them.
 */
package tw.org.fennefen.phonereg.model;

import org.ksoap2.serialization.SoapObject;

public final class PairHolder {
    private final ErrorRecord error;
    private final SoapObject second;

    public PairHolder(ErrorRecord error, SoapObject second) {
        this.error = error;
        this.second = second;
    }

    public final ErrorRecord getError() {
        return error;
    }

    public final SoapObject getSecond() {
        return second;
    }
}
