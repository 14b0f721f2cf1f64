// Stand-in for the Linphone SDK.
package org.linphone.core;

public class CoreListenerStub {
    public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onDtmfReceived(Core core, Call call, int dtmf) {
    }
}
