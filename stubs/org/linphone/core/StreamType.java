// Stand-in for the Linphone SDK.
package org.linphone.core;

public enum StreamType {
    Audio, Video
}
