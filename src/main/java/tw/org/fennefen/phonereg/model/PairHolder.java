package tw.org.fennefen.phonereg.model;

import org.b.a.j;

/**
 * Immutable holder; the constructor accepts null for either value, and the getters return it
 * unchanged.
 */
public final class PairHolder {
    private final ErrorRecord error;
    private final j second;

    public PairHolder(ErrorRecord error, j second) {
        this.error = error;
        this.second = second;
    }

    public final ErrorRecord getError() {
        return error;
    }

    public final j getSecond() {
        return second;
    }
}
