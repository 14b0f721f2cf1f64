// Stand-in for the Linphone SDK.
package org.linphone.core;

/**
 * Every figure is 0 here, whereas the SDK reports measured values.
 */
public class CallStats {
    public float getUploadBandwidth() {
        return 0;
    }

    public float getDownloadBandwidth() {
        return 0;
    }

    public float getSenderLossRate() {
        return 0;
    }

    public float getReceiverLossRate() {
        return 0;
    }
}
