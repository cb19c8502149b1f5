package propagation;

import io.opencensus.internal.Utils;
import io.opencensus.trace.SpanContext;

/**
 * Writes a span context into an outgoing carrier through a setter supplied by the caller.
 */
public abstract class Propagator {

    /**
     * Injects the span context into the carrier.
     *
     * @param <C> the type of the carrier.
     * @param spanContext the span context to inject.
     * @param carrier holds propagation fields.
     * @param setter invoked for each propagation key.
     */
    public abstract <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter);

    /**
     * Single shared instance of the no-op propagator.
     */
    private static final NoopPropagator NOOP = new NoopPropagator();

    /**
     * Checks each argument for null in the same way as a real propagator, but writes no keys to
     * the carrier.
     */
    private static final class NoopPropagator extends Propagator {

        @Override
        public <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter) {
            Utils.checkNotNull(spanContext, "spanContext");
            Utils.checkNotNull(carrier, "carrier");
            Utils.checkNotNull(setter, "setter");
        }
    }

    /**
     * Writes keys to the carrier.
     *
     * @param <C> the type of the carrier.
     */
    public abstract static class Setter<C> {

        /**
         * Put the keys into the carrier.
         *
         * @param carrier holds propagation fields.
         * @param key the key used to identify the context.
         * @param value the value of the context.
         */
        public abstract void set(C carrier, String key, String value);
    }
}
