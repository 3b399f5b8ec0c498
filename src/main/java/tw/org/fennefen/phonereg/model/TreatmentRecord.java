/*
 * Immutable record of one treatment entry: type, title, time, content, order number and status.
 * All six are strings fixed in the constructor in that argument order. No accessors are declared,
 * so the values stay inside the object.
 */
package tw.org.fennefen.phonereg.model;

public final class TreatmentRecord {
    private final String treatmentType;
    private final String treatmentTitle;
    private final String treatmentTime;
    private final String treatmentContent;
    private final String orderNo;
    private final String status;

    public TreatmentRecord(String treatmentType, String treatmentTitle, String treatmentTime, String treatmentContent, String orderno, String status) {
        super();
        this.treatmentType = treatmentType;
        this.treatmentTitle = treatmentTitle;
        this.treatmentTime = treatmentTime;
        this.treatmentContent = treatmentContent;
        // The orderno parameter is stored in orderNo.
        this.orderNo = orderno;
        this.status = status;
    }
}
