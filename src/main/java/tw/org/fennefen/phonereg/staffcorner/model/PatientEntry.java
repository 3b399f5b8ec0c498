/*
 * Holds one outpatient row as four strings set once and read through getters.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

/**
 * One outpatient row of GetPatientList: SeqNo, PtName, ChartNo, VisitStatus.
 */
public class PatientEntry {
    private String seqNo;
    private String patientName;
    private String chartNo;
    private String visitStatus;

    /**
     * The parameters go seqNo, name, chartNo, visitStatus. The sequence number stays a string, so
     * any sorting by it compares text: "10" comes before "9".
     */
    public PatientEntry(String seqNo, String patientName, String chartNo, String visitStatus) {
        this.seqNo = seqNo;
        this.patientName = patientName;
        this.chartNo = chartNo;
        this.visitStatus = visitStatus;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getChartNo() {
        return chartNo;
    }

    public String getVisitStatus() {
        return visitStatus;
    }
}
