package tw.org.fennefen.phonereg.standin;

/** Staff corner part (staffcorner): login, clinics, inpatients, operations, reports, infectious-disease notifications. Seed key "staff". */
final class StaffHandlers {
    private StaffHandlers() {
    }

    static void register() {
    }
}
