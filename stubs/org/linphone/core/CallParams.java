// Stand-in for the Linphone SDK.
package org.linphone.core;

public class CallParams {
    private final PayloadType audioPayloadType;

    CallParams(PayloadType audioPayloadType) {
        this.audioPayloadType = audioPayloadType;
    }

    /**
     * Video is always off here, while the SDK reports whether the call has it.
     */
    public boolean videoEnabled() {
        return false;
    }

    public PayloadType getUsedAudioPayloadType() {
        return audioPayloadType;
    }

    public PayloadType getUsedVideoPayloadType() {
        return null;
    }

    public VideoDefinition getSentVideoDefinition() {
        return null;
    }

    public VideoDefinition getReceivedVideoDefinition() {
        return null;
    }

    public float getSentFramerate() {
        return 0;
    }

    public float getReceivedFramerate() {
        return 0;
    }
}
