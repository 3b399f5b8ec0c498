package tw.org.fennefen.phonereg;

/**
 * Supplies the shared ProgressHelper. Each call to create() builds a new one, so there is only one
 * instance as long as the holder calls it once.
 */
final class InstanceFactory extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final InstanceFactory INSTANCE
            = new InstanceFactory();

    @Override
    public Object invoke() {
        return create();
    }

    public final ProgressHelper create() {
        return new ProgressHelper(null);
    }

    InstanceFactory() {
        super(0);
    }
}
