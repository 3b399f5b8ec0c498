/*
 * Immutable pair of a drug name and a drug number, both set once in the constructor; no getters
 * expose them.
 */
package tw.org.fennefen.phonereg.model;

public final class DrugRecord {
    private final String drugName;
    private final String drugNo;

    public DrugRecord(String drugName, String drugNo) {
        super();
        this.drugName = drugName;
        this.drugNo = drugNo;
    }

}
