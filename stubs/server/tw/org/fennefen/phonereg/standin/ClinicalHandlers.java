package tw.org.fennefen.phonereg.standin;

/** Clinical part: call status, health information, reports, medicine search, news, rooms, measurements. Seed key "clinical". */
final class ClinicalHandlers {
    private ClinicalHandlers() {
    }

    static void register() {
    }
}
