/*
 * Tracks whether the speakerphone is on and at most one outstanding request to change it.
 * `Snapshot` freezes both values for readers.
 */
package ru.garveto.messenger;

final class GarvetoSpeakerRouteState {

    private Boolean actualEnabled;
    private Boolean requestedEnabled;

    synchronized Snapshot snapshot() {
        return new Snapshot(actualEnabled, requestedEnabled);
    }

    /**
     * A null observation is ignored. A matching observation settles the request: with a request
     * for true, `observeActual(true)` clears it.
     */
    synchronized Snapshot observeActual(Boolean enabled) {
        if (enabled != null) {
            actualEnabled = enabled;
            if (requestedEnabled != null && requestedEnabled.equals(enabled)) {
                requestedEnabled = null;
            }
        }
        return snapshot();
    }

    /**
     * The request is refused while the state is unknown, while another request is pending, or when
     * it would change nothing.
     */
    synchronized boolean beginRequest(boolean enabled) {
        if (actualEnabled == null || requestedEnabled != null
                || actualEnabled == enabled) {
            return false;
        }
        requestedEnabled = enabled;
        return true;
    }

    /**
     * Only a request for the same value is cleared.
     */
    synchronized Snapshot failRequest(boolean enabled) {
        if (requestedEnabled != null && requestedEnabled == enabled) {
            requestedEnabled = null;
        }
        return snapshot();
    }

    static final class Snapshot {
        final boolean known;
        final boolean enabled;
        final boolean pending;
        final Boolean requestedEnabled;

        Snapshot(Boolean actualEnabled, Boolean requestedEnabled) {
            this.known = actualEnabled != null;
            // `enabled` reads false when the state is unknown, so check `known` first.
            this.enabled = Boolean.TRUE.equals(actualEnabled);
            this.pending = requestedEnabled != null;
            this.requestedEnabled = requestedEnabled;
        }

        boolean canToggle() {
            return known && !pending;
        }
    }
}
