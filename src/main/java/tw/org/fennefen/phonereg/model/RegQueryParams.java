/*
 * Groups the five values that identify one registration into an immutable object with one getter
 * each.
 */
package tw.org.fennefen.phonereg.model;

/**
 * Immutable key of one registration for the forecast query: zone, visit date, section, room and
 * queue number.
 */
public final class RegQueryParams {
    private final String zone;
    private final String visitDate;
    private final String visitSection;
    private final String roomNo;
    private final String viewNo;

    /**
     * All five parameters are Strings, so passing them out of order still compiles; keep the order
     * zone, visitDate, visitSection, roomNo, viewNo.
     */
    public RegQueryParams(String zone, String visitDate, String visitSection, String roomNo, String viewNo) {
        super();
        this.zone = zone;
        this.visitDate = visitDate;
        this.visitSection = visitSection;
        this.roomNo = roomNo;
        this.viewNo = viewNo;
    }

    public String getZone() {
        return zone;
    }

    public String getVisitDate() {
        return visitDate;
    }

    public String getVisitSection() {
        return visitSection;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public String getViewNo() {
        return viewNo;
    }
}
