// Stand-in for the Linphone SDK.
package org.linphone.mediastream;

import android.os.Build;

public class Version {
    public static String[] getCpuAbis() {
        return Build.SUPPORTED_ABIS;
    }
}
