// Stand-in for the Linphone SDK.
package org.linphone.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/** SIP over one UDP port, no media; listeners hear of it, in order, from iterate() alone. */
public class Core {
    private final Map<String, Map<String, String>> config;
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final Queue<Consumer<CoreListenerStub>> events = new ArrayDeque<>();
    private final PayloadType[] audioPayloadTypes = {
            new PayloadType("PCMU", 8000, 0), new PayloadType("PCMA", 8000, 8), new PayloadType("opus", 48000, 96)};
    private DatagramChannel channel;
    private ProxyConfig proxyConfig;
    private Call currentCall;
    private String userAgent;

    Core(Map<String, Map<String, String>> config) {
        this.config = config;
    }

    public void setUserAgent(String name, String version) {
        userAgent = name + "/" + version;
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    /**
     * Ignores the setting here, whereas the SDK turns echo cancellation on or off.
     */
    public void enableEchoCancellation(boolean enable) {
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes;
    }

    /**
     * Always empty here, unlike the SDK, which lists its video codecs.
     */
    public PayloadType[] getVideoPayloadTypes() {
        return new PayloadType[0];
    }

    public synchronized Call getCurrentCall() {
        return currentCall == null || currentCall.getState() == Call.State.Released ? null : currentCall;
    }

    public synchronized void start() {
        String port = get("sip", "sip_port");
        try {
            channel = DatagramChannel.open().bind(new InetSocketAddress(port == null ? 5060 : Integer.parseInt(port)));
            channel.configureBlocking(false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String proxy = get("proxy_0", "reg_proxy");
        String identity = get("proxy_0", "reg_identity");
        if (proxy != null && identity != null) {
            proxyConfig = new ProxyConfig(this, proxy, identity);
            proxyConfig.done();
        }
    }

    public synchronized void stop() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void iterate() {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        try {
            SocketAddress from;
            while ((from = channel.receive(buffer)) != null) {
                receive(new String(buffer.array(), 0, buffer.position(), UTF_8), (InetSocketAddress) from);
                buffer.clear();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Consumer<CoreListenerStub> event;
        while ((event = events.poll()) != null) {
            listeners.forEach(event);
        }
    }

    private void receive(String message, InetSocketAddress from) {
        String method = message.substring(0, message.indexOf(' '));
        Call call = getCurrentCall();
        String signal = header(message.substring(message.indexOf("\r\n\r\n") + 4), "Signal");
        if (method.equals("SIP/2.0") && proxyConfig != null) { // to our REGISTER
            proxyConfig.onResponse(Integer.parseInt(message.substring(8, 11)), message.substring(12, message.indexOf('\r')));
        } else if (method.equals("INVITE") && call == null) {
            currentCall = new Call(this, message, from);
            reply(message, "180 Ringing", currentCall, null);
            currentCall.setState(Call.State.IncomingReceived, "Incoming call");
        } else if (call == null || !call.getCallLog().getCallId().equals(header(message, "Call-ID"))) {
            return;
        } else if (method.equals("ACK") && call.getState() == Call.State.Connected) {
            call.setState(Call.State.StreamsRunning, "Streams running");
        } else if (method.matches("BYE|INFO|CANCEL")) {
            reply(message, "200 OK", call, null);
            if (method.equals("BYE")) {
                call.end("Call ended");
            } else if (method.equals("CANCEL") && call.getState() == Call.State.IncomingReceived) {
                reply(call.invite, "487 Request Terminated", call, null);
                call.end("Call canceled");
            } else if (signal != null) {
                post(listener -> listener.onDtmfReceived(this, call, signal.charAt(0)));
            }
        }
    }

    private String get(String section, String key) {
        return config.getOrDefault(section, Map.of()).get(key);
    }

    synchronized void post(Consumer<CoreListenerStub> event) {
        events.add(event);
    }

    synchronized void reply(String request, String status, Call call, String sdp) {
        String headers = (request.split("\r\n\r\n")[0] + "\r\n").replaceAll("(?im)^(?!(Via|From|To|Call-ID|CSeq)\\s*:).*\r\n", "")
                .replaceFirst("(?im)^(To\\s*:(?!.*;tag=)[^\r]*)", "$1;tag=" + call.tag);
        send("SIP/2.0 " + status + "\r\n" + headers + (sdp == null ? "" : "Contact: <sip:" + local(call.peer) + ">\r\n"), sdp, call.peer);
    }

    void send(String headers, String sdp, InetSocketAddress to) {
        String body = sdp == null ? "" : sdp;
        headers += "User-Agent: " + userAgent + (sdp == null ? "" : "\r\nContent-Type: application/sdp") + "\r\nContent-Length: " + body.length();
        try {
            channel.send(ByteBuffer.wrap((headers + "\r\n\r\n" + body).getBytes(UTF_8)), to);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Our host:port, as seen from {@code to}. */
    String local(InetSocketAddress to) {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(to);
            return probe.getLocalAddress().getHostAddress() + ":" + ((InetSocketAddress) channel.getLocalAddress()).getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String sdp(String host) {
        String numbers = "";
        String maps = "";
        for (PayloadType pt : audioPayloadTypes) {
            if (pt.enabled) {
                numbers += " " + pt.number;
                maps += "a=rtpmap:" + pt.number + " " + pt.getMimeType() + "/" + pt.getClockRate() + "\r\n";
            }
        }
        return "v=0\r\no=- 1 1 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio 7078 RTP/AVP" + numbers + "\r\n" + maps;
    }

    PayloadType firstEnabled() {
        return Arrays.stream(audioPayloadTypes).filter(pt -> pt.enabled).findFirst().orElse(null);
    }

    static String header(String message, String name) {
        Matcher m = Pattern.compile("(?mi)^" + name + "\\s*[:=]\\s*(.*?)\\s*$").matcher(message.split("\r\n\r\n")[0]);
        return m.find() ? m.group(1) : null;
    }

    static String uri(String value) {
        return value.replaceFirst("^[^<]*<([^>]*)>.*$|;.*", "$1").trim();
    }

    static String random() {
        return Long.toHexString((long) (Math.random() * Long.MAX_VALUE));
    }
}
