// Stand-in for the Linphone SDK.
package org.linphone.core;

import java.net.InetSocketAddress;
import java.net.URI;

public class ProxyConfig {
    private final Core core;
    private final String identity;
    private final String registrar;
    private final String callId = Core.random();
    private boolean registerEnabled = true;
    private int cseq;

    ProxyConfig(Core core, String proxy, String identity) {
        this.core = core;
        this.identity = Core.uri(identity);
        registrar = Core.uri(proxy);
    }

    public Address getContact() {
        return new Address(identity);
    }

    /**
     * Does nothing here, whereas in the SDK edit() opens changes that done() applies.
     */
    public void edit() {
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    public void done() {
        if (registerEnabled) {
            URI uri = URI.create(registrar.replaceFirst(":", "://"));
            InetSocketAddress to = new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 5060 : uri.getPort());
            String local = core.local(to);
            core.send("REGISTER " + registrar + " SIP/2.0\r\nVia: SIP/2.0/UDP " + local + ";branch=z9hG4bK" + Core.random() + "\r\nFrom: <"
                    + identity + ">;tag=" + callId + "\r\nTo: <" + identity + ">\r\nCall-ID: " + callId + "\r\nCSeq: " + ++cseq
                    + " REGISTER\r\nContact: <sip:" + getContact().getUsername() + "@" + local + ">\r\nExpires: 3600\r\n", null, to);
            core.post(listener -> listener.onRegistrationStateChanged(core, this, RegistrationState.Progress, "Registration in progress"));
        }
    }

    void onResponse(int code, String reason) {
        RegistrationState state = code < 300 ? RegistrationState.Ok : RegistrationState.Failed;
        if (code >= 200) {
            core.post(listener -> listener.onRegistrationStateChanged(core, this, state, code < 300 ? "Registration successful" : reason));
        }
    }
}
