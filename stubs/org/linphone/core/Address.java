// Stand-in for the Linphone SDK.
package org.linphone.core;

public class Address {
    private final String username;

    /**
     * Keeps only the username, whereas the SDK's Address parses the whole SIP address.
     */
    Address(String value) {
        username = value.replaceFirst(".*?sips?:([^@;>]*)@.*", "$1");
    }

    public String getUsername() {
        return username;
    }
}
