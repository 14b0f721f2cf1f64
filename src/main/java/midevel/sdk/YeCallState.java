/*
 * Mirrors Call.State by name; fromInt looks a state up with valueOf, so a Call.State with no
 * constant of the same name here throws IllegalArgumentException.
 */
package midevel.sdk;

import org.linphone.core.Call;

public enum YeCallState {
    IncomingReceived, Connected, StreamsRunning, Error, End, Released;

    public static YeCallState fromInt(Call.State state) {
        return valueOf(state.name());
    }
}
