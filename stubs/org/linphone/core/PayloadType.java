// Stand-in for the Linphone SDK.
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private final int clockRate;
    final int number;
    boolean enabled = true;

    PayloadType(String mimeType, int clockRate, int number) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
        this.number = number;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getClockRate() {
        return clockRate;
    }

    public void enable(boolean enable) {
        enabled = enable;
    }
}
