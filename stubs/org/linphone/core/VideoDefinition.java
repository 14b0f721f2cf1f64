// Stand-in for the Linphone SDK.
package org.linphone.core;

public interface VideoDefinition {
    String getName();
}
