// Stand-in for the Linphone SDK.
package org.linphone.core;

public enum RegistrationState {
    Progress, Ok, Failed
}
