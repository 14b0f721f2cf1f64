// Stand-in for the Linphone SDK.
package org.linphone.core;

import java.net.InetSocketAddress;

public class Call {
    public enum State {
        IncomingReceived, Connected, StreamsRunning, Error, End, Released
    }

    private final Core core;
    final String invite;
    final InetSocketAddress peer;
    final String tag = Core.random();
    private State state;
    private long connectedAt;

    Call(Core core, String invite, InetSocketAddress peer) {
        this.core = core;
        this.invite = invite;
        this.peer = peer;
    }

    public State getState() {
        return state;
    }

    public String getRemoteUserAgent() {
        return Core.header(invite, "User-Agent");
    }

    public Address getRemoteAddress() {
        return new Address(Core.header(invite, "From"));
    }

    public CallLog getCallLog() {
        return new CallLog(Core.header(invite, "Call-ID"));
    }

    public CallParams getCurrentParams() {
        return new CallParams(core.firstEnabled());
    }

    /**
     * Ignores type and returns all-zero statistics, unlike the SDK, which measures the given
     * stream.
     */
    public CallStats getStats(StreamType type) {
        return new CallStats();
    }

    public int getDuration() {
        return connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - connectedAt) / 1000);
    }

    public void accept() {
        synchronized (core) {
            if (state == State.IncomingReceived) {
                core.reply(invite, "200 OK", this, core.sdp(core.local(peer).split(":")[0]));
                connectedAt = System.currentTimeMillis();
                setState(State.Connected, "Connected");
            }
        }
    }

    /** Declines a ringing call: the SDK ends no other. */
    public void terminate() {
        synchronized (core) {
            if (state == State.IncomingReceived) {
                core.reply(invite, "603 Decline", this, null);
                end("Call declined");
            }
        }
    }

    void end(String message) {
        setState(State.End, message);
        setState(State.Released, "Call released");
    }

    void setState(State state, String message) {
        this.state = state;
        core.post(listener -> listener.onCallStateChanged(core, this, state, message));
    }
}
