package android.telecom;

import android.os.OutcomeReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Plays the system's Telecom for one connection: the endpoints it offers, the endpoint it is on,
 * and the answers to the connection's endpoint requests. It lives in android.telecom to reach
 * the package-private calls that Telecom makes.
 */
public final class TelecomPlayer {
    public static final CallEndpoint EARPIECE = new CallEndpoint("Телефон", CallEndpoint.TYPE_EARPIECE);
    public static final CallEndpoint SPEAKER = new CallEndpoint("Динамик", CallEndpoint.TYPE_SPEAKER);
    public static final CallEndpoint WIRED = new CallEndpoint("Гарнитура", CallEndpoint.TYPE_WIRED_HEADSET);
    public static final CallEndpoint BLUETOOTH = new CallEndpoint("Наушники", CallEndpoint.TYPE_BLUETOOTH);

    public final List<CallEndpoint> requested = new ArrayList<>();
    private final List<OutcomeReceiver<Void, CallEndpointException>> outcomes = new ArrayList<>();
    private final Connection connection;

    public TelecomPlayer(Connection connection, CallEndpoint current, CallEndpoint... available) {
        this.connection = connection;
        connection.addConnectionListener(new Connection.Listener() {
            @Override
            public void onEndpointChanged(Connection c, CallEndpoint endpoint, Executor executor,
                    OutcomeReceiver<Void, CallEndpointException> callback) {
                requested.add(endpoint);
                outcomes.add(callback);
            }
        });
        connection.setAvailableCallEndpoints(Arrays.asList(available));
        connection.setCallEndpoint(current);
    }

    public void move(CallEndpoint endpoint) {
        connection.setCallEndpoint(endpoint);
    }

    /** Moves the call to the endpoint and confirms the request that asked for it. */
    public void confirm(int request, CallEndpoint endpoint) {
        move(endpoint);
        outcomes.get(request).onResult(null);
    }

    public void fail(int request) {
        outcomes.get(request).onError(new CallEndpointException("refused", CallEndpointException.ERROR_UNSPECIFIED));
    }
}
