package tw.org.fennefen.phonereg;

/**
 * Supplies the shared ProgressHelper. Each call to a() builds a new one, so there is only one
 * instance as long as the holder calls it once.
 */
final class InstanceFactory extends b.b.b.h implements b.b.a.a_2 {
    public static final InstanceFactory INSTANCE
            = new InstanceFactory();

    @Override
    public Object a() {
        return create();
    }

    public final ProgressHelper create() {
        return new ProgressHelper(null);
    }

    InstanceFactory() {
        super(0);
    }
}
