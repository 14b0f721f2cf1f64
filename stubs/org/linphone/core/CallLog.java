// Stand-in for the Linphone SDK.
package org.linphone.core;

public class CallLog {
    private final String callId;

    CallLog(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }
}
