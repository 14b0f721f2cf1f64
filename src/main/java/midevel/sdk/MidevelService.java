/*
 * Runs a SIP calling core inside an Android service and forwards its events to SDK listeners.
 * onCreate copies the config files from raw resources, builds the core against them, loads the
 * ringtone and limits the audio codecs to PCMU. onStartCommand then publishes the static instance,
 * starts the core and drives it by calling iterate every 20 ms on a single-thread executor.
 * Callbacks in coreListenerStub filter calls by remote user agent, play or stop the ringtone, and
 * pass registration, call and DTMF events to the static listeners. Once media streams run, a
 * second executor posts a per-second statistics task onto the iterate thread until the call ends.
 */
package midevel.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.StreamType;
import org.linphone.mediastream.Version;

public class MidevelService extends Service {
    /**
     * Set only on the first onStartCommand and cleared in onDestroy; null means the core has not
     * been started, which isReady reports.
     */
    private static MidevelService sInstance;
    /**
     * Listeners are static, so a listener set on one service instance still receives events from a
     * later instance.
     */
    private static MidevelCoreListener midevelCoreListener;
    private static MidevelCallInfoListener midevelCallInfoListener;
    private Core mCore;
    /**
     * Single-thread executor that runs core.iterate; the call-info task is also posted here, so it
     * never runs alongside iterate.
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Scheduler for call statistics; it is non-null only while a statistics loop is active, and
     * initTimer uses that as its guard.
     */
    private ScheduledThreadPoolExecutor mInfoExecutor;
    /**
     * Looping incoming ringtone, started on IncomingReceived and stopped on every other permitted
     * call state.
     */
    private MediaPlayer mediaPlayer;
    private boolean isDebug = false;
    private boolean autoAnswer = false;
    private final static String TAG = "MidevelSdk YeService";
    /**
     * One thread per executor, so queued tasks run strictly in order.
     */
    private final int corePoolSize = 1;

    protected static boolean isReady() {
        return sInstance != null;
    }

    public static MidevelService getInstance() {
        return sInstance;
    }

    /**
     * Dereferences sInstance without a check, so it throws NullPointerException before the first
     * onStartCommand or after onDestroy; callers should test isReady first.
     */
    protected static Core getCore() {
        return sInstance.mCore;
    }

    /**
     * Writes the static field through the instance, so the listener outlives this service
     * instance.
     */
    protected void setMidevelCoreListener(MidevelCoreListener midevelCoreListener) {
        this.midevelCoreListener = midevelCoreListener;
    }

    protected void setMidevelCallInfoListener(MidevelCallInfoListener midevelCallInfoListener) {
        this.midevelCallInfoListener = midevelCallInfoListener;
    }

    protected void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    protected void setAutoAnswer(boolean autoAnswer) {
        this.autoAnswer = autoAnswer;
    }

    /**
     * Replaces the ringtone only when a player already exists; after onDestroy has released it,
     * the call only logs. Looping is set again because configureCore set it on the old player.
     */
    protected void setIncomingRingToneId(int resId) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = MediaPlayer.create(this, resId);
            mediaPlayer.setLooping(true);
        } else {
            Log.d(TAG, "mediaPlayer is null ");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String basePath = getFilesDir().getAbsolutePath();
        Log.i(TAG, "MidevelService onCreate");
        dumpDeviceInformation();
        // Created here as well as in onStartCommand, which only builds one when this field is
        // null.
        executor = new ScheduledThreadPoolExecutor(corePoolSize);
        // A copy failure is logged and ignored; createCore still runs with whatever files exist.
        try {
            // Init default linphonec config
            copyIfNotExist(R.raw.linphonerc_default, basePath + "/.linphonerc");
            // Init factory linphonec config
            copyFromPackage(R.raw.linphonerc_factory, "linphonerc");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        // The two paths match the files written above, since openFileOutput stores under
        // getFilesDir: .linphonerc keeps its changes across restarts, while linphonerc is
        // overwritten with the factory defaults on each create.
        mCore = Factory.instance().createCore(basePath + "/.linphonerc", basePath + "/linphonerc", this);
        // Identifies this SDK to remote peers, with the device and model names as the version
        // part.
        mCore.setUserAgent("MidevelSdk(5.0.10.5.9)", Build.DEVICE + "-" + Build.MODEL);
        mCore.addListener(coreListenerStub);
        if (mediaPlayer == null) {
            // Only the bundled ringtone is loaded here; looping and the error handler are set
            // later in configureCore.
            mediaPlayer = MediaPlayer.create(this, R.raw.incoming_ring_tone);
        }
        // Runs before the core starts, so only the PCMU audio codec is offered.
        setVoiceCode();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A repeated start command must not start the core again or schedule a second iterate
        // loop, so it returns at once.
        if (sInstance != null) {
            return Service.START_STICKY;
        }
        sInstance = this;
        mCore.start();
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(corePoolSize);
        }
        // The core does no work on its own; iterate must be called regularly, here every 20 ms
        // from time 0, to process signalling and fire the listener callbacks on this executor's
        // thread.
        executor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                if (mCore != null) {
                    mCore.iterate();
                }
            }
        }, 0, 20, TimeUnit.MILLISECONDS);
        // Runs after sInstance is set because configureCore reaches the core through getCore.
        configureCore();
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopSelf();
        // Both executors are shut down before the core stops, and sInstance is cleared last, so
        // isReady reports false only after teardown.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (mInfoExecutor != null) {
            mInfoExecutor.shutdownNow();
            mInfoExecutor = null;
        }
        if (mCore != null) {
            mCore.stop();
        }
        mCore = null;
        sInstance = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the service rather than leaving it running.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns false only when there is a call whose remote user agent is known and lacks the
     * accepted prefix; a null call or an unknown user agent is allowed.
     */
    private boolean allowUserAgent(Call call) {
        if (call != null && call.getRemoteUserAgent() != null && !call.getRemoteUserAgent().startsWith("YunEasy")) {
            return false;
        }
        return true;
    }

    CoreListenerStub coreListenerStub = new CoreListenerStub() {
        @Override
        public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {
            Log.d(TAG, "sip:" + config.getContact().getUsername() + "--state:" + state + "-- message:" + message);
            // A failed registration turns registration off for that account inside an edit/done
            // pair, so the core does not keep sending it.
            if (state == RegistrationState.Failed) {
                config.edit();
                config.enableRegister(false);
                config.done();
            }
            if (midevelCoreListener != null) {

                // The core's state is mapped to the SDK's own enum and keyed by the account's user
                // name.
                midevelCoreListener.onRegistrationStateChanged(config.getContact().getUsername(), YeRegistrationState.fromInt(state), message);
            } else {
                Log.d(TAG, "midevelCoreListener is null ");
            }
        }

        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // Calls that fail the user-agent check are terminated and never reach the listeners;
            // the exception is thrown and caught only to log a stack trace.
            if (!allowUserAgent(call)) {
                call.terminate();
                Log.e(TAG, "Not target server, not allowed");
                try {
                    throw new Exception("Not target server, not allowed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any state other than IncomingReceived silences the ringtone.
                if (Call.State.IncomingReceived != state) {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                } else {
                    if (mediaPlayer != null) {
                        // MediaPlayer needs prepare after stop before it can start again, so the
                        // ringtone restarts from the beginning for each incoming call.
                        mediaPlayer.stop();
                        try {
                            mediaPlayer.prepare();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mediaPlayer.start();
                    }
                }
                // Ending the call stops the statistics loop, so a later call can start a fresh one
                // through initTimer.
                if (state == Call.State.End || state == Call.State.Error) {
                    if (mInfoExecutor != null) {
                        Log.i(TAG, "mInfoIxecutor is cancel");
                        mInfoExecutor.shutdownNow();
                        mInfoExecutor = null;
                    }
                }
                if (midevelCoreListener != null) {

                    // With autoAnswer set, the listener is first told who is calling and the call
                    // is then accepted at once.
                    if (Call.State.IncomingReceived == state) {
                        midevelCoreListener.onIncomingCallback(call.getRemoteAddress().getUsername());
                        if (autoAnswer) {
                            Midevel.acceptCall();
                        }
                    }

                    // Statistics are collected only when something will read them: debug output or
                    // a call-info listener. Because this sits inside the null check above, no loop
                    // starts without a core listener.
                    if (Call.State.StreamsRunning == state) {
                        if (isDebug || midevelCallInfoListener != null) {
                            initTimer();
                        }
                    }

                    // Reports every permitted state, including IncomingReceived and
                    // StreamsRunning, with the call id, caller user name, duration and whether
                    // video is on.
                    midevelCoreListener.onCallStateChanged(call.getCallLog().getCallId(), YeCallState.fromInt(state), message,call.getRemoteAddress().getUsername(),call.getDuration(),call.getCurrentParams().videoEnabled());
                } else {
                    Log.d(TAG, "midevelCoreListener is null ");
                }
            }
        }

        @Override
        public void onDtmfReceived(Core core, Call call, int dtmf) {
            if (midevelCoreListener != null) {
                // The DTMF value arrives as an int and is turned into text by dec2Str.
                midevelCoreListener.onDtmfReceived(dec2Str(String.valueOf(dtmf)));
            } else {
                Log.d(TAG, "midevelCoreListener is null ");
            }
        }
    };

    /**
     * Logs device, model, manufacturer, API level and supported CPU ABIs once at creation for
     * diagnostics.
     */
    private void dumpDeviceInformation() {
        StringBuilder sb = new StringBuilder();
        sb.append("DEVICE=").append(Build.DEVICE).append("\n");
        sb.append("MODEL=").append(Build.MODEL).append("\n");
        sb.append("MANUFACTURER=").append(Build.MANUFACTURER).append("\n");
        sb.append("SDK=").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("Supported ABIs=");
        for (String abi : Version.getCpuAbis()) {
            sb.append(abi).append(", ");
        }
        sb.append("\n");
        Log.i(TAG, sb.toString());
    }

    /**
     * Logs the host app's version name and code, or unknown if the package lookup fails.
     */
    private void dumpInstalledLinphoneInformation() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
            Log.e(TAG, nnfe.getMessage());
        }
        if (info != null) {
            Log.i(TAG, "[MidevelService] version is " + info.versionName + " (" + info.versionCode + ")");
        } else {
            Log.i(TAG, "[MidevelService] version is unknown");
        }
    }

    /**
     * Copies only when the target is missing, so changes written into that file survive. Only the
     * file name is passed on, so the target must lie directly in getFilesDir.
     */
    private void copyIfNotExist(int ressourceId, String target) throws IOException {
        File lFileToCopy = new File(target);
        if (!lFileToCopy.exists()) {
            copyFromPackage(ressourceId, lFileToCopy.getName());
        }
    }

    /**
     * Streams the raw resource in 8048-byte chunks into a private app file, replacing any existing
     * content; try-with-resources closes both streams even on failure.
     */
    private void copyFromPackage(int ressourceId, String target) throws IOException {
        try (FileOutputStream lOutputStream = openFileOutput(target, MODE_PRIVATE);
             InputStream lInputStream = getResources().openRawResource(ressourceId)) {
            int readByte;
            byte[] buff = new byte[8048];
            while ((readByte = lInputStream.read(buff)) != -1) {
                lOutputStream.write(buff, 0, readByte);
            }
            lOutputStream.flush();
        }
    }

    /**
     * Reads the decimal string two digits at a time and appends each pair as a character: 49 gives
     * '1' and 35 gives '#'. An odd trailing digit is dropped, so 123 gives one character and a
     * single-digit value gives an empty string.
     */
    private String dec2Str(String decStr) {
        int decNum = 0;
        StringBuilder newStr = new StringBuilder();
        for (int i = 0; i < decStr.length() - 1; i += 2) {
            decNum = Integer.parseInt(decStr.substring(i, i + 2), 10);
            newStr.append((char) decNum);
        }
        return newStr.toString();
    }

    private void configureCore() {
        // Echo cancellation is turned on at every start.
        getCore().enableEchoCancellation(true);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setLooping(true);
                // On a playback error the player is reset to its idle state; returning false tells
                // MediaPlayer the error was not handled.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.reset();
                        return false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "Configuring Core");
    }

    /**
     * Does nothing while a loop is already running, so repeated StreamsRunning events create only
     * one loop.
     */
    private void initTimer() {
        if (mInfoExecutor != null) {
            return;
        }
        Log.i(TAG, "Midevel CallInfo");
        mInfoExecutor = new ScheduledThreadPoolExecutor(corePoolSize);
        final Runnable callInfo = new Runnable() {
            @Override
            public void run() {
                // When no call is current the loop stops itself; the local copy avoids reading the
                // field a second time between the null check and the shutdown.
                final Call call = getCore().getCurrentCall();
                if (call == null) {
                    ScheduledThreadPoolExecutor infoExecutor = mInfoExecutor;
                    if (infoExecutor != null) {
                        infoExecutor.shutdown();
                        mInfoExecutor = null;
                    }
                    Log.i(TAG, "mCall is null,mInfoIxecutor is cancel");
                }
                if (call != null && call.getState() != Call.State.Released) {
                    CallParams params = call.getCurrentParams();
                    if (params != null) {
                        CallStats stats = call.getStats(StreamType.Audio);
                        PayloadType pt = params.getUsedAudioPayloadType();
                        boolean video = params.videoEnabled();
                        // For video calls, the video stream's statistics and codec replace the
                        // audio ones.
                        if (video) {
                            stats = call.getStats(StreamType.Video);
                            pt = params.getUsedVideoPayloadType();
                        }
                        if (stats != null && pt != null) {
                            if (isDebug && midevelCoreListener != null) {
                                // The clock rate is divided by 1000 in integer arithmetic, so 8000
                                // shows as 8kHz; loss rates use ##.##, so 3.14159 becomes 3.14.
                                midevelCoreListener.onCallInfo(
                                        pt.getMimeType() + " / " + pt.getClockRate() / 1000 + "kHz",
                                        stats.getUploadBandwidth() + " kbits/s",
                                        stats.getDownloadBandwidth() + " kbits/s",
                                        new DecimalFormat("##.##").format(stats.getSenderLossRate()) + "%",
                                        new DecimalFormat("##.##").format(stats.getReceiverLossRate()) + "%",
                                        params.getSentVideoDefinition() != null ? params.getSentVideoDefinition().getName() : "",
                                        params.getReceivedVideoDefinition() != null ? params.getReceivedVideoDefinition().getName() : "",
                                        params.getSentFramerate() + "",
                                        params.getReceivedFramerate() + "");
                            }
                            // Sends the same figures to the call-info listener, whether or not
                            // debug mode is on.
                            if (midevelCallInfoListener != null) {
                                midevelCallInfoListener.onCallInfoCallBack(
                                        pt.getMimeType() + " / " + pt.getClockRate() / 1000 + "kHz",
                                        stats.getUploadBandwidth() + " kbits/s",
                                        stats.getDownloadBandwidth() + " kbits/s",
                                        new DecimalFormat("##.##").format(stats.getSenderLossRate()) + "%",
                                        new DecimalFormat("##.##").format(stats.getReceiverLossRate()) + "%",
                                        params.getSentVideoDefinition() != null ? params.getSentVideoDefinition().getName() : "",
                                        params.getReceivedVideoDefinition() != null ? params.getReceivedVideoDefinition().getName() : "",
                                        params.getSentFramerate() + "",
                                        params.getReceivedFramerate() + "");
                            }
                        }
                    }
                }
            }
        };
        // After 2 seconds and then each second, the task is handed to the iterate executor instead
        // of running here, so reading call state never overlaps core.iterate on its single thread.
        mInfoExecutor.scheduleAtFixedRate(() -> executor.execute(callInfo), 2, 1, TimeUnit.SECONDS);
        Log.i(TAG, "mInfoIxecutor is start");
    }

    /**
     * Enables PCMU and disables every other audio codec the core lists.
     */
    private void setVoiceCode() {
        if (mCore != null) {
            for (PayloadType pt : mCore.getAudioPayloadTypes()) {
                if ("PCMU".equals(pt.getMimeType())) {
                    pt.enable(true);
                } else {
                    pt.enable(false);
                }
            }
        }
    }

    /**
     * Applies the same rule to video: only VP8 stays enabled.
     */
    private void setVideoCode() {
        if (mCore != null) {
            for (PayloadType pt : mCore.getVideoPayloadTypes()) {
                if ("VP8".equals(pt.getMimeType())) {
                    pt.enable(true);
                } else {
                    pt.enable(false);
                }
            }
        }
    }
}
