package tw.org.fennefen.phonereg.standin;

/** Push part (M21): the push service's items and subscriptions (the pushnotice.url address + "api/..."). Seed key "push". */
final class PushHandlers {
    private PushHandlers() {
    }

    static void register() {
    }
}
