package tw.org.fennefen.phonereg.standin;

/** Payment part (paymentActive): fees, banks, payments, family members, phone certification (payment.example, JSON). Seed key "payment". */
final class PaymentHandlers {
    private PaymentHandlers() {
    }

    static void register() {
    }
}
