/*
 * Holds one MessagingClientEvent in a final field; the event is set through a Builder, and
 * toByteArray turns the wrapper into bytes by passing it to zze.zza.
 */
package app.messaging.event;

import com.google.android.gms.internal.firebase_messaging.zze;
import com.google.android.gms.internal.firebase_messaging.zzz;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

public final class EventWrapper {
    /**
     * Built with no event set, so its event is null.
     */
    private static final EventWrapper DEFAULT = newBuilder().build();
    private final MessagingClientEvent event;

    public static final class Builder {
        /**
         * Stays null unless setEvent is called before build.
         */
        private MessagingClientEvent event = null;

        Builder() {
        }

        /**
         * Returns the same builder so calls can be chained; a later call replaces the earlier
         * event.
         */
        public Builder setEvent(MessagingClientEvent messagingClientEvent) {
            this.event = messagingClientEvent;
            return this;
        }

        public EventWrapper build() {
            return new EventWrapper(this.event);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    EventWrapper(MessagingClientEvent messagingClientEvent) {
        this.event = messagingClientEvent;
    }

    @zzz(zza = 1)
    public MessagingClientEvent getEvent() {
        return this.event;
    }

    /**
     * Passes this whole wrapper to zze.zza and returns that result unchanged.
     */
    public byte[] toByteArray() {
        return zze.zza(this);
    }
}
