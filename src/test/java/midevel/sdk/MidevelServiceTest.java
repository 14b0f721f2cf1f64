/*
 * Tests MidevelService under Robolectric by trading raw SIP text over loopback UDP with a peer
 * socket. It checks both the replies on the wire and the listener callbacks, which land as printed
 * lines in a queue. Each test writes .linphonerc with a free port before building the service.
 * send and expect work the wire, next waits for an event, and tearDown destroys the service to
 * free the port.
 */
package midevel.sdk;

import android.media.MediaPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.*;
import java.nio.file.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MidevelServiceTest {
    private final Path rc = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(".linphonerc");
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ServiceController<MidevelService> service;
    private DatagramSocket peer;
    private int port;

    @Before
    public void setUp() throws Exception {
        // Gives ShadowMediaPlayer a 300 ms duration and no preparation delay for the bundled ring
        // tone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://midevel.sdk/" + R.raw.incoming_ring_tone),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        // Port 0 lets the OS pick a free port; the probe is closed so the core can bind that
        // number.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Once connected, the peer receives only from the core's port; the 2 s timeout turns
        // silence into SocketTimeoutException, which tests assert to prove nothing was sent.
        peer.connect(InetAddress.getLoopbackAddress(), port);
        peer.setSoTimeout(2000);
    }

    @After
    public void tearDown() {
        service.destroy();
        peer.close();
    }

    /** The listener goes in before the core starts: no callback is missed. */
    private void start(String config) throws Exception {
        Files.writeString(rc, "[sip]\nsip_port=" + port + "\n" + config);
        service = Robolectric.buildService(MidevelService.class).create();
        service.get().setMidevelCoreListener(ExampleApp.listener(events::add));
        service.startCommand(0, 0);
    }

    private MediaPlayer ringTone() {
        // Reads the private mediaPlayer field by reflection, so renaming that field breaks these
        // tests.
        return ReflectionHelpers.getField(service.get(), "mediaPlayer");
    }

    private void send(String text) throws Exception {
        // The length in chars equals the byte count only because every message here is ASCII.
        peer.send(new DatagramPacket(text.getBytes(), text.length()));
    }

    private void send(String method, String callId, String rest) throws Exception {
        // rest goes after CSeq and before the final blank line; it may carry its own blank line
        // and body, as the INFO test does.
        send(method + " sip:1001@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1\r\nFrom: <sip:alice@127.0.0.1>;tag=a\r\nTo: <sip:1001@"
                + "127.0.0.1>\r\nCall-ID: " + callId + "\r\nCSeq: 1 " + method + "\r\n" + rest + "\r\n");
    }

    private String expect(String start) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[9999], 9999);
        peer.receive(packet);
        String message = new String(packet.getData(), 0, packet.getLength());
        assertTrue(message, message.startsWith(start));
        return message;
    }

    private String next(String prefix) throws Exception {
        String line;
        do {
            // poll gives null after 5 s, so a missing event fails as NullPointerException; lines
            // without the prefix are skipped, and an empty prefix takes the next one.
            line = events.poll(5, TimeUnit.SECONDS);
        } while (!line.startsWith(prefix));
        return line;
    }

    private String call(String callId) throws Exception {
        Midevel.setAutoAnswer(true);
        send("INVITE", callId, "");
        // Auto-answer sends 200 OK without acceptCall; the ACK then starts the streams.
        expect("SIP/2.0 180 Ringing\r\n");
        String ok = expect("SIP/2.0 200 OK\r\n");
        send("ACK", callId, "");
        return ok;
    }

    @Test
    public void startCopiesTheConfigAndHoldsThePortUntilDestroyed() throws Exception {
        // A service that is created and destroyed without startCommand already leaves .linphonerc
        // at port 5060, plus a factory file.
        Robolectric.buildService(MidevelService.class).create().destroy();
        assertEquals("[sip]\nsip_port=5060\n", Files.readString(rc));
        assertTrue(Files.readString(rc.resolveSibling("linphonerc")).startsWith("# Factory"));
        start("");
        assertEquals("[sip]\nsip_port=" + port + "\n", Files.readString(rc));
        assertThrows(BindException.class, () -> new DatagramSocket(port));
        service.destroy();
        assertNull(MidevelService.getInstance());
        // After destroy the instance is cleared and the port can be bound again.
        new DatagramSocket(port).close();
    }

    @Test
    public void registrationReachesTheAppAndAFailureIsNotTriedAgain() throws Exception {
        for (String status : new String[]{"200 OK", "403 Forbidden"}) {
            start("[proxy_0]\nreg_identity=sip:1001@127.0.0.1\nreg_proxy=<sip:127.0.0.1:" + peer.getLocalPort() + ">");
            String register = expect("REGISTER sip:127.0.0.1:" + peer.getLocalPort());
            // The reply reuses the REGISTER's headers after its first line, e.g. "SIP/2.0 403
            // Forbidden\r\nVia: ...", so Call-ID and CSeq match.
            send("SIP/2.0 " + status + register.substring(register.indexOf("\r\n")));
            assertEquals("onRegistrationStateChanged[1001, Progress, Registration in progress]", next(""));
            assertEquals("onRegistrationStateChanged[1001, " + (status.startsWith("2") ? "Ok, Registration successful]"
                    : "Failed, Forbidden]"), next(""));
            // After either final answer, nothing more is sent within the 2 s timeout.
            assertThrows(SocketTimeoutException.class, () -> expect(""));
            service.destroy();
        }
    }

    @Test
    public void incomingCallIsAutoAnsweredWithPcmuAlone() throws Exception {
        start("");
        String ok = call("c3");
        // Payload 0 alone in the SDP means that, of the core's PCMU, PCMA and opus, only PCMU
        // stayed enabled.
        assertTrue(ok, ok.contains("\r\nUser-Agent: MidevelSdk(5.0.10.5.9)/") && ok.endsWith("\r\nm=audio 7078 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"));
        assertEquals("onIncomingCallback[alice]", next(""));
    }

    @Test
    public void foreignUserAgentIsDeclinedUnheard() throws Exception {
        start("");
        send("INVITE", "c4", "User-Agent: Other/1.0\r\n");
        expect("SIP/2.0 180");
        expect("SIP/2.0 603 Decline\r\n");
        // The declined call produces no callback at all.
        assertTrue(events.isEmpty());
    }

    @Test
    public void callStatesReachTheAppUntilBye() throws Exception {
        start("");
        call("c5");
        send("BYE", "c5", "");
        expect("SIP/2.0 200 OK\r\n");
        // The states come as IncomingReceived on the INVITE, Connected on the automatic answer,
        // StreamsRunning on the ACK, then End and Released on the BYE; other callbacks between
        // them are skipped.
        for (String state : new String[]{"IncomingReceived, Incoming call, alice, 0, false]", "Connected", "StreamsRunning", "End", "Released"}) {
            assertTrue(next("onCallStateChanged").startsWith("onCallStateChanged[c5, " + state));
        }
    }

    @Test
    public void ringingCallRingsUntilAccepted() throws Exception {
        start("");
        Midevel.acceptCall();
        send("INVITE", "c6", "");
        expect("SIP/2.0 180");
        next("onCallStateChanged[c6, IncomingReceived");
        assertTrue(ringTone().isPlaying());
        // A fresh service does not auto-answer, so no 200 OK arrives while the tone plays.
        assertThrows(SocketTimeoutException.class, () -> expect(""));
        Midevel.acceptCall();
        expect("SIP/2.0 200 OK\r\n");
        next("onCallStateChanged[c6, Connected");
        assertFalse(ringTone().isPlaying());
    }

    @Test
    public void dtmfReachesTheAppAsItsCharacter() throws Exception {
        start("");
        call("c7");
        send("INFO", "c7", "Content-Type: application/dtmf-relay\r\n\r\nSignal=5");
        // The core hands '5' over as the int 53, and the app gets the text "5".
        assertEquals("onDtmfReceived[5]", next("onDtmf"));
    }

    @Test
    public void callInfoReachesBothListenersOnceStreamsRun() throws Exception {
        start("");
        Midevel.setDebug(true);
        Midevel.setMidevelCallInfoListener(ExampleApp.listener(events::add));
        call("c8");
        // next("onCallInfo") also matches onCallInfoCallBack, since both share the prefix; the
        // core listener's call comes first, and 0.0 kbits/s follows from the core sending no
        // media.
        assertTrue(next("onCallInfo").startsWith("onCallInfo[PCMU / 8kHz, 0.0 kbits/s"));
        assertTrue(next("onCallInfo").startsWith("onCallInfoCallBack[PCMU / 8kHz, 0.0 kbits/s"));
    }

    @Test
    public void ownRingToneReplacesThePlayer() throws Exception {
        start("");
        MediaPlayer first = ringTone();
        Midevel.setIncomingRingToneId(R.raw.incoming_ring_tone);
        assertNotSame(first, ringTone());
        assertTrue(ringTone().isLooping());
    }
}
