/*
 * Mirrors RegistrationState by name; fromInt throws IllegalArgumentException for any name missing
 * here.
 */
package midevel.sdk;

import org.linphone.core.RegistrationState;

public enum YeRegistrationState {
    Progress, Ok, Failed;

    public static YeRegistrationState fromInt(RegistrationState state) {
        return valueOf(state.name());
    }
}
