package tw.org.fennefen.phonereg.standin;

/** Registration part (M03_*, M04_*, M05_*, M17_*): divisions, schedules, patients, registrations, refills. Seed key "registration". */
final class RegistrationHandlers {
    private RegistrationHandlers() {
    }

    static void register() {
    }
}
