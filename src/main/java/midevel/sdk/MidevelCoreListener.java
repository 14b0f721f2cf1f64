/*
 * Receives the service's registration, incoming-call, call-state, DTMF and call-statistics events,
 * with Linphone types turned into strings, numbers and the Ye enums.
 */
package midevel.sdk;

public interface MidevelCoreListener {
    void onRegistrationStateChanged(String username, YeRegistrationState state, String message);

    void onIncomingCallback(String username);

    void onCallStateChanged(String callId, YeCallState state, String message, String username, int duration, boolean videoEnabled);

    /**
     * dtmf holds the key as text, so an INFO carrying Signal=5 arrives as "5".
     */
    void onDtmfReceived(String dtmf);

    void onCallInfo(String codec, String upload, String download, String senderLossRate, String receiverLossRate,
                    String sentVideoDefinition, String receivedVideoDefinition, String sentFramerate, String receivedFramerate);
}
