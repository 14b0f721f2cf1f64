/*
 * Static facade over MidevelService: each setter passes one listener or option on to the service
 * instance, and acceptCall answers the core's current call.
 */
package midevel.sdk;

import org.linphone.core.Call;

public class Midevel {
    public static void acceptCall() {
        // acceptCall does nothing when the service is not ready or no call is current, so calling
        // it before an INVITE has no effect.
        if (MidevelService.isReady()) {
            Call call = MidevelService.getCore().getCurrentCall();
            if (call != null) {
                call.accept();
            }
        }
    }

    public static void setMidevelCoreListener(MidevelCoreListener midevelCoreListener) {
        MidevelService.getInstance().setMidevelCoreListener(midevelCoreListener);
    }

    public static void setMidevelCallInfoListener(MidevelCallInfoListener midevelCallInfoListener) {
        MidevelService.getInstance().setMidevelCallInfoListener(midevelCallInfoListener);
    }

    public static void setDebug(boolean isDebug) {
        MidevelService.getInstance().setDebug(isDebug);
    }

    public static void setAutoAnswer(boolean autoAnswer) {
        MidevelService.getInstance().setAutoAnswer(autoAnswer);
    }

    public static void setIncomingRingToneId(int resId) {
        MidevelService.getInstance().setIncomingRingToneId(resId);
    }
}
