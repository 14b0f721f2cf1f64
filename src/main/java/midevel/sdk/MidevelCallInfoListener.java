/*
 * Receives one call's statistics with every figure already formatted as text, for example codec
 * "PCMU / 8kHz" and upload "0.0 kbits/s" in the tests.
 */
package midevel.sdk;

public interface MidevelCallInfoListener {
    void onCallInfoCallBack(String codec, String upload, String download, String senderLossRate, String receiverLossRate,
                            String sentVideoDefinition, String receivedVideoDefinition, String sentFramerate, String receivedFramerate);
}
